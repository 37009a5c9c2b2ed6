/*
 * Stand-in for the Android host (the TV) that runs MainActivity under Robolectric; not a test.
 * Each URL that MainActivity asks the WebView to load goes to MainActivity's own WebViewClient
 * (shouldInterceptRequest, then onPageCommitVisible and onPageFinished), and what came back and
 * what the screen shows are printed, as is each script the app runs on the page. Then each line of
 * standard input is one or more remote keys (BACK, BACK BACK, DPAD_RIGHT, MEDIA_PLAY_PAUSE), an
 * empty line that only waits, a link the page follows (open tel:123), or a call the page makes on
 * MegaTVNative, with quotes around an argument that holds spaces (play
 * "https://app.example/play-proxy.php?t=movie&u=ana&p=1234&id=101" "Filme de teste" false).
 * The stand-in has no script engine: a script the app waits on gives null. stubs/start runs it.
 */
package com.galvifen.app;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.PageScripts.class)
public class Launcher {
  private WebView web;
  private ShadowWebView shadow;
  private Toast toast;
  private String page;
  private ValueCallback<String> answered;

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(Launcher.class);
    result.getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    web = BuildTest.find(activity.findViewById(android.R.id.content));
    shadow = Shadows.shadowOf(web);
    Object bridge = shadow.getJavascriptInterface("MegaTVNative");
    settle(activity);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    for (String line; !activity.isFinishing() && (line = in.readLine()) != null; ) {
      List<String> words = new ArrayList<>();
      Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
      while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
      // An empty line only lets three more seconds pass.
      String name = words.isEmpty() ? "" : words.remove(0);
      int key = KeyEvent.keyCodeFromString("KEYCODE_" + name);
      if (name.isEmpty()) {
        // nothing to send
      } else if (key != KeyEvent.KEYCODE_UNKNOWN) {
        // Each key of the line in turn, with no time passing between them.
        words.add(0, name);
        for (String word : words) {
          JobsTest.key(activity, KeyEvent.keyCodeFromString("KEYCODE_" + word));
          answer();
        }
      } else if (name.equals("open") && !words.isEmpty()) {
        // The page follows a link: the WebView asks the app's client before it loads the URL.
        String url = words.get(0);
        if (!shadow.getWebViewClient().shouldOverrideUrlLoading(web, StandIn.request("GET", url))) load(url);
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        if (started != null) System.out.println("started " + started.getAction() + " " + started.toUri(0));
      } else {
        call(bridge, name, words);
      }
      settle(activity);
    }
    controller.pause().stop().destroy();
  }

  /** Calls a MegaTVNative method as the page would, converting the words to its parameters. */
  private static void call(Object bridge, String name, List<String> words) throws Exception {
    for (Method method : bridge.getClass().getMethods()) {
      if (!method.getName().equals(name)) continue;
      Class<?>[] types = method.getParameterTypes();
      Object[] args = new Object[types.length];
      for (int i = 0; i < types.length; i++) {
        String w = i < words.size() ? words.get(i) : null;
        if (types[i] == float.class) args[i] = w == null ? 0f : Float.parseFloat(w);
        else if (types[i] == boolean.class) args[i] = Boolean.parseBoolean(w);
        else args[i] = w;
      }
      method.setAccessible(true);
      Object out = method.invoke(bridge, args);
      if (method.getReturnType() != void.class) System.out.println(name + " -> " + out);
      return;
    }
    System.out.println("? " + name);
  }

  /**
   * Lets three seconds pass on the main looper and the player's threads, loading what the
   * WebView was asked to, and prints the screen each time it changes.
   */
  private void settle(MainActivity activity) throws Exception {
    String shown = null;
    for (int i = 0; i < 30 && !activity.isFinishing(); i++) {
      String url = shadow.getLastLoadedUrl();
      if (url != null) load(url);
      answer();
      ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
      Thread.sleep(100);
      String screen = JobsTest.screen(activity);
      if (web.isShown()) screen = "[page " + page + "]" + (screen.isEmpty() ? "" : " | " + screen);
      if (!screen.equals(shown)) System.out.println("screen: " + (shown = screen));
      Toast latest = ShadowToast.getLatestToast();
      if (latest != null && latest != toast) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
      toast = latest;
    }
    if (activity.isFinishing()) System.out.println("finished");
  }

  /** The stand-in has no script engine, so a script the app waits on gives no value. */
  private void answer() {
    ValueCallback<String> wait = shadow.getLastEvaluatedJavascriptCallback();
    if (wait != null && wait != answered) (answered = wait).onReceiveValue("null");
  }

  /** The host's WebView, which prints each script the app runs on the page, cut to 80 characters. */
  @Implements(WebView.class)
  public static class PageScripts extends ShadowWebView {
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      System.out.println("script: " + script.substring(0, Math.min(80, script.length())));
      super.evaluateJavascript(script, callback);
    }
  }

  /** The host's part of a load: fetch through the client, then the page callbacks. */
  private void load(String url) throws Exception {
    ReflectionHelpers.setField(shadow, "lastUrl", null);
    WebViewClient client = shadow.getWebViewClient();
    WebResourceResponse r = client.shouldInterceptRequest(web, StandIn.request("GET", url));
    if (r == null) {
      System.out.println("load " + url + ": no answer");
      client.onReceivedError(web, StandIn.request("GET", url),
          JobsTest.error(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED"));
      return;
    }
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    r.getData().transferTo(body);
    Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(body.toString("UTF-8"));
    System.out.println("load " + url + ": " + r.getStatusCode() + " " + r.getReasonPhrase()
        + (title.find() ? " \"" + title.group(1) + "\"" : ""));
    page = url;
    client.onPageCommitVisible(web, url);
    client.onPageFinished(web, url);
  }
}

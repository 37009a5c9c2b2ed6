/*
 * Drives a set-up MainActivity through its WebViewClient, WebChromeClient, key events and the
 * MegaTVNative bridge, then reads the result from the text of visible views and the WebView's
 * visibility. The helpers call bridge methods by reflection, let looper time and real time pass
 * for work done on other threads, and clear ShadowWebView's last loaded URL so that each retry
 * shows up as a fresh load. Tests that depend on the clock call realClock at the point where the
 * date must be right.
 */
package com.galvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * One test a job of MainActivity, driven as the WebView and the remote drive it. The app's classes
 * are instrumented so that their clock is Robolectric's: it starts in 1970, which NetTrust takes
 * for a wrong clock, until realClock sets today's date.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.galvifen.app")
public class JobsTest {
  private ActivityController<MainActivity> controller;
  private MainActivity a;
  private WebView web;
  private ShadowWebView sw;
  private WebViewClient client;

  /**
   * Each test gets a fresh activity; client is the WebViewClient installed during setup.
   */
  @Before
  public void setUp() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    a = controller.get();
    web = BuildTest.find(a.getWindow().getDecorView());
    sw = Shadows.shadowOf(web);
    client = sw.getWebViewClient();
  }

  /** Calls a MegaTVNative method as the page does. */
  static Object bridge(WebView web, String name, Object... args) throws Exception {
    // Takes the first public method with the name whatever its parameter types, so overloads are
    // not told apart; the arguments are passed as given.
    Object b = Shadows.shadowOf(web).getJavascriptInterface("MegaTVNative");
    for (Method m : b.getClass().getMethods()) {
      if (!m.getName().equals(name)) continue;
      m.setAccessible(true);
      return m.invoke(b, args);
    }
    throw new NoSuchMethodException(name);
  }

  /** The texts the screen shows. */
  static String screen(MainActivity a) {
    // Texts are joined with " | " in view-tree order, so the startsWith checks rely on a panel's
    // title coming before its message.
    List<String> out = new ArrayList<>();
    collect(a.findViewById(android.R.id.content), out);
    return String.join(" | ", out);
  }

  private static void collect(View v, List<String> out) {
    // A hidden view skips its whole subtree, including children of a GONE parent, and empty texts
    // are left out.
    if (!v.isShown()) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
  }

  /** Lets time pass on the main looper and on other threads until done, at most the given seconds. */
  static boolean until(BooleanSupplier done, int seconds) throws Exception {
    // Each round idles 100 ms of looper time and sleeps 100 ms of real time, so seconds = 20 gives
    // at most 200 rounds before the final check.
    for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      Thread.sleep(100);
    }
    return done.getAsBoolean();
  }

  static void key(MainActivity a, int code) {
    // Both a down and an up event are sent, as one full key press.
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  static WebResourceError error(int code, String desc) {
    // Gives only a code and a description, which is all onReceivedError reads here.
    return new WebResourceError() {
      @Override public int getErrorCode() { return code; }
      @Override public CharSequence getDescription() { return desc; }
    };
  }

  /**
   * Reports an error for the main page and then runs posted tasks, so any panel is on screen
   * before the assertions.
   */
  private void failMain(int code, String desc) {
    client.onReceivedError(web, StandIn.request("GET", MainActivity.FIXED_URL), error(code, desc));
    ShadowLooper.idleMainLooper();
  }

  /**
   * Returns the last loaded URL and clears ShadowWebView's private lastUrl field, so a later null
   * means nothing was loaded since.
   */
  private String reloaded() {
    String url = sw.getLastLoadedUrl();
    ReflectionHelpers.setField(sw, "lastUrl", null);
    return url;
  }

  /**
   * Moves the clock to now and runs due tasks, so the date check no longer sees a wrong clock.
   */
  private static void realClock() {
    SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void linksStayOnServerGoToOtherAppsOrAreDropped() {
    // Same host, https and default port stay in the WebView (false).
    assertFalse(client.shouldOverrideUrlLoading(web, StandIn.request("GET", "https://app.example/conta.php")));
    // Another host, a non-default port, plain http and non-web schemes all go out as ACTION_VIEW
    // with FLAG_ACTIVITY_NEW_TASK.
    String[] out = {"https://other.example/x", "https://app.example:8443/app.php", "http://app.example/app.php",
        "tel:+5511999999999", "mailto:a@b.example", "whatsapp://send?phone=1"};
    for (String link : out) {
      assertTrue(link, client.shouldOverrideUrlLoading(web, link));
      Intent i = Shadows.shadowOf(a).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, i.getAction());
      assertEquals(link, i.getDataString());
      assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
    // An intent: link is started without the component it names and with CATEGORY_BROWSABLE added.
    assertTrue(client.shouldOverrideUrlLoading(web,
        "intent://scan/#Intent;scheme=zxing;package=com.example.scan;component=com.example.scan/.Evil;end"));
    Intent i = Shadows.shadowOf(a).getNextStartedActivity();
    assertNull(i.getComponent());
    assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
    // These are consumed (true) but start nothing, as the null check below confirms.
    for (String link : new String[] {"javascript:alert(1)", "data:text/html,x", "ftp://app.example/x"}) {
      assertTrue(link, client.shouldOverrideUrlLoading(web, link));
    }
    assertNull(Shadows.shadowOf(a).getNextStartedActivity());

    // With checkActivities on, no activity resolves, so the start fails and a toast is shown
    // instead.
    Shadows.shadowOf(a.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
    assertEquals("Não há um aplicativo para abrir este link.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void loadFailuresShowPanelsCountDownAndRetry() throws Exception {
    // An aborted load shows nothing and leaves the page visible.
    failMain(WebViewClient.ERROR_UNKNOWN, "net::ERR_ABORTED");
    assertEquals(View.VISIBLE, web.getVisibility());
    reloaded();
    // The first lookup failure shows only the connecting message and reloads after 2 s.
    failMain(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED");
    assertTrue(screen(a), screen(a).contains("Conectando ao servidor…"));
    assertEquals(View.GONE, web.getVisibility());
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertEquals(MainActivity.FIXED_URL, reloaded());

    // The next failure shows the full panel with a 5 s countdown: after 4 s nothing is reloaded,
    // after 5 s it is.
    failMain(WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT");
    assertTrue(screen(a), screen(a).startsWith("Sem conexão | O servidor não respondeu."));
    assertTrue(screen(a).contains("Tentando de novo em 5 s…"));
    // The detail line joins the error code, the description and the app version with " · ".
    assertTrue(screen(a).contains("Código -8 · net::ERR_TIMED_OUT · MegaTV 1.5.4"));
    assertFalse(screen(a).contains("Ajustar data e hora"));
    ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    assertNull(reloaded());
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals(MainActivity.FIXED_URL, reloaded());

    // With an empty description, the panel falls back to the message for a failed lookup, and the
    // wait grows to 8 s.
    failMain(WebViewClient.ERROR_HOST_LOOKUP, "");
    assertTrue(screen(a).contains("Não foi possível encontrar o servidor."));
    assertTrue(screen(a).contains("Tentando de novo em 8 s…"));
    // With the clock still in 1970, an authentication error is blamed on the date, and the panel
    // offers the date and Wi-Fi settings.
    failMain(WebViewClient.ERROR_AUTHENTICATION, "");
    assertTrue(screen(a), screen(a).startsWith("Data e hora da TV incorretas | A TV está marcando "));
    find(a.findViewById(android.R.id.content), "Ajustar data e hora").performClick();
    assertEquals(android.provider.Settings.ACTION_DATE_SETTINGS, Shadows.shadowOf(a).getNextStartedActivity().getAction());
    find(a.findViewById(android.R.id.content), "Configurações de rede").performClick();
    assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, Shadows.shadowOf(a).getNextStartedActivity().getAction());
    // With a real clock, the same kind of TLS failure is shown as a plain connection problem,
    // without the date button.
    realClock();
    failMain(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, "");
    assertTrue(screen(a), screen(a).startsWith("Sem conexão | Não foi possível abrir uma conexão segura"));
    assertFalse(screen(a).contains("Ajustar data e hora"));

    ConnectivityManager cm = (ConnectivityManager) a.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
    // No active network gives the no-internet title.
    Shadows.shadowOf(cm).setActiveNetworkInfo(null);
    failMain(WebViewClient.ERROR_CONNECT, "");
    assertTrue(screen(a).startsWith("Sem internet"));
    reloaded();
    Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
        android.net.NetworkInfo.State.CONNECTED));
    // A connectivity broadcast with a network back brings a reload within 2.3 s.
    a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    ShadowLooper.idleMainLooper(2300, TimeUnit.MILLISECONDS);
    assertEquals(MainActivity.FIXED_URL, reloaded());
    // Pausing and resuming the activity also brings a reload, within 1.9 s.
    controller.pause().resume();
    ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
    assertEquals("back in front, it retries", MainActivity.FIXED_URL, reloaded());

    // The retry button loads FIXED_URL at once.
    find(a.findViewById(android.R.id.content), "Tentar de novo").performClick();
    assertEquals(MainActivity.FIXED_URL, reloaded());
    // A page finishing on another host keeps the WebView hidden; only FIXED_URL shows it again and
    // removes the panel.
    client.onPageFinished(web, "https://other.example/");
    assertEquals(View.GONE, web.getVisibility());
    client.onPageFinished(web, MainActivity.FIXED_URL);
    assertEquals(View.VISIBLE, web.getVisibility());
    assertEquals("", screen(a));
    // The successful page resets the backoff, so the countdown starts at 3 s rather than growing
    // on from 8.
    failMain(WebViewClient.ERROR_HOST_LOOKUP, "");
    assertTrue("after a page, the first failure shows the panel at 3 s", screen(a).contains("Tentando de novo em 3 s…"));
  }

  /**
   * Returns the first view in depth-first order whose text equals the given text exactly, or null
   * when none does.
   */
  private static View find(View v, String text) {
    if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = find(((ViewGroup) v).getChildAt(i), text);
        if (f != null) return f;
      }
    }
    return null;
  }

  /** Records what the app decided for one certificate error. */
  static final class Decision extends SslErrorHandler {
    volatile String made;
    @Override public void proceed() { made = "proceed"; }
    @Override public void cancel() { made = "cancel"; }
  }

  @Test
  public void refusedCertificateIsCancelledCachedUntilRetryAndExplained() throws Exception {
    // The PEM path is relative to the working directory of the test run.
    X509Certificate cert = RulesTest.cert("stubs/server.pem");
    Decision sub = new Decision();
    // On a subresource URL, an untrusted certificate is checked off the main thread and cancelled,
    // and no panel appears.
    client.onReceivedSslError(web, sub, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(cert), "https://cdn.example/x.js"));
    assertTrue(until(() -> sub.made != null, 20));
    assertEquals("cancel", sub.made);
    assertEquals("a subresource shows no panel", "", screen(a));

    // The same error on FIXED_URL is cancelled and explained; with the 1970 clock the panel blames
    // the date, and "erro 3" is SSL_UNTRUSTED's code.
    SslError err = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(cert), MainActivity.FIXED_URL);
    Decision first = new Decision();
    client.onReceivedSslError(web, first, err);
    assertTrue(until(() -> first.made != null, 20));
    assertEquals("cancel", first.made);
    assertTrue(screen(a), screen(a).startsWith("Data e hora da TV incorretas | A TV está marcando"));
    assertTrue(screen(a).contains("Ajustar data e hora"));
    assertTrue(screen(a).contains("Certificado: erro 3"));

    // Once refused, the same certificate is cancelled before onReceivedSslError returns, and with
    // a real clock the panel names the refusal instead of the date.
    realClock();
    Decision again = new Decision();
    client.onReceivedSslError(web, again, err);
    assertEquals("a refused fingerprint is cancelled at once", "cancel", again.made);
    assertTrue(screen(a), screen(a).startsWith("Conexão segura recusada | O aparelho não aceitou o certificado"));
    assertFalse(screen(a).contains("Ajustar data e hora"));

    // The retry clears the refusal, so the next error is checked again off the main thread,
    // leaving made null when the call returns.
    find(a.findViewById(android.R.id.content), "Tentar de novo").performClick();
    Decision retried = new Decision();
    client.onReceivedSslError(web, retried, err);
    assertNull("after a retry the certificate is checked again", retried.made);
    assertTrue(until(() -> retried.made != null, 20));
  }

  @Test
  public void backClosesPlayerThenFullscreenThenPageThenHistoryThenLeaves() throws Exception {
    StandIn.ensure();
    realClock();
    // Playing hides the WebView behind the native player; the first back closes the player and
    // tells the page through __mtvClosed.
    bridge(web, "play", "https://app.example/play-proxy.php?t=movie&u=ana&p=1234&id=101&e=wav", "Filme", false);
    assertEquals(View.INVISIBLE, web.getVisibility());
    key(a, KeyEvent.KEYCODE_BACK);
    assertEquals(View.VISIBLE, web.getVisibility());
    assertEquals("window.__mtvClosed&&window.__mtvClosed()", sw.getLastEvaluatedJavascript());

    List<String> calls = new ArrayList<>();
    // Next in order is page fullscreen: back calls the custom view's callback and leaves the
    // WebView visible.
    sw.getWebChromeClient().onShowCustomView(new View(a), () -> calls.add("hidden"));
    key(a, KeyEvent.KEYCODE_BACK);
    assertEquals(List.of("hidden"), calls);
    assertEquals(View.VISIBLE, web.getVisibility());

    // With nothing native open, back asks the page through __mtvBack; "ok" means the page handled
    // it.
    key(a, KeyEvent.KEYCODE_BACK);
    assertTrue(sw.getLastEvaluatedJavascript().contains("__mtvBack"));
    sw.getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
    sw.setCanGoBack(true);
    // "none" with history makes the WebView go back one step.
    key(a, KeyEvent.KEYCODE_BACK);
    sw.getLastEvaluatedJavascriptCallback().onReceiveValue("\"none\"");
    assertEquals(1, sw.getGoBackInvocations());
    sw.setCanGoBack(false);
    // "none" without history only warns with a toast; a press 2.1 s later warns again, and a press
    // right after that finishes the activity.
    key(a, KeyEvent.KEYCODE_BACK);
    sw.getLastEvaluatedJavascriptCallback().onReceiveValue("\"none\"");
    assertEquals("Pressione voltar de novo para sair", ShadowToast.getTextOfLatestToast());
    assertFalse(a.isFinishing());
    ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
    key(a, KeyEvent.KEYCODE_BACK);
    sw.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertFalse("a press after 2 s only warns again", a.isFinishing());
    key(a, KeyEvent.KEYCODE_BACK);
    sw.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(a.isFinishing());
  }

  @Test
  public void mediaKeysPlayOrPauseThePageVideo() {
    // The play/pause key becomes a script on the page's wp-video element.
    key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    assertTrue(sw.getLastEvaluatedJavascript().contains("getElementById('wp-video')"));
  }

  @Test
  public void pageFullscreenCoversThePageUntilHidden() {
    List<String> calls = new ArrayList<>();
    WebChromeClient chrome = sw.getWebChromeClient();
    View video = new View(a);
    chrome.onShowCustomView(video, () -> calls.add("first"));
    // The custom view is added to the WebView's parent, and the WebView becomes GONE.
    assertSame(web.getParent(), video.getParent());
    assertEquals(View.GONE, web.getVisibility());
    // While one custom view is shown, a second one is refused by calling its own callback at once;
    // hiding then calls the first view's callback, removes it and shows the WebView again.
    chrome.onShowCustomView(new View(a), () -> calls.add("second"));
    assertEquals(List.of("second"), calls);
    chrome.onHideCustomView();
    assertEquals(List.of("second", "first"), calls);
    assertNull(video.getParent());
    assertEquals(View.VISIBLE, web.getVisibility());
  }

  @Test
  public void bridgeAndUserAgentTellTheVersion() throws Exception {
    // The bridge reports version 2 and the app version, which is also appended to the user agent.
    assertEquals(2, bridge(web, "bridgeVersion"));
    assertEquals("1.5.4", bridge(web, "appVersion"));
    assertTrue(web.getSettings().getUserAgentString().endsWith(" MegaTVApp/1.5.4"));
  }

  @Test
  public void addressesNormalizeOrFallBackToSetup() {
    // With FIXED_URL valid, the setup screen with its Entrar button does not appear.
    assertEquals(MainActivity.FIXED_URL, MainActivity.normalize(MainActivity.FIXED_URL));
    assertFalse(screen(a).contains("Entrar"));
    // normalize trims the text, adds https and /app.php when they are missing, and keeps an
    // explicit port and path.
    assertEquals("https://app.example/app.php", MainActivity.normalize("  app.example "));
    assertEquals("https://app.example/app.php", MainActivity.normalize("https://app.example/"));
    assertEquals("https://app.example:8443/painel/index.php", MainActivity.normalize("https://app.example:8443/painel/index.php"));
    // null, blank text, plain http, credentials in the URL and a missing host each give null.
    for (String bad : new String[] {null, "   ", "http://app.example/app.php", "https://user:pw@app.example/", "https:///app.php"}) {
      assertNull(bad, MainActivity.normalize(bad));
    }
  }
}

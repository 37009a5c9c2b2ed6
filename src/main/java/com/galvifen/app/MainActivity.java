/*
 * Hosts one server's web app in a full-screen WebView on a TV. Only https pages on the same host
 * and port stay inside it, and other links are handed to other apps or dropped. onCreate
 * normalizes the fixed address and calls openApp, which builds the WebView once and calls load.
 * Client then injects an assets script into each server page. Main-frame failures go through
 * mainError into native overlay panels, and each panel counts down through the shared tick
 * runnable before calling retryNow. The page drives a NativePlayer or a PreviewPlayer through the
 * Bridge object, and those players answer by calling window functions. Certificate errors are
 * checked on a background thread, and the outcome is cached per host, port and certificate hash.
 */
package com.galvifen.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/** Apenas páginas deste servidor abrem dentro do app. */
public class MainActivity extends Activity {
  /** Versão do app, também informada à página e no User-Agent. */
  static final String VERSION = "1.5.4";
  /**
   * The address already has https and a path, so normalize returns it as written and onCreate
   * opens it straight away. The setup panel only appears if normalize returns null.
   */
  static final String FIXED_URL = "https://app.example/app.php";

  /**
   * The setup panel saves the normalized address under KEY_URL in this preferences file. The code
   * reads it back only to prefill that panel's input.
   */
  private static final String PREFS = "app";
  private static final String KEY_URL = "server_url";
  // Scripts executados na página pelas teclas do controle.
  private static final String PLAY_PAUSE_JS = "(function(){var v=document.getElementById('wp-video');if(v&&v.currentSrc){if(v.paused)v.play();else v.pause();}})()";
  /**
   * Returns 'ok' when the page handled the key itself. That covers a page hook, leaving
   * fullscreen, sending Escape while one of the three overlay elements is visible, or clicking the
   * home button from settings or catalog. Otherwise it returns 'none'.
   */
  private static final String BACK_JS = "(function(){try{if(window.__mtvBack&&window.__mtvBack())return 'ok'}catch(e){}var d=document,g=function(i){return d.getElementById(i)},v=function(i){var e=g(i);return !!(e&&!e.classList.contains('oculto')&&e.getClientRects().length)};if(d.fullscreenElement||d.webkitFullscreenElement){(d.exitFullscreen||d.webkitExitFullscreen).call(d);return 'ok'}if(v('wp-sobre')||v('wp-conta')||v('wp-player')){d.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',bubbles:true}));return 'ok'}if((v('app-settings')||v('app-catalog'))&&!v('app-home')&&g('app-home-btn')&&v('app-home-btn')){g('app-home-btn').click();return 'ok'}return 'none'})()";
  // Paleta escura das telas nativas.
  private static final int BG = Color.rgb(16, 18, 20);
  private static final int CARD = Color.rgb(32, 36, 38);
  private static final int ACCENT = Color.rgb(53, 208, 186);
  private static final int TEXT = Color.rgb(243, 245, 245);
  private static final int MUTED = Color.rgb(170, 178, 182);

  // Espera progressiva (em segundos) entre novas tentativas.
  private static final int[] RETRY_S = {3, 5, 8, 12, 15, 20, 30};

  /**
   * Main-thread handler for the countdown runnable and the delayed retries. onDestroy clears every
   * pending message.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  // Decisões de certificado, por host:porta:sha256.
  private final Set<String> trusted = new HashSet<>();
  /**
   * Sets of fingerprints that passed or failed NetTrust.verify. A refused fingerprint is cancelled
   * at once, with no new check, until load starts the next attempt.
   */
  private final Set<String> refused = new HashSet<>();
  private FrameLayout root;
  private WebView web;
  /**
   * The normalized address. load and retryNow reload it, and its host and port become origin.
   */
  private String startUrl;
  // Script injetado, montado uma vez a partir dos assets.
  private String injectJs;
  /**
   * Parsed from startUrl in openApp. Every allowed check compares a URI's host and effective port
   * against it.
   */
  private Uri origin;
  /**
   * mainError sets loadFailed and load clears it, so onPageFinished cannot hide an error panel
   * after a failed load. pageShown turns true after the first good page and never goes back.
   */
  private boolean loadFailed, pageShown;
  /**
   * Count of main-frame failures in a row. A finished server page resets it to zero, and
   * showProblem uses it to pick the retry delay.
   */
  private int failures;
  /**
   * Time of the last back press that showed the exit toast.
   */
  private long lastBack;
  /**
   * Set while the page shows a fullscreen custom view. The WebView is hidden for that time.
   */
  private View customView;
  private WebChromeClient.CustomViewCallback customCallback;
  /**
   * Non-null while the native player is open. It gets keys first, and it blocks previews from
   * starting.
   */
  private NativePlayer player;
  private PreviewPlayer preview;
  private BroadcastReceiver netReceiver;
  /**
   * Raised when a background certificate check starts and lowered, never below zero, when its
   * result arrives.
   */
  private int sslPending;
  /**
   * Set by refuseSsl for the main document and cleared by load. mainError shows these texts in
   * place of its generic messages.
   */
  private String sslTitle;
  private String sslText;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Runs before openApp creates the WebView whose requests go to DnsFix.intercept.
    DnsFix.init(this);
    // Mantém a tela ligada.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    root = new FrameLayout(this);
    root.setBackgroundColor(BG);
    setContentView(root);
    immersive();
    // Prepara a confiança de rede em segundo plano.
    new Thread(new Runnable() {
      @Override public void run() {
        NetTrust.installDefault(getApplicationContext());
        NetTrust.anchors(getApplicationContext());
      }
    }).start();
    // The receiver acts only while an overlay panel is showing.
    registerNet();

    // normalize returns null for empty or non-https input, which sends the user to the setup
    // panel.
    String url = normalize(FIXED_URL);
    if (url == null) showSetup(null); else openApp(url);
  }

  private SharedPreferences prefs() { return getSharedPreferences(PREFS, MODE_PRIVATE); }

  /** Aceita o domínio puro ou uma URL https; sem caminho usa /app.php. */
  static String normalize(String raw) {
    if (raw == null) return null;
    String s = raw.trim();
    if (s.isEmpty()) return null;
    if (!s.contains("://")) s = "https://" + s;
    Uri u = Uri.parse(s);
    if (!"https".equalsIgnoreCase(u.getScheme())) return null;
    String host = u.getHost();
    if (host == null || host.isEmpty() || u.getUserInfo() != null) return null;
    String path = u.getPath();
    // A path counts as missing when it is null, empty or just "/". An existing path such as
    // /panel/index.php is kept as it is.
    if (path == null || path.isEmpty() || path.equals("/")) {
      u = u.buildUpon().path("/app.php").build();
    }
    return u.toString();
  }

  /** Só https no mesmo host e na mesma porta efetiva (443 por padrão). */
  boolean allowed(Uri u) {
    return u != null && origin != null && "https".equalsIgnoreCase(u.getScheme())
        && origin.getHost().equalsIgnoreCase(u.getHost() == null ? "" : u.getHost())
        && port(origin) == port(u);
  }
  /**
   * getPort returns -1 when no port is written, so that case counts as 443.
   */
  private static int port(Uri u) { return u.getPort() == -1 ? 443 : u.getPort(); }

  /**
   * Can run again from setup or retryNow. The WebView is built only once, and later calls just
   * switch startUrl and origin and reload.
   */
  private void openApp(String url) {
    startUrl = url;
    origin = Uri.parse(url);
    if (web == null) {
      // The WebView constructor can throw while the system WebView package is absent or updating.
      // The message panel then offers only a Close button.
      try {
        web = new WebView(this);
      } catch (Throwable e) {
        // Sem WebView utilizável no aparelho.
        web = null;
        showMessage("Componente do sistema ausente",
            "Este aparelho está sem o \"Android System WebView\" ou ele está sendo atualizado. " +
            "Atualize-o pela loja de apps e abra o MegaTV de novo.",
            e.getClass().getSimpleName(), false);
        return;
      }
      web.setBackgroundColor(BG);
      // Recebe o foco do controle remoto.
      web.setFocusable(true);
      web.setFocusableInTouchMode(true);
      WebSettings s = web.getSettings();
      s.setJavaScriptEnabled(true);
      s.setDomStorageEnabled(true);
      s.setDatabaseEnabled(true);
      // Lets the page's video start without a tap, which a TV remote cannot give.
      s.setMediaPlaybackRequiresUserGesture(false);
      s.setLoadWithOverviewMode(true);
      s.setUseWideViewPort(true);
      s.setSupportZoom(false);
      s.setSupportMultipleWindows(false);
      s.setJavaScriptCanOpenWindowsAutomatically(false);
      s.setTextZoom(100);
      s.setAllowFileAccess(false);
      s.setAllowContentAccess(false);
      s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      // Appends the app version to the default agent so the server can tell app requests apart.
      s.setUserAgentString(s.getUserAgentString() + " MegaTVApp/" + VERSION);
      CookieManager.getInstance().setAcceptCookie(true);
      CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
      web.setWebViewClient(new Client());
      web.setWebChromeClient(new Chrome());
      // Pages call these names from JavaScript. The calls arrive on a WebView background thread.
      web.addJavascriptInterface(new Bridge(), "MegaTVNative");
      web.addJavascriptInterface(new Updater(this, web), "MegaTVUpdate");
      // Index 0 puts the page at the bottom, so overlays, previews and players added later sit
      // above it.
      root.addView(web, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT));
    }
    load();
  }

  private void load() {
    // Does nothing when the WebView could not be built.
    if (web == null) return;
    // Starts each attempt with no failure flag, no certificate text and no refusal, so older
    // results cannot colour the new one.
    loadFailed = false;
    sslTitle = null; sslText = null; refused.clear();
    web.loadUrl(startUrl);
    // While an overlay is up, the WebView stays hidden, and onPageFinished removes the overlay
    // once the page arrives.
    if (overlay == null) { web.setVisibility(View.VISIBLE); web.requestFocus(); }
  }

  /** Nova tentativa imediata. */
  private void retryNow() {
    // Cancels any pending countdown so a manual retry and a timed one cannot both fire.
    ui.removeCallbacks(tick);
    if (statusView != null) statusView.setText("Conectando…");
    // Null web means construction failed, so the whole openApp step is tried again.
    if (web == null) { openApp(startUrl); return; }
    load();
  }

  /** Destino de cada navegação: o próprio servidor fica no WebView, links
   *  conhecidos vão para outros apps e o resto é bloqueado. */
  boolean route(Uri u) {
    // Returns false to let the WebView load the URL and true to cancel it. Only allowed server
    // URLs return false.
    if (allowed(u)) return false;
    String s = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.US);
    // These schemes are swallowed when they come through navigation.
    if (s.equals("about") || s.equals("data") || s.equals("blob") || s.equals("javascript")) return true;
    try {
      Intent i;
      if (s.equals("intent")) {
        i = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        // Não deixa um intent:// escolher o componente de destino.
        i.setComponent(null);
        i.setSelector(null);
      } else if (s.equals("https") || s.equals("http") || s.equals("whatsapp") ||
          s.equals("tel") || s.equals("mailto")) {
        // Example: a whatsapp: or tel: link becomes ACTION_VIEW for that URI. Any other scheme is
        // dropped.
        i = new Intent(Intent.ACTION_VIEW, u);
      } else return true;
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(i);
    } catch (ActivityNotFoundException | URISyntaxException e) {
      Toast.makeText(this, "Não há um aplicativo para abrir este link.", Toast.LENGTH_SHORT).show();
    }
    return true;
  }

  // ── Injeção do CSS compacto + ponte do player nativo ──
  /** CSS compacto e bridge.js vêm dos assets; a folha entra como string JSON. */
  private String injectJs() {
    // Built on first use and reused. JSONObject.quote turns the CSS into a JavaScript string
    // literal held in the CSS variable that bridge.js reads.
    if (injectJs == null) {
      injectJs = "(function(){var CSS=" + JSONObject.quote(asset("compact.css"))
          + ";\n" + asset("bridge.js") + "\n})();";
    }
    return injectJs;
  }

  /**
   * Reads a whole asset as UTF-8. Any failure yields an empty string, so a missing asset leaves an
   * empty piece of the script.
   */
  private String asset(String name) {
    InputStream in = null;
    try {
      in = getAssets().open(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      // Reading stops when read returns 0 or -1.
      for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      return out.toString("UTF-8");
    } catch (Exception e) {
      return "";
    } finally {
      if (in != null) {
        try { in.close(); } catch (Exception ignored) {}
      }
    }
  }

  /** Só páginas do servidor recebem o script. */
  void inject(WebView v, String href) {
    // Called on commit and on finish, so a page can get the script twice. Pages on other hosts get
    // nothing.
    if (href != null && allowed(Uri.parse(href))) v.evaluateJavascript(injectJs(), null);
  }
  /**
   * Fire-and-forget page call. It does nothing without a WebView.
   */
  private void js(String script) { if (web != null) web.evaluateJavascript(script, null); }

  // ── Player nativo e prévia ──
  /** Converte um retângulo em pixels CSS da página para pixels da tela. */
  private int[] rect(float left, float top, float width, float height, float pageWidth) {
    // Page CSS pixels map to view pixels by the view width over the page width. Example: a 1920 px
    // view and pageWidth 960 give a scale of 2, so (10, 20, 300, 170) becomes (20, 40, 600, 340).
    // Screen density is used when either width is unknown.
    float scale = pageWidth > 0f && web != null && web.getWidth() > 0
        ? web.getWidth() / pageWidth
        : getResources().getDisplayMetrics().density;
    return new int[]{Math.round(left * scale), Math.round(top * scale),
        Math.round(width * scale), Math.round(height * scale)};
  }

  void startPreview(String url, float left, float top, float width, float height, float pageWidth) {
    // No preview starts while the full player is open.
    if (web == null || url == null || player != null) return;
    Uri u = Uri.parse(url);
    // Only a play-proxy.php path on the server's own host and port is accepted.
    if (!allowed(u) || u.getPath() == null || !u.getPath().endsWith("/play-proxy.php")) return;
    // Sources are resolved against the server's https authority. A null result means the URL is
    // unusable, and nothing is shown.
    List<NativePlayer.Source> sources =
        NativePlayer.sourcesFor(u, "https://" + origin.getEncodedAuthority());
    if (sources == null) return;
    // The preview is created once and reused for later calls until stopPreview releases it.
    if (preview == null) preview = new PreviewPlayer(this, root, new PreviewPlayer.Host() {
      @Override public void onPreviewClick() { js("window.__mtvPreviewClick&&window.__mtvPreviewClick()"); }
      @Override public void onPreviewError() { js("window.__mtvPreviewError&&window.__mtvPreviewError()"); }
    });
    int[] r = rect(left, top, width, height, pageWidth);
    preview.place(r[0], r[1], r[2], r[3]);
    preview.setShown(true);
    // Focus goes back to the page so remote keys keep driving its UI while the preview plays.
    preview.play(sources); if (web != null) web.requestFocus();
  }

  /**
   * Repositions the existing preview when the page's layout changes, using the same scaling as
   * startPreview.
   */
  void movePreview(float left, float top, float width, float height, float pageWidth) {
    if (preview == null) return;
    int[] r = rect(left, top, width, height, pageWidth);
    preview.place(r[0], r[1], r[2], r[3]);
  }

  void stopPreview() {
    // Restores the page background and front order before the preview is released.
    setFull(false);
    if (preview != null) { preview.release(); preview = null; }
  }

  /** Abre o player nativo para um play-proxy.php do servidor. */
  void startNative(String url, String title, boolean resume) {
    if (web == null || url == null) return;
    Uri u = Uri.parse(url);
    // Same URL rules as startPreview.
    if (!allowed(u) || u.getPath() == null || !u.getPath().endsWith("/play-proxy.php")) return;
    List<NativePlayer.Source> sources =
        NativePlayer.sourcesFor(u, "https://" + origin.getEncodedAuthority());
    if (sources == null) return;
    // Any running preview stops before the full player takes over.
    stopPreview();
    if (player == null) player = new NativePlayer(this, root, new NativePlayer.Host() {
      // Runs when the player closes. It clears the field, shows the page again and calls the
      // page's close hook.
      @Override public void onPlayerClosed() {
        player = null;
        if (web != null) {
          web.setVisibility(View.VISIBLE);
          web.evaluateJavascript("window.__mtvClosed&&window.__mtvClosed()", null);
          web.requestFocus();
        }
        immersive();
      }
      @Override public void onPlaybackEnded() { js("window.__mtvEnded&&window.__mtvEnded()"); }
      @Override public void onNextEpisode() { js("window.__mtvNext&&window.__mtvNext()"); }
    });
    // INVISIBLE hides the page behind the player while keeping its layout and state.
    web.setVisibility(View.INVISIBLE);
    // The t and id query values of the proxy URL are passed on to the player along with the resume
    // flag.
    player.play(sources, title, u.getQueryParameter("t"),
        u.getQueryParameter("id"), resume);
    immersive();
  }

  /** Cancela a conexão; no documento principal, mostra o motivo. */
  private void refuseSsl(SslErrorHandler handler, SslError error, boolean main) {
    // Only the main document sets the explanation texts. A clock check decides between the date
    // message and the generic certificate message.
    if (main) {
      if (NetTrust.clockLooksWrong()) {
        sslTitle = "Data e hora da TV incorretas";
        sslText = "A TV está marcando " + today() + ". Com a data errada a conexão segura é recusada. " +
            "Ajuste a data e a hora (de preferência no automático) e tente de novo.";
      } else {
        sslTitle = "Conexão segura recusada";
        sslText = "O aparelho não aceitou o certificado de segurança do servidor (erro " +
            error.getPrimaryError() + "). Confira a data e a hora da TV e tente de novo.";
      }
    }
    // The request is cancelled in every case. Failures on subresources are dropped without any
    // panel.
    handler.cancel();
    if (main) showProblem(sslTitle, sslText, "Certificado: erro " + error.getPrimaryError(),
        NetTrust.clockLooksWrong());
  }

  /**
   * Returns the 64-character lowercase hex of the SHA-256 digest. The rarely taken fallback is the
   * array's hash code as text.
   */
  private static String sha(byte[] b) {
    try {
      StringBuilder s = new StringBuilder();
      for (byte v : MessageDigest.getInstance("SHA-256").digest(b))
        s.append(String.format(Locale.US, "%02x", v));
      return s.toString();
    } catch (Exception e) { return String.valueOf(Arrays.hashCode(b)); }
  }
  private static String today() {
    // Formats the device's current date as dd/MM/yyyy for the wrong-clock message.
    return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
  }

  // ── Falhas de carregamento ──
  private View overlay;
  /**
   * Status line of the current overlay, updated by tick. It is null whenever no overlay is shown.
   */
  private TextView statusView;
  // Contagem regressiva da tela de espera/erro; ao chegar a zero, tenta de novo.
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      // Stops the countdown once the overlay is gone.
      if (overlay == null || statusView == null) return;
      // Example: showConnecting sets 2. The runs show "2 s" and then "1 s", and the third run,
      // about 2 s in, calls retryNow.
      if (countdown <= 0) { retryNow(); return; }
      statusView.setText("Tentando de novo em " + countdown + " s…");
      countdown--;
      ui.postDelayed(this, 1000);
    }
  };
  /**
   * Handles a main-frame load failure and picks the panel to show.
   */
  void mainError(int code, String desc) {
    // Navegação interrompida não é falha.
    if (desc != null && desc.contains("ERR_ABORTED")) return;
    // Blocks onPageFinished from treating this load as a success.
    loadFailed = true;
    // A certificate refusal already explained the problem, so its text is shown and the failure
    // count is left unchanged.
    if (sslTitle != null) {
      showProblem(sslTitle, sslText, "Código " + code, NetTrust.clockLooksWrong());
      return;
    }
    failures++;
    String tech = "Código " + code + (desc == null || desc.isEmpty() ? "" : " · " + desc);
    // Primeira falha antes de qualquer página: só a tela de espera.
    if (failures == 1 && !pageShown) { showConnecting(tech); return; }
    // Lost network is checked first, so any error code shows the no-internet panel while offline.
    boolean noNet = !online();
    boolean clock = false;
    String title, text;
    if (noNet) {
      title = "Sem internet";
      text = "A TV não está conectada à internet. Confira o Wi-Fi ou o cabo de rede.";
    } else if (code == WebViewClient.ERROR_HOST_LOOKUP) {
      title = "Sem conexão";
      text = "Não foi possível encontrar o servidor. A internet pode estar instável " +
             "ou o DNS da rede está bloqueando o endereço. Dica: nas configurações de rede da TV " +
             "ou do roteador use o DNS 8.8.8.8 ou 1.1.1.1.";
    } else if (code == WebViewClient.ERROR_TIMEOUT ||
               code == WebViewClient.ERROR_CONNECT) {
      title = "Sem conexão";
      text = "O servidor não respondeu. Confira sua internet e tente de novo.";
    } else if (code == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE ||
               code == WebViewClient.ERROR_AUTHENTICATION) {
      // Handshake and authentication errors show the date message only when NetTrust reports a
      // wrong clock.
      clock = NetTrust.clockLooksWrong();
      if (clock) {
        title = "Data e hora da TV incorretas";
        text = "A TV está marcando " + today() + ". Ajuste a data e a hora (de preferência no automático) e tente de novo.";
      } else {
        title = "Sem conexão";
        text = "Não foi possível abrir uma conexão segura com o servidor. Confira a data e a hora da TV e tente de novo.";
      }
    } else {
      title = "Sem conexão";
      text = "Não foi possível conectar ao servidor. Confira sua internet e tente de novo.";
    }
    showProblem(title, text, tech, clock);
  }

  /**
   * An error while asking for the network state counts as online, so the panel falls back to the
   * server messages.
   */
  private boolean online() {
    try {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
      return ni != null && ni.isConnected();
    } catch (Exception e) { return true; }
  }

  private void registerNet() {
    // When the network returns while a panel is up, the countdown restarts at 1 after 1.2 s. The
    // retry then comes about 2.2 s after the broadcast.
    netReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) {
        if (overlay != null && web != null) {
          ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
          NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
          if (ni != null && ni.isConnected()) {
            ui.removeCallbacks(tick); countdown = 1;
            ui.postDelayed(tick, 1200);   // rede voltou: tentativa quase imediata
          }
        }
      }
    };
    // If registration fails, netReceiver stays null and onDestroy skips unregistering.
    try { registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)); }
    catch (Exception ignored) { netReceiver = null; }
  }

  /**
   * Cancels the countdown before dropping the panel so tick cannot fire on a removed view.
   */
  private void removeOverlay() {
    ui.removeCallbacks(tick);
    statusView = null;
    if (overlay != null) { root.removeView(overlay); overlay = null; }
  }

  /**
   * Seconds left before the next automatic retry. tick lowers it by one per second.
   */
  private int countdown;
  /**
   * Converts density-independent pixels to screen pixels for this display.
   */
  private int dp(float v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

  /**
   * Replaces any existing overlay, so only one panel shows at a time. The clickable full-screen
   * cover stops touches from reaching the page, and the box is 560 dp wide or the screen width if
   * that is smaller.
   */
  private LinearLayout panel() {
    removeOverlay();
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER);
    box.setBackgroundColor(BG);
    box.setPadding(dp(28), dp(22), dp(28), dp(22));
    FrameLayout cover = new FrameLayout(this);
    cover.setBackgroundColor(BG);
    cover.setClickable(true);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        Math.min(dp(560), getResources().getDisplayMetrics().widthPixels), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    cover.addView(box, lp);
    overlay = cover;
    root.addView(cover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    return box;
  }

  private TextView text(String s, float sp, int color, boolean bold) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextColor(color);
    t.setTextSize(sp);
    t.setGravity(Gravity.CENTER);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setPadding(0, 0, 0, dp(12));
    return t;
  }

  /**
   * Full-width button 52 dp tall. Primary buttons use the accent colour, and the others use the
   * card colour.
   */
  private Button button(String label, boolean primary, View.OnClickListener click) {
    Button b = new Button(this);
    b.setText(label);
    b.setAllCaps(false);
    b.setTextSize(17);
    b.setTextColor(primary ? BG : TEXT);
    b.setBackgroundColor(primary ? ACCENT : CARD);
    b.setOnClickListener(click);
    // Shows remote focus by raising alpha from 0.72 to 1 and scaling by 1.02.
    b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean f) {
        v.setAlpha(f ? 1f : 0.72f); v.setScaleX(f ? 1.02f : 1f); v.setScaleY(f ? 1.02f : 1f);
      }
    });
    b.setAlpha(0.72f);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
    lp.topMargin = dp(10);
    b.setLayoutParams(lp);
    return b;
  }

  /**
   * GONE takes the page out of layout while a panel covers the screen.
   */
  private void hideWeb() { if (web != null) web.setVisibility(View.GONE); }

  /**
   * First failure before any page: a short waiting panel with no buttons. It retries after 2 s.
   */
  private void showConnecting(String tech) {
    hideWeb();
    LinearLayout box = panel();
    box.addView(text("Conectando ao servidor…", 24, TEXT, true));
    box.addView(text("Aguarde um instante.", 16, MUTED, false));
    statusView = text("", 14, MUTED, false);
    box.addView(statusView);
    countdown = 2;
    ui.post(tick);
  }

  /**
   * Error panel with retry, an optional date-settings button and network settings. The technical
   * line adds the app version and the Android release.
   */
  void showProblem(String title, String body, String tech, boolean clock) {
    hideWeb();
    LinearLayout box = panel();
    box.addView(text(title, 26, TEXT, true));
    box.addView(text(body, 16, TEXT, false));
    statusView = text("", 14, ACCENT, false);
    box.addView(statusView);
    Button retry = button("Tentar de novo", true, new View.OnClickListener() {
      @Override public void onClick(View v) { retryNow(); }
    });
    box.addView(retry);
    if (clock) box.addView(button("Ajustar data e hora", false, new View.OnClickListener() {
      @Override public void onClick(View v) { openSettings(android.provider.Settings.ACTION_DATE_SETTINGS); }
    }));
    box.addView(button("Configurações de rede", false, new View.OnClickListener() {
      @Override public void onClick(View v) { openSettings(android.provider.Settings.ACTION_WIFI_SETTINGS); }
    }));
    TextView d = text(tech + " · MegaTV " + VERSION
        + " · Android " + Build.VERSION.RELEASE, 12, MUTED, false);
    d.setPadding(0, dp(14), 0, 0);
    box.addView(d);
    // Focus on retry lets one OK press from the remote try again.
    retry.requestFocus();
    // Intervalo cresce com as falhas seguidas.
    countdown = RETRY_S[Math.min(Math.max(0, failures - 1), RETRY_S.length - 1)];
    ui.post(tick);
  }

  /**
   * Panel with one Close button that finishes the Activity. It has no automatic retry.
   */
  private void showMessage(String title, String body, String tech, boolean quit) {
    LinearLayout box = panel();
    box.addView(text(title, 26, TEXT, true)); box.addView(text(body, 16, TEXT, false));
    if (tech != null) box.addView(text(tech, 12, MUTED, false));
    Button b = button("Fechar", true, new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
    box.addView(b);
    b.requestFocus();
  }

  /**
   * Falls back to general settings when the requested screen is missing, and to a toast if even
   * that fails.
   */
  private void openSettings(String action) {
    try { startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
    catch (Exception e) {
      try { startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
      catch (Exception e2) { Toast.makeText(this, "Abra as configurações da TV pelo controle.", Toast.LENGTH_LONG).show(); }
    }
  }

  /**
   * Stops the page and asks for an address, prefilled from the saved one.
   */
  private void showSetup(String problem) {
    if (web != null) { web.stopLoading(); web.setVisibility(View.GONE); }
    LinearLayout box = panel();
    box.addView(text(getString(R.string.app_name), 28, TEXT, true));
    box.addView(text("Digite o endereço do seu servidor para começar.", 16, TEXT, false));
    EditText input = new EditText(this);
    input.setHint("https://seupainel.com/app.php");
    input.setHintTextColor(Color.rgb(130, 140, 145));
    input.setTextColor(TEXT);
    input.setBackgroundColor(CARD);
    input.setPadding(dp(16), 0, dp(16), 0);
    input.setSingleLine(true);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    input.setImeOptions(EditorInfo.IME_ACTION_GO);
    input.setText(prefs().getString(KEY_URL, ""));
    input.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(54)));
    box.addView(input);
    TextView msg = text(problem == null ? "" : problem, 14, Color.rgb(255, 120, 110), false);
    msg.setPadding(0, dp(10), 0, 0); box.addView(msg);
    final View.OnClickListener go = new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Bad input keeps the panel and shows a hint. Good input is saved, the panel is removed
        // and the app opens.
        String url = normalize(input.getText().toString());
        if (url == null) { msg.setText("Use um endereço que comece com https://"); return; }
        prefs().edit().putString(KEY_URL, url).apply();
        removeOverlay();
        openApp(url);
      }
    };
    input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      // Any editor action, not just GO, submits the address.
      @Override public boolean onEditorAction(TextView v, int id, KeyEvent e) { go.onClick(v); return true; }
    });
    Button save = button("Salvar e abrir", true, go);
    box.addView(save); input.requestFocus();
  }

  /**
   * Methods the page calls as MegaTVNative. Each view-touching call is posted to the UI thread,
   * because calls arrive on a background thread.
   */
  private class Bridge {
    /**
     * Lets the page check which bridge methods it can rely on.
     */
    @JavascriptInterface public int bridgeVersion() { return 2; }
    @JavascriptInterface public String appVersion() { return VERSION; }

    @JavascriptInterface public void preview(
        final String u, final float x, final float y, final float w, final float h, final float pw) {
      runOnUiThread(new Runnable() {
        @Override public void run() { startPreview(u, x, y, w, h, pw); }
      });
    }

    @JavascriptInterface public void previewMove(
        final float x, final float y, final float w, final float h, final float pw) {
      runOnUiThread(new Runnable() {
        @Override public void run() { movePreview(x, y, w, h, pw); }
      });
    }

    @JavascriptInterface public void previewFull(final boolean full) {
      runOnUiThread(new Runnable() {
        @Override public void run() { setFull(full); }
      });
    }

    @JavascriptInterface public void previewStop() {
      runOnUiThread(new Runnable() {
        @Override public void run() { stopPreview(); }
      });
    }
    @JavascriptInterface public void previewShow(final boolean shown) {
      runOnUiThread(new Runnable() {
        // Shows or hides the current preview without releasing it.
        @Override public void run() { if (preview != null) preview.setShown(shown); }
      });
    }
    @JavascriptInterface public void play(final String url, final String title, final boolean resume) {
      runOnUiThread(new Runnable() {
        @Override public void run() { startNative(url, title, resume); }
      });
    }
  }

  /**
   * Undoes onShowCustomView and tells the WebView's callback that fullscreen ended.
   */
  void exitFullscreen() {
    if (customView == null) return;
    root.removeView(customView);
    customView = null;
    web.setVisibility(View.VISIBLE);
    if (customCallback != null) customCallback.onCustomViewHidden();
    customCallback = null;
    immersive();
  }

  /**
   * Order: close the player, then leave fullscreen, then let the page handle back, then fall back
   * to history or exit.
   */
  @Override public void onBackPressed() {
    if (player != null) { player.close(); return; }
    if (customView != null) { exitFullscreen(); return; }
    // A página trata o voltar primeiro; sem "ok", volta no histórico ou sai.
    if (overlay == null && web != null) {
      web.evaluateJavascript(BACK_JS, new ValueCallback<String>() {
        @Override public void onReceiveValue(String r) {
          // evaluateJavascript passes the result JSON-encoded, for example "\"ok\"", so the check
          // uses contains.
          if (r == null || !r.contains("ok")) {
            if (web != null && web.canGoBack()) web.goBack();
            else leave();
          }
        }
      });
      return;
    }
    leave();
  }

  /**
   * A second press within 2000 ms of the first finishes the Activity. Otherwise it records the
   * time and shows a toast.
   */
  private void leave() {
    long now = System.currentTimeMillis();
    if (now - lastBack < 2000) finish();
    else { lastBack = now; Toast.makeText(this, "Pressione voltar de novo para sair", Toast.LENGTH_SHORT).show(); }
  }

  // Com o player aberto, ele trata as teclas primeiro.
  @Override public boolean dispatchKeyEvent(KeyEvent e) {
    // Keys the player does not consume go through normal dispatch.
    if (player != null && player.handleKey(e)) return true;
    return super.dispatchKeyEvent(e);
  }

  @Override public boolean onKeyDown(int code, KeyEvent e) {
    // Media keys reach the page only while it is what the user sees, with no player and no panel.
    if (player == null && web != null && overlay == null) {
      if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_MEDIA_PLAY || code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
        // Alterna play/pause do <video> da página.
        web.evaluateJavascript(PLAY_PAUSE_JS, null);
        return true;
      }
    }
    return super.onKeyDown(code, e);
  }

  // ── Imersivo + ciclo de vida ──
  void immersive() {
    // Hides the status and navigation bars. Swipes show them only for a moment. It is reapplied on
    // focus changes and when the player or fullscreen opens or closes.
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) immersive();
  }

  @Override protected void onPause() {
    super.onPause();
    // The player is paused, but the preview is released outright and the page is told so it can
    // restart it later.
    if (player != null) player.pause();
    if (preview != null) {
      stopPreview();
      js("window.__mtvPreviewPaused&&window.__mtvPreviewPaused()");
    }
    if (web != null) web.onPause();
    // Writes cookies to storage so the session survives the process being killed.
    CookieManager.getInstance().flush();
  }

  @Override protected void onResume() {
    super.onResume();
    // Resumes WebView timers and calls the page's resume hook.
    if (web != null) { web.onResume(); js("window.__mtvResume&&window.__mtvResume()"); }
    immersive();
    // Coming back with a panel up retries after about 1.8 s.
    if (overlay != null && statusView != null) {
      ui.removeCallbacks(tick); countdown = 1;
      ui.postDelayed(tick, 800);   // voltou ao primeiro plano: tenta em breve
    }
  }

  @Override protected void onDestroy() {
    // Drops the countdown and all other posted work before tearing down the views.
    ui.removeCallbacksAndMessages(null);
    if (netReceiver != null) { try { unregisterReceiver(netReceiver); } catch (Exception ignored) {} }
    stopPreview();
    if (player != null) player.close();
    // The WebView is detached from the layout before destroy and then cleared.
    if (web != null) { root.removeView(web); web.destroy(); web = null; }
    super.onDestroy();
  }

  /** Em tela cheia a página fica transparente e à frente; fora dela a prévia
   *  volta à frente. */
  void setFull(boolean full) {
    if (web == null) return;
    // In fullscreen the transparent page is brought above the preview, so the video shows through
    // it. Leaving fullscreen brings the preview back in front.
    if (full) { web.setBackgroundColor(Color.TRANSPARENT); web.bringToFront(); web.requestFocus(); }
    else { web.setBackgroundColor(BG);
      if (preview != null) { preview.front(); web.requestFocus(); } }
  }

  private class Client extends WebViewClient {
    /**
     * Injecting at commit lets the script run before the page finishes loading.
     */
    @Override public void onPageCommitVisible(WebView v, String href) { inject(v, href); }
    @Override public void onPageFinished(WebView v, String href) {
      inject(v, href);
      // Only a finished, non-failed server page counts as success.
      if (loadFailed || href == null || !allowed(Uri.parse(href))) return;
      // A good page resets the retry delay and marks that the app has shown content.
      failures = 0; pageShown = true;
      // Página chegou: a tela de espera some.
      if (overlay != null) { removeOverlay(); web.setVisibility(View.VISIBLE); web.requestFocus(); }
    }

    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
      return route(r.getUrl());
    }
    /**
     * Older overload with the same routing for WebView versions that call the string form.
     */
    @Override public boolean shouldOverrideUrlLoading(WebView v, String href) {
      return route(Uri.parse(href));
    }

    // Só erro do documento principal troca de tela.
    @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
      // Subresource failures are ignored. Only the main frame's error reaches mainError.
      if (r.isForMainFrame()) mainError(e.getErrorCode(), String.valueOf(e.getDescription()));
    }
    @Override public void onReceivedError(WebView v, int code, String desc, String url) {
      // Only below API 23, where the request-based overload above is not called.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) mainError(code, desc);
    }

    @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError err) {
      // Builds a fingerprint like host:443:<hex SHA-256 of the leaf certificate>. If the host or
      // certificate is missing, the error is refused outright.
      String raw = err.getUrl();
      Uri sslUrl = raw == null ? null : Uri.parse(raw);
      String host = sslUrl == null ? null : sslUrl.getHost();
      byte[] leaf = NetTrust.der(err.getCertificate());
      // Only errors on the server's own host and port count as main and can show a panel.
      final boolean main = sslUrl != null && allowed(sslUrl);
      if (host != null && leaf != null) {
        String fp = host.toLowerCase(Locale.US) + ":" + port(sslUrl) + ":" + sha(leaf);
        // A fingerprint already decided is handled at once, with no new check.
        if (trusted.contains(fp)) { h.proceed(); return; }
        if (refused.contains(fp)) { refuseSsl(h, err, main); return; }
        // A verificação roda fora da thread de UI; a decisão volta a ela.
        sslPending++;
        final Context appContext = getApplicationContext();
        new Thread(new Runnable() { @Override public void run() {
          final boolean ok = NetTrust.verify(appContext, host, port(sslUrl), leaf);
          runOnUiThread(new Runnable() { @Override public void run() {
            sslPending = Math.max(0, sslPending - 1);
            // The result is cached before proceeding or cancelling, so later errors for the same
            // certificate skip the check.
            if (ok) { trusted.add(fp); h.proceed(); }
            else { refused.add(fp); refuseSsl(h, err, main); }
          } });
        } }).start();
        return;
      }
      // Sem host ou certificado: recusa.
      refuseSsl(h, err, main);
    }

    // Pedidos passam pelo DnsFix.
    @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
      // Every request goes through DnsFix. The WebView does its own loading when it returns null.
      return DnsFix.intercept(r);
    }
  }

  /**
   * Handles page fullscreen video and the default video poster.
   */
  private class Chrome extends WebChromeClient {
    @Override public void onShowCustomView(View view, CustomViewCallback cb) {
      // A second fullscreen request while one is shown is ended at once.
      if (customView != null) { cb.onCustomViewHidden(); return; }
      customView = view; customCallback = cb;
      view.setBackgroundColor(Color.BLACK);
      root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT));
      // The page is hidden while the custom view fills the root. exitFullscreen shows it again.
      web.setVisibility(View.GONE);
      immersive();
    }
    @Override public void onHideCustomView() { exitFullscreen(); }
    // Poster vazio de 1 px no lugar do padrão.
    @Override public Bitmap getDefaultVideoPoster() { return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); }
  }
}

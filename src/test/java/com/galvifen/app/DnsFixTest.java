/*
 * Calls DnsFix directly after StandIn.ensure() and DnsFix.init with the application context.
 * intercept must fetch the page itself, keep the session cookie, pass on error bodies, and return
 * null for requests it leaves to the WebView. One test reaches DnsFix's static ips map and prefs
 * through reflection to check how resolve falls back, switching the megatv.doh system property to
 * an address with no answer and restoring it at the end.
 */
package com.galvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.RoboCookieManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import org.robolectric.RuntimeEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.util.ReflectionHelpers;

/** DnsFix against the stand-in: DoH by the megatv.doh setting, then requests by IP. */
@RunWith(RobolectricTestRunner.class)
public class DnsFixTest {
  private Context context;

  /**
   * DnsFix keeps static state, so init runs before every test with the same application context.
   */
  @Before
  public void setUp() throws Exception {
    StandIn.ensure();
    context = RuntimeEnvironment.getApplication();
    DnsFix.init(context);
  }

  /**
   * Reads the whole stream into memory and decodes it as UTF-8; it returns only once the stream
   * ends.
   */
  static String body(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toString("UTF-8");
  }

  @Test
  public void interceptFetchesPageThroughDohFollowingRedirectWithCookie() throws Exception {
    // The request carries no cookie; the assertion on CookieManager shows that the session cookie
    // set along the way is stored for FIXED_URL.
    WebResourceResponse r = DnsFix.intercept(StandIn.request("GET", MainActivity.FIXED_URL));
    assertEquals(200, r.getStatusCode());
    assertEquals("text/html", r.getMimeType());
    assertEquals("utf-8", r.getEncoding());
    assertTrue(body(r.getData()).contains("<title>MegaTV</title>"));
    assertTrue(CookieManager.getInstance().getCookie(MainActivity.FIXED_URL).contains("mtv_session="));
  }

  @Test
  public void urlConnectionsGoByIpWithTheRealHostAndFallBackToTheSavedAddress() throws Exception {
    String media = "https://app.example/movie/ana/1234/101.wav";
    HttpURLConnection c = (HttpURLConnection) new URL(media).openConnection();
    // The connection's URL is rewritten to the resolved address while the Host header keeps the
    // name, so the server still sees app.example.
    assertEquals("127.0.0.1", c.getURL().getHost());
    assertEquals("app.example", c.getRequestProperty("Host"));
    assertEquals(200, c.getResponseCode());
    assertEquals("audio/wav", c.getContentType());
    c.disconnect();

    // These names must match DnsFix's private static fields, or ReflectionHelpers fails.
    Map<String, String> known = ReflectionHelpers.getStaticField(DnsFix.class, "ips");
    SharedPreferences saved = ReflectionHelpers.getStaticField(DnsFix.class, "prefs");
    String doh = System.getProperty("megatv.doh");
    // With DoH giving no answer, only the cache, the saved ip:<host> entries and the one known
    // pair remain as sources.
    System.setProperty("megatv.doh", "https://127.0.0.1/no-answer");
    try {
      // Emptying the cache makes resolve fall back to the saved ip:app.example entry.
      known.clear();
      saved.edit().putString("ip:app.example", "127.0.0.1").commit();
      assertEquals("127.0.0.1", DnsFix.resolve("app.example"));
      known.clear();
      // With the cache and both saved entries gone, app.example has nothing left, while
      // catalog.example still resolves.
      saved.edit().remove("ip:app.example").remove("ip:catalog.example").commit();
      assertNull("no DoH answer and no saved address", DnsFix.resolve("app.example"));
      assertEquals("the one known pair", "203.0.113.10", DnsFix.resolve("catalog.example"));
    } finally {
      // Restores the property and empties the cache so that later tests resolve afresh.
      System.setProperty("megatv.doh", doh);
      known.clear();
    }
  }

  @Test
  public void interceptLeavesOtherRequestsToTheWebView() {
    // Each of these is left to the WebView: a POST, a literal address, localhost, a non-HTTP
    // scheme, and a host with no address from any source.
    assertNull(DnsFix.intercept(StandIn.request("POST", MainActivity.FIXED_URL)));
    assertNull(DnsFix.intercept(StandIn.request("GET", "https://127.0.0.1/app.php")));
    assertNull(DnsFix.intercept(StandIn.request("GET", "https://localhost/app.php")));
    assertNull(DnsFix.intercept(StandIn.request("GET", "data:text/plain,x")));
    assertNull("no address anywhere", DnsFix.intercept(StandIn.request("GET", "https://nowhere.example/")));
  }

  @Test
  public void interceptStopsEndlessRedirectsAsOkAndFiltersHeaders() throws Exception {
    // A cookie store that keeps nothing: app.php then redirects every time.
    ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
      @Override public void setCookie(String url, String value) {}
    });
    // intercept stops following the redirect loop and hands on the last redirect as status 200,
    // keeping its reason phrase and its empty body.
    WebResourceResponse r = DnsFix.intercept(StandIn.request("GET", MainActivity.FIXED_URL));
    assertEquals(200, r.getStatusCode());
    assertEquals("Found", r.getReasonPhrase());
    assertEquals("text/plain", r.getMimeType());
    assertEquals("", body(r.getData()));
    // The redirect and cookie headers and the length are absent from the headers handed on, while
    // Content-Type remains.
    for (String dropped : new String[] {"Location", "Set-Cookie", "Content-Length"}) {
      assertFalse(dropped, r.getResponseHeaders().containsKey(dropped));
    }
    assertTrue(r.getResponseHeaders().containsKey("Content-Type"));
  }

  @Test
  public void interceptHandsOnErrorBodies() throws Exception {
    // The 401 status, reason and body are passed on as a response, not as null.
    WebResourceResponse r = DnsFix.intercept(StandIn.request("GET", "https://app.example/movie/ana/errada/101.wav"));
    assertEquals(401, r.getStatusCode());
    assertEquals("Unauthorized", r.getReasonPhrase());
    assertEquals("unauthorized", body(r.getData()));
  }
}

package com.galvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import org.robolectric.RuntimeEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DnsFix against the stand-in: DoH by the megatv.doh setting, then requests by IP. */
@RunWith(RobolectricTestRunner.class)
public class DnsFixTest {
  private Context context;

  @Before
  public void setUp() throws Exception {
    StandIn.ensure();
    context = RuntimeEnvironment.getApplication();
    DnsFix.init(context);
  }

  static String body(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toString("UTF-8");
  }

  @Test
  public void interceptFetchesPageThroughDohFollowingRedirectWithCookie() throws Exception {
    WebResourceResponse r = DnsFix.intercept(StandIn.request("GET", MainActivity.FIXED_URL));
    assertEquals(200, r.getStatusCode());
    assertEquals("text/html", r.getMimeType());
    assertEquals("utf-8", r.getEncoding());
    assertTrue(body(r.getData()).contains("<title>MegaTV</title>"));
    assertTrue(CookieManager.getInstance().getCookie(MainActivity.FIXED_URL).contains("mtv_session="));
  }
}

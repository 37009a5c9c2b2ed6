/*
 * Starts MainActivity under Robolectric and calls its WebViewClient's onPageFinished directly, to
 * check that a finished page on another host gets no script while FIXED_URL gets the stylesheet
 * and bridge script. It then reads the trust anchors NetTrust builds for the activity and looks
 * for two root certificates by subject name.
 */
package com.galvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import java.security.cert.TrustAnchor;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/** The four shipped assets: the injected stylesheet and bridge, and the bundled roots. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
  @Test
  public void serverPagesGetCssAndBridgeAndRootsAreBundled() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = BuildTest.find(a.getWindow().getDecorView());
    ShadowWebView sw = Shadows.shadowOf(web);
    // The last script evaluated before any finish event; the finish on another host must leave it
    // unchanged.
    String before = sw.getLastEvaluatedJavascript();
    sw.getWebViewClient().onPageFinished(web, "https://other.example/app.php");
    assertEquals(before, sw.getLastEvaluatedJavascript());
    sw.getWebViewClient().onPageFinished(web, MainActivity.FIXED_URL);
    String js = sw.getLastEvaluatedJavascript();
    assertTrue(js, js.startsWith("(function(){var CSS=\"\\/* Folha compacta"));
    assertTrue(js.contains("outline: 3px solid #35d0ba"));
    assertTrue(js.contains("MegaTVNative.play(u.href"));

    Set<String> names = new HashSet<>();
    // getName() gives the subject in RFC 2253 form, so the expected names must match that exact
    // spelling and attribute order.
    for (TrustAnchor t : NetTrust.anchors(a)) names.add(t.getTrustedCert().getSubjectX500Principal().getName());
    assertTrue(names.toString(), names.contains("CN=ISRG Root X1,O=Internet Security Research Group,C=US"));
    assertTrue(names.contains("CN=ISRG Root X2,O=Internet Security Research Group,C=US"));
  }
}

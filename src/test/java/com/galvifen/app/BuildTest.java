/*
 * Builds MainActivity through Robolectric's full setup and checks that the WebView it shows has
 * loaded FIXED_URL and has both JavaScript interfaces registered. The static find helper is reused
 * by the other tests to reach that WebView.
 */
package com.galvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/** The app builds, starts, and opens FIXED_URL with both page interfaces. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {
  @Test
  public void startsAndLoadsFixedUrlWithInterfaces() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup root = (ViewGroup) a.findViewById(android.R.id.content);
    WebView web = find(root);
    assertNotNull(web);
    ShadowWebView sw = Shadows.shadowOf(web);
    assertEquals(MainActivity.FIXED_URL, sw.getLastLoadedUrl());
    assertNotNull(sw.getJavascriptInterface("MegaTVNative"));
    // Compares the concrete class, so MegaTVUpdate must be an Updater and not only present.
    assertEquals(Updater.class, sw.getJavascriptInterface("MegaTVUpdate").getClass());
  }

  /**
   * Depth-first search that returns the first WebView in child order, or null when the tree holds
   * none; a WebView is returned without looking inside it.
   */
  static WebView find(View v) {
    if (v instanceof WebView) return (WebView) v;
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        WebView w = find(g.getChildAt(i));
        if (w != null) return w;
      }
    }
    return null;
  }
}

/*
 * Starts the native player and the preview through the MegaTVNative bridge after StandIn.ensure(),
 * and checks the screen text, the WebView's visibility and the ExoPlayer reached by reflection
 * through the activity's player field. Resume points live in the "resume" SharedPreferences under
 * keys of the form type:id, and proxy builds the play-proxy.php links that the tests pass to play
 * and preview.
 */
package com.galvifen.app;

import static com.galvifen.app.JobsTest.bridge;
import static com.galvifen.app.JobsTest.screen;
import static com.galvifen.app.JobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The native player and the preview, started through MegaTVNative against the stand-in's streams. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
  private ActivityController<MainActivity> controller;
  private MainActivity a;
  private WebView web;
  private ShadowWebView sw;
  private SharedPreferences resume;

  @Before
  public void setUp() throws Exception {
    StandIn.ensure();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    a = controller.get();
    web = BuildTest.find(a.getWindow().getDecorView());
    sw = Shadows.shadowOf(web);
    resume = a.getSharedPreferences("resume", 0);
  }

  /**
   * Values are joined without URL encoding, so callers pass plain strings.
   */
  private static String proxy(String t, String user, String pass, String id, String ext) {
    return "https://app.example/play-proxy.php?t=" + t + "&u=" + user + "&p=" + pass + "&id=" + id + "&e=" + ext;
  }

  /**
   * Reads the activity's private player field and then that object's own player field; returns
   * null when no player is open.
   */
  private ExoPlayer exo() {
    Object player = ReflectionHelpers.getField(a, "player");
    return player == null ? null : ReflectionHelpers.getField(player, "player");
  }

  @Test
  public void moviePlaysToItsEndThenTellsThePageAndCloses() throws Exception {
    resume.edit().putLong("movie:101", 20_000).apply();
    bridge(web, "play", proxy("movie", "ana", "1234", "101", "wav"), "Filme de teste", false);
    assertEquals(View.INVISIBLE, web.getVisibility());
    assertTrue(screen(a), screen(a).contains("Filme de teste"));
    assertEquals("a point under 30 s starts at 0", 0, exo().getCurrentPosition());
    // Once the WAV ends, the page is told through __mtvEnded and the saved point is removed; the
    // player closes a moment later, showing the WebView and calling __mtvClosed.
    assertTrue(until(() -> "window.__mtvEnded&&window.__mtvEnded()".equals(sw.getLastEvaluatedJavascript()), 30));
    assertFalse(resume.contains("movie:101"));
    assertEquals(View.INVISIBLE, web.getVisibility());
    assertTrue(until(() -> web.getVisibility() == View.VISIBLE, 5));
    assertEquals("window.__mtvClosed&&window.__mtvClosed()", sw.getLastEvaluatedJavascript());
    assertNull(exo());
  }

  @Test
  public void resumePointIsUsedAndStoredOnPause() throws Exception {
    resume.edit().putLong("movie:102", 45_000).apply();
    bridge(web, "play", proxy("movie", "ana", "1234", "102", "wav"), "Filme longo", true);
    // Pausing at once keeps the position at the saved 45 s, which is not under the 30 s limit and
    // so is used.
    JobsTest.key(a, android.view.KeyEvent.KEYCODE_MEDIA_PAUSE);
    ExoPlayer exo = exo();
    assertEquals(45_000, exo.getCurrentPosition());
    // Clearing the prefs first proves that the value read after pause was written by onPause and
    // not left from before.
    resume.edit().clear().apply();
    assertTrue(until(() -> exo.getPlaybackState() == Player.STATE_READY, 20));
    controller.pause();
    long saved = resume.getLong("movie:102", 0);
    assertEquals(45_000, saved);
  }

  @Test
  public void screenLimitAndBlockedAccessShowTheirPanels() throws Exception {
    // caio has one screen, so his series fetched just before keeps the movie out.
    HttpURLConnection other = (HttpURLConnection) new URL("https://app.example/series/caio/4321/201.wav").openConnection();
    assertEquals(200, other.getResponseCode());
    other.disconnect();
    // The player shows the screen-limit panel from the answer for caio.
    bridge(web, "play", proxy("movie", "caio", "4321", "101", "wav"), "Filme", false);
    assertTrue(until(() -> screen(a).contains("Limite de telas atingido"), 30));
    // A new play call removes the old panel at once.
    bridge(web, "play", proxy("movie", "bia", "abcd", "101", "wav"), "Filme", false);
    assertFalse(screen(a).contains("Limite de telas atingido"));
    assertTrue(until(() -> screen(a).contains("Acesso bloqueado"), 30));
    // DPAD_CENTER clicks the focused view, which must be the retry, so the blocked panel goes
    // away.
    JobsTest.key(a, android.view.KeyEvent.KEYCODE_DPAD_CENTER);
    assertFalse("the centre key clicks the focused retry", screen(a).contains("Acesso bloqueado"));
  }

  @Test
  public void failingFirstSourceFallsToTheNext() throws Exception {
    // Live tries the incoming URL as HLS first; asked for e=ts, the stand-in answers it with a
    // segment, not a playlist, so the rebuilt /live/.../301.m3u8 must take over.
    bridge(web, "play", proxy("live", "ana", "1234", "301", "ts"), "Canal", false);
    // Reaching STATE_READY with the rebuilt .m3u8 as the current item shows the fallback took
    // place.
    ExoPlayer exo = exo();
    assertTrue(until(() -> exo.getPlaybackState() == Player.STATE_READY, 30));
    assertEquals("https://app.example/live/ana/1234/301.m3u8",
        exo.getCurrentMediaItem().localConfiguration.uri.toString());
    assertFalse(screen(a).contains("Não foi possível reproduzir"));
  }

  @Test
  public void previewIsPlacedMovedHiddenStoppedAndReportsErrors() throws Exception {
    // The preview box is expected as a new last child of the WebView's parent.
    ViewGroup root = (ViewGroup) web.getParent();
    int children = root.getChildCount();
    // Robolectric's WebView provider keeps no frame; the TV would give the page this width.
    ReflectionHelpers.setField(web, "mRight", 640);
    float pageWidth = 320f;
    // Page units scale by view width over page width, 640 / 320 = 2, so 10,20,100,50 becomes
    // margins 20,40 and size 200 by 100.
    bridge(web, "preview", proxy("movie", "ana", "1234", "101", "wav"), 10f, 20f, 100f, 50f, pageWidth);
    View box = root.getChildAt(children);
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) box.getLayoutParams();
    assertEquals("20,40,200,100", lp.leftMargin + "," + lp.topMargin + "," + lp.width + "," + lp.height);
    // The move is scaled the same way: 5,5,50,25 times 2.
    bridge(web, "previewMove", 5f, 5f, 50f, 25f, pageWidth);
    lp = (FrameLayout.LayoutParams) box.getLayoutParams();
    assertEquals("10,10,100,50", lp.leftMargin + "," + lp.topMargin + "," + lp.width + "," + lp.height);
    bridge(web, "previewShow", false);
    assertEquals(View.INVISIBLE, box.getVisibility());
    bridge(web, "previewShow", true);
    assertEquals(View.VISIBLE, box.getVisibility());
    // Stopping removes the box from its parent.
    bridge(web, "previewStop");
    assertNull(box.getParent());

    // Both sources of an m3u8 movie are HLS, and the stand-in's WAV is no playlist.
    bridge(web, "preview", proxy("movie", "ana", "1234", "101", "m3u8"), 10f, 20f, 100f, 50f, pageWidth);
    // The preview failure reaches the page through __mtvPreviewError, and the box shows a message.
    assertTrue(until(() -> String.valueOf(sw.getLastEvaluatedJavascript()).contains("__mtvPreviewError"), 30));
    assertTrue(screen(a).contains("Canal indisponível no momento"));
  }
}

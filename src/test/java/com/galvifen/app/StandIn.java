package com.galvifen.app;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/** Test helper: makes sure the stand-in server of stubs/ listens on 127.0.0.1:443. */
final class StandIn {
  private static Process server;

  static synchronized void ensure() throws Exception {
    // Any listener already on the port counts, so a second call starts nothing.
    if (listening()) return;
    server = new ProcessBuilder("python3", "stubs/server.py").directory(new File(System.getProperty("user.dir")))
        .redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    // Waits at most 100 × 100 ms, about ten seconds, and returns quietly even if the server never
    // answers.
    for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
  }

  private static boolean listening() {
    try (Socket s = new Socket()) {
      // A refused connection, or no answer within 500 ms, counts as not listening.
      s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** A main-frame request as the WebView hands it to its client. */
  static WebResourceRequest request(String method, String url) {
    Map<String, String> headers = new HashMap<>();
    headers.put("Accept-Encoding", "gzip");
    headers.put("X-Test", "1");
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return headers; }
    };
  }
}

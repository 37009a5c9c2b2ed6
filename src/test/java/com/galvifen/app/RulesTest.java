/*
 * Checks two rules: NativePlayer.sourcesFor turning a play-proxy link into an ordered list of
 * sources with MIME types, and NetTrust.hostMatches comparing a certificate's names with a host.
 * The sources helper strips the host from each URL for short comparisons, and cert loads PEM files
 * by a path relative to the working directory.
 */
package com.galvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the player's sources and the certificate check rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  private static final String HOST = "https://app.example";

  /**
   * Returns null when sourcesFor does; otherwise each source as "url-without-host MIME", where a
   * null MIME prints as "null".
   */
  private static List<String> sources(String query) {
    List<NativePlayer.Source> list = NativePlayer.sourcesFor(Uri.parse(HOST + "/play-proxy.php?" + query), HOST);
    if (list == null) return null;
    List<String> out = new ArrayList<>();
    for (NativePlayer.Source s : list) out.add(s.url.replace(HOST, "") + " " + s.mime);
    return out;
  }

  @Test
  public void sourcesFollowTheStreamType() {
    // Live lists the incoming link as HLS first, then the rebuilt .m3u8, then .ts as MPEG-TS.
    assertEquals(List.of("/play-proxy.php?t=live&u=ana&p=1234&id=301 application/x-mpegURL",
        "/live/ana/1234/301.m3u8 application/x-mpegURL", "/live/ana/1234/301.ts video/mp2t"),
        sources("t=live&u=ana&p=1234&id=301"));
    // An extension such as a.b is not reused: the rebuilt .mp4 comes first, and neither source
    // gets a MIME type.
    assertEquals(List.of("/movie/ana/1234/101.mp4 null", "/play-proxy.php?t=movie&u=ana&p=1234&id=101&e=a.b null"),
        sources("t=movie&u=ana&p=1234&id=101&e=a.b"));
    // Encoded user and password stay encoded in the path; with e=m3u8 the rebuilt URL comes first
    // and both are HLS.
    assertEquals(List.of("/series/a%20b/p%2Fq/201.m3u8 application/x-mpegURL",
        "/play-proxy.php?t=series&u=a%20b&p=p%2Fq&id=201&e=m3u8 application/x-mpegURL"),
        sources("t=series&u=a%20b&p=p%2Fq&id=201&e=m3u8"));
    // A missing t, u, p or id, an unknown type, or a non-numeric id each give null.
    for (String bad : new String[] {"u=ana&p=1234&id=1", "t=movie&p=1234&id=1", "t=movie&u=ana&id=1",
        "t=movie&u=ana&p=1234", "t=radio&u=ana&p=1234&id=1", "t=movie&u=ana&p=1234&id=1a"}) {
      assertNull(bad, sources(bad));
    }
  }

  static X509Certificate cert(String path) throws Exception {
    try (FileInputStream in = new FileInputStream(path)) {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
  }

  @Test
  public void certificateNamesMatchExactlyOrByOneWildcardLabel() throws Exception {
    X509Certificate server = cert("stubs/server.pem");
    // Names are compared without regard to case.
    assertTrue(NetTrust.hostMatches(server, "APP.example"));
    assertTrue(NetTrust.hostMatches(server, "catalog.example"));
    assertFalse("a DNS name present, the CN is not used", NetTrust.hostMatches(server, "127.0.0.1"));
    assertFalse(NetTrust.hostMatches(server, "other.example"));
    X509Certificate root = cert("stubs/ca.pem");
    assertTrue("no DNS name: the CN counts", NetTrust.hostMatches(root, "megatv stand-in ca"));
    X509Certificate wildcard = cert("src/test/resources/wildcard.pem");
    // A wildcard covers exactly one left-most label: not two, not none, not an empty one.
    assertTrue(NetTrust.hostMatches(wildcard, "a.cdn.example"));
    assertFalse(NetTrust.hostMatches(wildcard, "a.b.cdn.example"));
    assertFalse(NetTrust.hostMatches(wildcard, "cdn.example"));
    assertFalse(NetTrust.hostMatches(wildcard, ".cdn.example"));
  }
}

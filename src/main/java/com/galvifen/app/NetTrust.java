/*
 * Validates TLS server chains against the device CA store plus two root certificates read from the
 * app's assets. On API levels below 25, installDefault puts all of these into a KeyStore and makes
 * the resulting socket factory the default for HttpsURLConnection. verify opens its own TLS
 * connection to host and port and captures the raw server chain without judging it. It then
 * requires that chain's leaf to equal the caller's DER bytes and to match the host name, and
 * checks the chain with PKIX against the anchors. The bundled list and the anchor set are built
 * once, cached in volatile statics and reached only through synchronized accessors.
 */
package com.galvifen.app;

import android.content.Context;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Validação própria de cadeias TLS contra as raízes do sistema mais as raízes
 * ISRG Root X1 e X2 empacotadas nos assets do app.
 */
final class NetTrust {

    /**
     * Private constructor; the class is used only through its static members.
     */
    private NetTrust() {
    }

    /** Momento de referência: um relógio anterior a isso está errado. */
    static final long BUILD_TIME = 1795132800000L;

    /**
     * verify uses this result to decide whether to move the validation date when the leaf looks
     * not yet valid.
     */
    static boolean clockLooksWrong() {
        return System.currentTimeMillis() < BUILD_TIME;
    }

    /**
     * Both caches stay null until the first call of their accessor and are then reused for the
     * rest of the process.
     */
    private static volatile List<X509Certificate> bundled;
    private static volatile Set<TrustAnchor> anchors;

    /** Raízes empacotadas nos assets. */
    private static final String[] ROOTS = { "isrg-root-x1.pem", "isrg-root-x2.pem" };

    /** Carrega as raízes do pacote. Se faltar uma, segue só com as outras. */
    static synchronized List<X509Certificate> bundled(Context ctx) {
        // An empty list is cached as well, so a missing asset is not looked up again on later
        // calls.
        if (bundled != null) return bundled;
        List<X509Certificate> out = new ArrayList<X509Certificate>();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (String name : ROOTS) {
                InputStream in = null;
                try {
                    in = ctx.getAssets().open(name);
                    // Each asset is parsed on its own, so a parse or cast failure on one name
                    // lands in the inner catch and the loop goes on to the next.
                    out.add((X509Certificate) cf.generateCertificate(in));
                } catch (Exception ignored) {
                } finally {
                    // The stream is closed whether parsing succeeded or failed.
                    try { if (in != null) in.close(); } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {
        }
        bundled = out;
        return out;
    }

    /** Raízes de confiança: as do sistema mais as trazidas. Em cache. */
    static synchronized Set<TrustAnchor> anchors(Context ctx) {
        if (anchors != null) return anchors;
        Set<TrustAnchor> set = new HashSet<TrustAnchor>();
        try {
            // The device CA store; if it cannot be opened or read, the set keeps whatever was
            // added before the failure plus the bundled roots.
            KeyStore ks = KeyStore.getInstance("AndroidCAStore");
            ks.load(null, null);
            Enumeration<String> al = ks.aliases();
            while (al.hasMoreElements()) {
                Certificate c = ks.getCertificate(al.nextElement());
                // Entries that are not X.509 are skipped; a null second argument gives the anchor
                // no name constraints.
                if (c instanceof X509Certificate) set.add(new TrustAnchor((X509Certificate) c, null));
            }
        } catch (Exception ignored) {
        }
        for (X509Certificate c : bundled(ctx)) set.add(new TrustAnchor(c, null));
        // The set is cached even when empty, and validates then rejects every chain for the rest
        // of the process.
        anchors = set;
        return set;
    }

    /**
     * Em aparelhos com API abaixo de 25, instala como padrão do HttpsURLConnection
     * uma fábrica de sockets que confia nas raízes do sistema e nas trazidas.
     */
    static void installDefault(Context ctx) {
        // From API 25 up nothing is installed and the platform's default factory stays in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) return;
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            // One counter numbers both groups, so aliases stay unique: with three system
            // certificates the entries are s0, s1, s2, then b3 and b4 for the two bundled roots.
            int i = 0;
            try {
                KeyStore sys = KeyStore.getInstance("AndroidCAStore");
                sys.load(null, null);
                Enumeration<String> al = sys.aliases();
                while (al.hasMoreElements()) {
                    Certificate c = sys.getCertificate(al.nextElement());
                    if (c != null) ks.setCertificateEntry("s" + (i++), c);
                }
            } catch (Exception ignored) {
            }
            for (X509Certificate c : bundled(ctx)) ks.setCertificateEntry("b" + (i++), c);
            // The trust managers trust exactly the entries just stored; an exception at any step
            // leaves the previous default factory in place.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            // Applies to HttpsURLConnection instances created after this call that do not set
            // their own factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        } catch (Exception ignored) {
        }
    }

    /** DER de um android.net.http.SslCertificate (na API 29+ direto do X509Certificate). */
    static byte[] der(SslCertificate sc) {
        // Returns null for null input or when neither route yields bytes.
        if (sc == null) return null;
        try {
            // A null certificate or an encoding failure on API 29+ falls through to the Bundle
            // route below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                X509Certificate x = sc.getX509Certificate();
                if (x != null) return x.getEncoded();
            }
        } catch (Exception ignored) {
        }
        try {
            // saveState serialises the certificate into a Bundle, and the DER bytes are read back
            // from it under the key shown.
            Bundle b = SslCertificate.saveState(sc);
            return b == null ? null : b.getByteArray("x509-certificate");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Recoleta a cadeia por uma conexão TLS nova e a valida contra as raízes
     * conhecidas. Exige o leaf idêntico ao apresentado e hostname batendo.
     */
    static boolean verify(final Context ctx, String host, int port, byte[] presentedDer) {
        // A missing host or missing leaf bytes fail at once, before any network work.
        if (host == null || presentedDer == null) return false;
        // A one-element array lets the anonymous trust manager pass the chain out of the inner
        // class.
        final X509Certificate[][] got = new X509Certificate[1][];
        SSLSocket tls = null;
        Socket sock = null;
        try {
            X509TrustManager cap = new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] c, String a) {}
                // Records the chain and throws nothing, so the handshake goes on and all judgment
                // happens after the connection is closed.
                @Override public void checkServerTrusted(X509Certificate[] c, String a) { got[0] = c; }
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            };
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{ cap }, null);
            // Aqui só se recolhe a cadeia crua; a validação é feita depois, abaixo.
            sock = new Socket();
            // Connect timeout of 12 seconds, then the same limit on reads during the handshake.
            sock.connect(new InetSocketAddress(host, port), 12000);
            sock.setSoTimeout(12000);
            // autoClose is true, so closing tls also closes sock, which is why the finally closes
            // only one of them.
            tls = (SSLSocket) ssl.getSocketFactory().createSocket(sock, host, port, true);
            // The server name must be set before startHandshake for the server to pick the
            // certificate for this host.
            sni(tls, host);
            tls.startHandshake();
        } catch (Exception e) {
            // Uma falha depois de a cadeia ter sido recolhida não impede a validação.
            if (got[0] == null) return false;
        } finally {
            try { if (tls != null) tls.close(); else if (sock != null) sock.close(); } catch (Exception ignored) {}
        }
        X509Certificate[] chain = got[0];
        if (chain == null || chain.length == 0) return false;
        try {
            // The freshly fetched leaf must be byte-identical to presentedDer, which ties the new
            // chain to the certificate seen earlier.
            if (!Arrays.equals(chain[0].getEncoded(), presentedDer)) return false;
            if (!hostMatches(chain[0], host)) return false;
            Date when = new Date();
            // The date moves only when the clock is both before the leaf's notBefore and before
            // BUILD_TIME; it then becomes notBefore plus 60000 ms, one minute into the leaf's
            // validity, and otherwise the current time is used.
            if (when.before(chain[0].getNotBefore()) && clockLooksWrong()) {
                when = new Date(chain[0].getNotBefore().getTime() + 60000L);
            }
            return validates(ctx, chain, when);
        } catch (Exception e) {
            return false;
        }
    }

    /** Encurta a cadeia até algum prefixo fechar contra as raízes conhecidas. */
    private static boolean validates(Context ctx, X509Certificate[] chain, Date when) {
        // With no anchors at all, nothing can validate.
        Set<TrustAnchor> roots = anchors(ctx);
        if (roots.isEmpty()) return false;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            // Tries the whole chain first, then drops certificates from the end one at a time and
            // returns true at the first prefix PKIX accepts; a chain of three is tried as [0..2],
            // then [0..1], then [0] alone.
            for (int k = chain.length; k >= 1; k--) {
                try {
                    List<Certificate> path = new ArrayList<Certificate>(Arrays.asList(chain).subList(0, k));
                    PKIXParameters params = new PKIXParameters(roots);
                    // Revocation is not checked; signatures, validity at the given date and path
                    // constraints are.
                    params.setRevocationEnabled(false);
                    params.setDate(when);
                    validator.validate(cf.generateCertPath(path), params);
                    return true;
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Sets the SNI host name, through SSLParameters on API 24 and up; if that is unavailable or
     * throws, a reflective setHostname call on the socket's own class is tried, and failures there
     * are ignored.
     */
    private static void sni(SSLSocket s, String host) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                SSLParameters p = s.getSSLParameters();
                List<SNIServerName> names = new ArrayList<SNIServerName>();
                names.add(new SNIHostName(host));
                p.setServerNames(names);
                s.setSSLParameters(p);
                return;
            } catch (Exception ignored) {
            }
        }
        try {
            s.getClass().getMethod("setHostname", String.class).invoke(s, host);
        } catch (Exception ignored) {
        }
    }

    /**
     * DNS entries in the subject alternative names (type 2) take precedence: if any exists and
     * none matches, the result is false without looking at the CN, and the CN is used only when no
     * DNS entry is present.
     */
    static boolean hostMatches(X509Certificate cert, String host) {
        String h = host.toLowerCase(Locale.US);
        boolean hasDns = false;
        try {
            Collection<List<?>> sans = cert.getSubjectAlternativeNames();
            if (sans != null) {
                for (List<?> san : sans) {
                    if (san.size() >= 2 && san.get(0) instanceof Integer
                            && ((Integer) san.get(0)).intValue() == 2) {
                        hasDns = true;
                        if (match(String.valueOf(san.get(1)).toLowerCase(Locale.US), h)) return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        if (hasDns) return false;
        // Splits the subject name on commas and takes each CN= part, matching the attribute name
        // without regard to case.
        for (String part : cert.getSubjectX500Principal().getName().split(",")) {
            part = part.trim();
            if (part.toUpperCase(Locale.US).startsWith("CN=") && match(part.substring(3).toLowerCase(Locale.US), h)) return true;
        }
        return false;
    }

    /**
     * Matches exactly or through a single leading wildcard label: "*.example.com" gives tail
     * ".example.com", so "a.example.com" matches, but "a.b.example.com" (".b.example.com") and
     * "example.com" (".com") do not.
     */
    private static boolean match(String pat, String host) {
        if (pat.equals(host)) return true;
        if (pat.startsWith("*.")) {
            String tail = pat.substring(1);
            int dot = host.indexOf('.');
            // dot > 0 rejects a host that starts with a dot or has no dot at all.
            return dot > 0 && host.substring(dot).equals(tail);
        }
        return false;
    }
}

/*
 * Opens HTTP and HTTPS connections that still work when the system resolver cannot find a host:
 * the host is looked up by DNS-over-HTTPS, the request goes to the returned IP, and the Host
 * header, SNI and certificate check keep the real name. The open method is shared by two entry
 * points, the process-wide stream handler installed by init and the WebView interceptor. Lookups
 * go through a short-lived cache of system-resolver results, a per-process host-to-IP map and a
 * persisted preferences store. init must run first, because it sets the preferences and the base
 * URLs that every connection depends on.
 */
package com.galvifen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Fix de DNS por IP: quando o sistema não resolve um host, ele é resolvido
 * por DNS-over-HTTPS e a conexão sai pelo IP, mantendo Host/SNI do host real.
 *
 * Duas vias:
 *  - init(): instala URLStreamHandlerFactory (http/https) -> URLs abertas pelo
 *    app passam a sair com IP + Host/SNI quando o DNS do sistema falha.
 *  - intercept(WebResourceRequest): refaz os GETs do WebView por IP e
 *    repassa cada resposta pro WebView.
 */
public final class DnsFix {
    /**
     * Last-resort pairing used by resolve only when every DoH server and the saved preferences
     * give no address for this one host.
     */
    private static final String KNOWN_HOST = "catalog.example";
    private static final String KNOWN_IP = "203.0.113.10";
    private static final Pattern ipPattern = Pattern.compile("\"data\"\\s*:\\s*\"(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\"");
    /**
     * Value is {1 or 0 for resolved, expiry time in epoch millis}, keyed by the exact host string.
     */
    private static final Map<String, long[]> systemResolveCache = new ConcurrentHashMap<String, long[]>();

    private DnsFix() {}

    /**
     * Host-to-IP answers filled by resolve and consulted first; entries never expire while the
     * process lives.
     */
    private static final Map<String, String> ips = new ConcurrentHashMap<String, String>();
    /**
     * Volatile because resolve may read it from any thread without holding the init lock.
     */
    private static volatile SharedPreferences prefs;
    /**
     * Guarded by the synchronized init, so the factory is installed at most once.
     */
    private static boolean installed;
    /**
     * Both base URLs are created before the factory is installed, so they carry the platform's
     * default handlers. A URL built with one of them as context and the same protocol reuses that
     * handler, which keeps internal connections from re-entering Handler and open.
     */
    private static URL baseHttp;
    private static URL baseHttps;

    public static synchronized void init(Context context) {
        try {
            // Runs before the installed check, so a later call can still supply preferences if an
            // earlier attempt failed.
            if (prefs == null) prefs = context.getApplicationContext().getSharedPreferences("dnsfix", Context.MODE_PRIVATE);
        } catch (Throwable t) {
        }
        if (installed) return;
        // Set before installing, so if setting the factory throws, the installation is not
        // attempted again.
        installed = true;
        try {
            baseHttp = new URL("http://localhost/");
            baseHttps = new URL("https://localhost/");
            // The JVM accepts this factory only once; a second call throws an Error, which the
            // catch below absorbs.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)) {
                        return new Handler();
                    }
                    // Null leaves every other protocol to the default handlers.
                    return null;
                }
            });
        } catch (Throwable t) {
        }
    }

    private static boolean isIp(String host) {
        // True for IPv4 literals, anything containing a colon such as IPv6, localhost, null and
        // empty hosts; callers send all of these down the normal path without a DoH lookup.
        return host == null || host.isEmpty() || host.indexOf(':') >= 0 || host.matches("[0-9.]+") || "localhost".equalsIgnoreCase(host);
    }

    /**
     * Verifica se o DNS do sistema resolve o host. Quando positivo, a requisição
     * segue o caminho normal (sem sair por IP+Host+SNI).
     * Cache de 5min para sucesso e 1min para falha.
     */
    static boolean systemResolves(String host) {
        long now = System.currentTimeMillis();
        long[] hit = systemResolveCache.get(host);
        // A cached answer is reused until its expiry; after that the resolver is asked again.
        if (hit != null && now < hit[1]) return hit[0] == 1L;
        boolean ok;
        try {
            // Any exception, not only UnknownHostException, counts as a failure to resolve.
            InetAddress.getByName(host);
            ok = true;
        } catch (Throwable t) {
            ok = false;
        }
        // A success at now=1000 is cached as {1, 301000}; a failure at the same time is cached as
        // {0, 61000}.
        systemResolveCache.put(host, new long[]{ok ? 1L : 0L, now + (ok ? 300000 : 60000)});
        return ok;
    }

    static String resolve(String host) {
        String ip = ips.get(host);
        if (ip != null) return ip;
        // DoH HTTPS por IP (Cloudflare e Google). Se todos falham, usa o IP salvo em disco.
        String[] doh = {
                "https://1.1.1.1/dns-query?name=" + host + "&type=A",
                "https://8.8.8.8/resolve?name=" + host + "&type=A",
                "https://1.0.0.1/dns-query?name=" + host + "&type=A",
                "https://8.8.4.4/resolve?name=" + host + "&type=A",
        };
        // The system property megatv.doh (DoH URLs separated by commas) replaces these four.
        String setting = System.getProperty("megatv.doh");
        if (setting != null) doh = setting.replace(",", "?name=" + host + "&type=A,").concat("?name=" + host + "&type=A").split(",");
        // Servers are tried in order, and the first one that returns an address ends the loop.
        for (String url : doh) {
            ip = query(url);
            if (ip != null) break;
        }
        SharedPreferences prefs = DnsFix.prefs;
        // The address saved by an earlier run lets the app reach the host while every DoH server
        // is unreachable.
        if (ip == null && prefs != null) ip = prefs.getString("ip:" + host, null);
        if (ip == null && KNOWN_HOST.equalsIgnoreCase(host)) ip = KNOWN_IP;
        if (ip != null) {
            ips.put(host, ip);
            // Whatever the source, the address is cached in memory and written back, which
            // refreshes the saved value after a DoH success.
            if (prefs != null) try { prefs.edit().putString("ip:" + host, ip).apply(); } catch (Throwable ignored) {}
        }
        return ip;
    }

    private static String query(String dohUrl) {
        HttpURLConnection conn = null;
        try {
            // Uses the baseHttps context so the lookup itself goes through the default handler,
            // not through open; the IP-literal host also skips any system lookup.
            conn = (HttpURLConnection) new URL(baseHttps, dohUrl).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Accept", "application/dns-json");
            // A non-200 status yields null, which sends resolve on to the next server.
            if (conn.getResponseCode() != 200) return null;
            String body = read(conn.getInputStream());
            Matcher m = ipPattern.matcher(body);
            // Null when the answer contains no matching record.
            return m.find() ? m.group(1) : null;
        } catch (Throwable t) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Abre a URL; se o sistema não resolve o host, resolve por DNS-over-HTTPS e
     * troca o host pelo IP — o header Host e o SNI (via factory SSL) mantêm o host real.
     * Usado pelo handler http/https e pelo intercept do WebView.
     */
    static URLConnection open(URL url) throws IOException {
        // The scheme selects which base URL supplies the default handler for the outgoing
        // connection.
        String scheme = url.getProtocol().toLowerCase(Locale.US);
        URL base = "https".equals(scheme) ? baseHttps : baseHttp;
        String host = url.getHost();
        if (isIp(host) || systemResolves(host)) {
            // Sistema resolve: conexão normal.
            return new URL(base, url.toExternalForm()).openConnection();
        }
        String ip = resolve(host);
        // With no address from any source, the original URL is opened normally and fails the way
        // it would without this class.
        if (ip == null) return new URL(base, url.toExternalForm()).openConnection();
        int port = url.getPort();
        String path = url.getFile();
        URL target = new URL(base, scheme + "://" + ip + (port != -1 ? ":" + port : "") + path);
        URLConnection conn = target.openConnection();
        // The port is appended to the Host value only when the URL names one explicitly.
        conn.setRequestProperty("Host", port != -1 ? host + ":" + port : host);
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) conn;
            // Sni swaps the IP for the real host when the TLS socket is layered, so the server
            // sees the original name in SNI.
            https.setSSLSocketFactory(new Sni(HttpsURLConnection.getDefaultSSLSocketFactory(), host));
            https.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String h, SSLSession s) {
                    // Ignores the IP that the connection passes in as h and checks the certificate
                    // in the session against the real host.
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, s);
                }
            });
        }
        return conn;
    }

    /**
     * Refaz o GET do WebView por IP + Host quando o sistema não resolve o host,
     * seguindo redirects manualmente e sincronizando os cookies com o CookieManager.
     * Em qualquer falha devolve null e o WebView segue o caminho padrão.
     */
    public static WebResourceResponse intercept(WebResourceRequest req) {
        try {
            // Returning null at any point lets the WebView load the request itself.
            if (req == null || req.getUrl() == null) return null;
            String scheme = req.getUrl().getScheme();
            String host = req.getUrl().getHost();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return null;
            if (!"GET".equalsIgnoreCase(req.getMethod())) return null;
            if (isIp(host) || systemResolves(host)) return null; // sistema resolve, WebView faz request normal
            // Resolving once here also fills the ips cache that each open call in the loop reads.
            if (resolve(host) == null) return null; // host sem IP conhecido
            String currentUrl = req.getUrl().toString();
            Map<String, String> headers = req.getRequestHeaders();
            HttpURLConnection c = null;
            // Up to six connections are made, which allows five redirects to be followed; the
            // final response is used whatever its status.
            for (int redirectCount = 0; redirectCount < 6; redirectCount++) {
                c = (HttpURLConnection) open(new URL(currentUrl));
                c.setInstanceFollowRedirects(false); // Controla redirects para grudar os cookies
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                if (headers != null) {
                    for (Map.Entry<String, String> e : headers.entrySet()) {
                        String key = e.getKey();
                        // Host is set by open and Cookie is rebuilt from CookieManager below.
                        // Accept-Encoding is not forwarded, so the connection manages compression
                        // itself.
                        if (key == null || key.equalsIgnoreCase("Host") || key.equalsIgnoreCase("Accept-Encoding") || key.equalsIgnoreCase("Cookie")) continue;
                        c.setRequestProperty(key, e.getValue());
                    }
                }
                // Injeta os cookies do WebView na requisição manual
                CookieManager cm = CookieManager.getInstance();
                // Cookies are read for the current hop's URL, so a redirect to another host gets
                // that host's cookies.
                String cookies = cm.getCookie(currentUrl);
                if (cookies != null && !cookies.isEmpty()) {
                    c.setRequestProperty("Cookie", cookies);
                }
                int currentCode = c.getResponseCode();
                // Salva os cookies de volta no WebView
                List<String> cookieHdrs = c.getHeaderFields().get("Set-Cookie");
                // The header map's keys keep the server's spelling, so the lowercase form is tried
                // when the canonical form is absent.
                if (cookieHdrs == null) cookieHdrs = c.getHeaderFields().get("set-cookie");
                if (cookieHdrs != null) {
                    for (String hdr : cookieHdrs) {
                        // Cookies are stored against the URL that set them, before any redirect
                        // moves currentUrl on.
                        cm.setCookie(currentUrl, hdr);
                    }
                }
                if (currentCode >= 300 && currentCode < 400) {
                    // A 3xx without a Location header falls through to break and is returned as
                    // the final response.
                    String loc = c.getHeaderField("Location");
                    if (loc != null) {
                        currentUrl = new URL(new URL(currentUrl), loc).toString();
                        c.disconnect();
                        continue;
                    }
                }
                break;
            }
            // A status still in the 3xx range here means the redirect limit ran out or Location
            // was missing.
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                // Redirect persistente vira 200 para o WebView.
                code = 200;
            }
            String message = c.getResponseMessage();
            if (message == null || message.trim().isEmpty()) {
                message = code < 400 ? "OK" : "Error";
            }
            String contentType = c.getContentType();
            String mime = "application/octet-stream";
            String encoding = null;
            if (contentType != null) {
                // "text/html; charset=\"utf-8\"" gives mime text/html and encoding utf-8; without
                // a charset parameter, encoding stays null.
                String[] parts = contentType.split(";");
                mime = parts[0].trim();
                for (String p : parts) {
                    p = p.trim();
                    if (p.toLowerCase(Locale.US).startsWith("charset=")) encoding = p.substring(8).replace("\"", "").trim();
                }
            }
            Map<String, String> outHeaders = new HashMap<String, String>();
            Map<String, List<String>> rawHeaders = c.getHeaderFields();
            for (Map.Entry<String, List<String>> e : rawHeaders.entrySet()) {
                String key = e.getKey();
                if (key == null || e.getValue() == null || e.getValue().isEmpty()) continue;
                String lk = key.toLowerCase(Locale.US);
                // Length and encoding headers describe the wire form, which the stream handed over
                // need not match. Cookies were already stored above, and Location is dropped
                // because redirects were followed here.
                if (lk.equals("content-encoding") || lk.equals("content-length") || lk.equals("transfer-encoding") || lk.equals("set-cookie") || lk.equals("location")) continue;
                if (lk.startsWith("x-android")) continue;
                // Only the first value of each header is passed on.
                outHeaders.put(key, e.getValue().get(0));
            }
            // Em 4xx/5xx o body vem por getErrorStream() (getInputStream lança IOException).
            InputStream data;
            try {
                // If getInputStream throws despite a status below 400, the error stream is tried
                // as a fallback.
                data = code >= 400 ? c.getErrorStream() : c.getInputStream();
            } catch (Throwable t) {
                data = c.getErrorStream();
            }
            // The WebView always gets a stream, even when the response has no body.
            if (data == null) data = new ByteArrayInputStream(new byte[0]);
            return new WebResourceResponse(mime, encoding, code, message, outHeaders, data);
        } catch (Throwable t) {
            return null; // falha silenciosa -> caminho padrão
        }
    }

    /** Handler http/https: toda conexão passa por DnsFix.open. */
    static final class Handler extends URLStreamHandler {
        /**
         * Both overloads route through open, so any proxy argument is not applied.
         */
        @Override protected URLConnection openConnection(URL url) throws IOException { return DnsFix.open(url); }
        @Override protected URLConnection openConnection(URL url, Proxy proxy) throws IOException { return DnsFix.open(url); }
        /**
         * Minus one means URLs handled here report no default port.
         */
        @Override protected int getDefaultPort() { return -1; }
    }

    /** Faz o handshake TLS completo com o hostname real; assim SNI/certificado já ficam corretos. */
    static final class Sni extends SSLSocketFactory {
        /**
         * Every real socket operation is forwarded to this factory.
         */
        private final SSLSocketFactory delegate;
        private final String host;

        Sni(SSLSocketFactory delegate, String host) {
            this.delegate = delegate;
            this.host = host;
        }

        private Socket performHandshake(Socket socket) throws IOException {
            // The handshake runs at once, so a certificate or SNI failure surfaces here as an
            // IOException instead of on first read.
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).startHandshake();
            }
            return socket;
        }

        @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
        /**
         * Only this overload, used when TLS is layered over an already connected socket, replaces
         * the host it is given with the real one. The other overloads pass their arguments through
         * unchanged.
         */
        @Override public Socket createSocket(Socket s, String unusedHost, int port, boolean autoClose) throws IOException { return performHandshake(delegate.createSocket(s, host, port, autoClose)); }
        @Override public Socket createSocket(String h, int p) throws IOException { return delegate.createSocket(h, p); }
        @Override public Socket createSocket(String h, int p, InetAddress la, int lp) throws IOException { return delegate.createSocket(h, p, la, lp); }
        @Override public Socket createSocket(InetAddress h, int p) throws IOException { return delegate.createSocket(h, p); }
        @Override public Socket createSocket(InetAddress a, int p, InetAddress la, int lp) throws IOException { return delegate.createSocket(a, p, la, lp); }
    }
}

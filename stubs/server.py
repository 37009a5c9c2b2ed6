#!/usr/bin/env python3
"""Stand-in for MegaTV's server (https://app.example, catalog.example) and for the DNS-over-HTTPS
servers that DnsFix asks. Python 3 standard library only. Listens on 127.0.0.1:443 (HTTPS, with
stubs/server.pem signed by the stand-in CA stubs/ca.pem) and serves:

  /dns-query, /resolve ?name=&type=A  DoH JSON: 127.0.0.1 for the app's names, no answer otherwise
  /app.php                            the web app's page; a first visit gets a cookie and a redirect
  /play-proxy.php?t=&u=&p=&id=&e=     a stream of t = live, movie or series
  /<t>/<u>/<p>/<id>.<ext>             the same stream as NativePlayer.sourcesFor rebuilds it

Streams check the user list below: 401 wrong password, 403 blocked, 404 unknown id, 429 over the
user's screens (other streams of the user fetched in the last SCREEN_WINDOW seconds). Movies and
series are a few seconds of PCM WAV; live is an HLS playlist of MPEG-TS segments of silent MPEG
audio. Usage: python3 stubs/server.py [port]
"""
import html
import json
import math
import os
import secrets
import ssl
import struct
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

NAMES = {"app.example", "catalog.example"}
USERS = {  # user: password, blocked, screens
    "ana": ("1234", False, 3),
    "bia": ("abcd", True, 1),
    "caio": ("4321", False, 1),
}
CATALOG = {  # (type, id): title, seconds
    ("movie", "101"): ("Filme de teste", 3),
    ("movie", "102"): ("Filme longo", 200),
    ("series", "201"): ("Série de teste - Episódio 1", 3),
    ("live", "301"): ("Canal de teste", 0),
}
SCREEN_WINDOW = 30
SEGMENT_S = 2
seen = {}  # user -> {(type, id): last fetch time}
lock = threading.Lock()


def wav(seconds, freq, rate=8000):
    """Mono 16-bit PCM tone; one second repeated."""
    data = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * freq * i / rate))) for i in range(rate)) * seconds
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16)
            + b"data" + struct.pack("<I", len(data)) + data)


def crc32_mpeg(data):
    crc = 0xFFFFFFFF
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7) if crc & 0x80000000 else crc << 1
            crc &= 0xFFFFFFFF
    return crc


def ts_packets(pid, payload, counter, pusi=True):
    """Splits payload into 188-byte transport packets, padding the last with adaptation stuffing."""
    out = b""
    first = True
    while payload:
        chunk = payload[:184]
        payload = payload[184:]
        head = struct.pack(">BHB", 0x47, (0x4000 if first and pusi else 0) | pid, 0x10 | counter[0])
        if len(chunk) < 184:
            pad = 184 - len(chunk)
            head = head[:3] + bytes([0x30 | counter[0]])
            head += bytes([pad - 1]) + (b"\x00" + b"\xff" * (pad - 2) if pad > 1 else b"")
        counter[0] = (counter[0] + 1) & 15
        out += head + chunk
        first = False
    return out


def section(table_id, body):
    sec = bytes([table_id]) + struct.pack(">H", 0xB000 | (len(body) + 4)) + body
    return b"\x00" + sec + struct.pack(">I", crc32_mpeg(sec))


def ts_segment(seq):
    """SEGMENT_S seconds of silent MPEG-1 Layer II audio (48 kHz, 128 kbit/s) in MPEG-TS."""
    pat = section(0x00, struct.pack(">HBBBHH", 1, 0xC1, 0, 0, 1, 0xE000 | 0x1000))
    pmt = section(0x02, struct.pack(">HBBBHH", 1, 0xC1, 0, 0, 0xE000 | 0x100, 0xF000)
                  + struct.pack(">BHH", 0x03, 0xE000 | 0x100, 0xF000))
    frame = b"\xff\xfd\x84\xc0" + bytes(380)  # 1152 samples, no bits allocated: silence
    frames = 48000 * SEGMENT_S // 1152
    pts = (seq * SEGMENT_S * 90000 + 90000) & ((1 << 33) - 1)
    p = bytes([0x21 | ((pts >> 29) & 0x0E), (pts >> 22) & 0xFF, 0x01 | ((pts >> 14) & 0xFE),
               (pts >> 7) & 0xFF, 0x01 | ((pts << 1) & 0xFE)])
    es = frame * frames
    pes = b"\x00\x00\x01\xc0" + struct.pack(">H", len(es) + 8) + b"\x80\x80\x05" + p + es
    return (ts_packets(0, pat, [0]) + ts_packets(0x1000, pmt, [0])
            + ts_packets(0x100, pes, [seq & 15]))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body=b"", ctype="text/plain; charset=utf-8", headers=()):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path
        if path in ("/dns-query", "/resolve"):
            return self.doh(q.get("name", "").rstrip(".").lower())
        if path == "/app.php":
            return self.app()
        if path.endswith("/play-proxy.php"):
            return self.stream(q.get("t"), q.get("u"), q.get("p"), q.get("id"), q.get("e") or "")
        parts = path.split("/")
        if len(parts) == 5 and "." in parts[4]:
            sid, ext = parts[4].rsplit(".", 1)
            return self.stream(parts[1], unquote(parts[2]), unquote(parts[3]), sid, ext, q.get("seq"))
        self.send(404, "not found")

    def doh(self, name):
        answer = [{"name": name, "type": 1, "TTL": 300, "data": "127.0.0.1"}] if name in NAMES else []
        body = {"Status": 0 if answer else 3, "Question": [{"name": name, "type": 1}]}
        if answer:
            body["Answer"] = answer
        self.send(200, json.dumps(body), "application/dns-json")

    def app(self):
        if "mtv_session=" not in (self.headers.get("Cookie") or ""):
            return self.send(302, "", headers=[("Set-Cookie", "mtv_session=%s; Path=/; Secure" % secrets.token_hex(8)),
                                               ("Location", "/app.php")])
        links = "".join('<li><a href="/play-proxy.php?t=%s&amp;u=ana&amp;p=1234&amp;id=%s&amp;e=%s">%s</a></li>'
                        % (t, i, "m3u8" if t == "live" else "wav", html.escape(title))
                        for (t, i), (title, _) in CATALOG.items())
        self.send(200, "<!doctype html><html><head><title>MegaTV</title></head><body><h1>MegaTV</h1>"
                  "<ul>%s</ul><video id=\"wp-video\"></video></body></html>" % links, "text/html; charset=utf-8")

    def stream(self, t, user, password, sid, ext, seq=None):
        if user not in USERS or USERS[user][0] != password:
            return self.send(401, "unauthorized")
        if USERS[user][1]:
            return self.send(403, "blocked")
        item = CATALOG.get((t, sid))
        if item is None:
            return self.send(404, "unknown stream")
        now = time.time()
        with lock:
            mine = seen.setdefault(user, {})
            others = [k for k, at in mine.items() if k != (t, sid) and now - at < SCREEN_WINDOW]
            if len(others) >= USERS[user][2]:
                return self.send(429, "screen limit")
            mine[(t, sid)] = now
        if t != "live":
            return self.send(200, wav(item[1], 220 + 110 * int(sid) % 880), "audio/wav")
        if ext == "ts":
            n = int(seq) if seq and seq.isdigit() else int(now // SEGMENT_S)
            return self.send(200, ts_segment(n), "video/mp2t")
        first = int(now // SEGMENT_S) - 2
        lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % SEGMENT_S,
                 "#EXT-X-MEDIA-SEQUENCE:%d" % first]
        for n in range(first, first + 3):
            lines += ["#EXTINF:%d.0," % SEGMENT_S, "/live/%s/%s/%s.ts?seq=%d" % (quote(user), quote(password), sid, n)]
        self.send(200, "\n".join(lines) + "\n", "application/vnd.apple.mpegurl")

    def log_message(self, fmt, *args):
        sys.stderr.write("stand-in: %s %s\n" % (self.headers.get("Host", "-") if self.headers else "-", fmt % args))


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 443
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(os.path.dirname(os.path.abspath(__file__)), "server.pem"))
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    print("stand-in server on https://127.0.0.1:%d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

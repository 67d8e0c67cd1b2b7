#!/usr/bin/env python3
# Stand-in for Netease Cloud Music's public web API (https://music.163.com) used by the app's tests/runs here.
import argparse
import json
import os
import ssl
import sys
from http.server import ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.realpath(__file__))
sys.dont_write_bytecode = True  # keep stubs/common free of __pycache__
sys.path.insert(0, os.path.join(os.path.dirname(HERE), "common"))
import standin  # noqa: E402
from standin import keyword_match, silent_mp3, solid_png  # noqa: E402

with open(os.path.join(HERE, "catalog.json"), encoding="utf-8") as f:
    SONGS = {str(s["id"]): s for s in json.load(f)["songs"]}
ORIGIN = "https://music.163.com"  # set in main() from --port


def song_json(s):
    return {"id": s["id"], "name": s["name"],
            "artists": [{"name": a} for a in s["artists"]],
            "album": {"name": s["album"], "picUrl": "%s/cover/%s.png" % (ORIGIN, s["id"])},
            "duration": s["duration_ms"]}


def to_int(v, default):
    try:
        return int(v)
    except (TypeError, ValueError):
        return default


class Handler(standin.Handler):
    server_version = "netease-standin/1.0"
    name = "netease-standin"

    def send_json(self, obj):
        self.send(200, json.dumps(obj, ensure_ascii=False, separators=(",", ":")), "application/json;charset=UTF-8")

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urlsplit(self.path)
        q = parse_qs(url.query, keep_blank_values=True)
        arg = lambda k: q.get(k, [""])[0]
        path = url.path

        if path == "/api/search/get":
            limit, offset = max(0, to_int(arg("limit"), 30)), max(0, to_int(arg("offset"), 0))
            hits = [s for s in SONGS.values()
                    if keyword_match(arg("s"), s["name"], "/".join(s["artists"]), s["album"])]
            if not hits:
                return self.send_json({"result": {"songCount": 0}, "code": 200})
            page = hits[offset:offset + limit]
            return self.send_json({"result": {"songs": [song_json(s) for s in page], "songCount": len(hits)},
                                   "code": 200})

        if path == "/song/media/outer/url":
            sid = arg("id")
            sid = sid[:-4] if sid.endswith(".mp3") else sid
            song = SONGS.get(sid)
            target = "/audio/%s.mp3" % sid if song and song["rights"] else "/404"
            return self.send(302, "", "text/html;charset=UTF-8", {"Location": ORIGIN + target})

        if path == "/api/song/lyric":
            song = SONGS.get(arg("id"))
            if not song:
                return self.send_json({"code": 200})
            return self.send_json({"lrc": {"version": 1, "lyric": song["lyric"]}, "code": 200})

        if path.startswith("/audio/") and path.endswith(".mp3"):
            song = SONGS.get(path[len("/audio/"):-len(".mp3")])
            if song and song["rights"]:
                return self.send(200, silent_mp3(song["duration_ms"] / 1000.0), "audio/mpeg")

        if path.startswith("/cover/") and path.endswith(".png"):
            return self.send(200, solid_png(path), "image/png")

        self.send(404, "<html><body><h1>404 Not Found</h1></body></html>\n", "text/html;charset=UTF-8")


class TLSServer(ThreadingHTTPServer):
    daemon_threads = True
    context = None

    def finish_request(self, request, client_address):
        # The TLS handshake runs here, in the per-connection thread, not in the accept loop.
        conn = self.context.wrap_socket(request, server_side=True)
        try:
            self.RequestHandlerClass(conn, client_address, self)
        finally:
            conn.close()

    def handle_error(self, request, client_address):
        sys.stderr.write("netease-standin: %s: %r\n" % (client_address[0], sys.exc_info()[1]))


def main():
    global ORIGIN
    ap = argparse.ArgumentParser(prog="netease.py")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--cert", required=True, help="PEM certificate for music.163.com")
    ap.add_argument("--key", required=True, help="PEM private key")
    args = ap.parse_args()
    if args.port != 443:
        ORIGIN = "https://music.163.com:%d" % args.port
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(args.cert, args.key)
    TLSServer.context = ctx
    httpd = TLSServer(("127.0.0.1", args.port), Handler)
    sys.stderr.write("netease-standin: listening on https://127.0.0.1:%d\n" % args.port)
    sys.stderr.flush()
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()

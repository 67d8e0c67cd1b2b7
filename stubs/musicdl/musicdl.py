#!/usr/bin/env python3
# Stand-in for the "music-dl" web server (music-dl web -p PORT --no-browser) used by the app's tests/runs here.
import argparse
import html
import json
import os
import sys
from http.server import ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

HERE = os.path.dirname(os.path.realpath(__file__))  # also right when run as a symlink (libmusicdl.so)
sys.dont_write_bytecode = True  # keep stubs/common free of __pycache__
sys.path.insert(0, os.path.join(os.path.dirname(HERE), "common"))
import standin  # noqa: E402
from standin import keyword_match, silent_mp3, solid_png  # noqa: E402

with open(os.path.join(HERE, "catalog.json"), encoding="utf-8") as f:
    CATALOG = json.load(f)
SONGS = {(s["source"], s["id"]): s for s in CATALOG["songs"]}


def esc(v):
    # html.escape, but single quotes stay literal (attributes are double-quoted): navigateTo('...').
    return html.escape(str(v), quote=False).replace('"', "&quot;")


def page(title, body):
    return ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>%s - music-dl</title></head>\n"
            "<body>\n%s\n</body></html>\n" % (esc(title), body))


def song_cards(title, songs):
    cards = "".join(
        '<li class="song-card" data-id="%s" data-source="%s" data-name="%s" data-artist="%s" '
        'data-album="%s" data-duration="%s" data-cover="%s">'
        '<span class="song-name">%s</span> <span class="song-artist">%s</span></li>\n'
        % tuple(esc(x) for x in (s["id"], s["source"], s["title"], s["artist"], s["album"],
                                 float(s["duration"]), s["cover"], s["title"], s["artist"]))
        for s in songs)
    return page(title, '<ul class="song-list">\n%s</ul>' % cards)


def resolve(refs):
    return [SONGS[tuple(r.split(":", 1))] for r in refs if tuple(r.split(":", 1)) in SONGS]


def wanted_sources(q):
    raw = ",".join(q.get("sources", []))
    return {s.strip().lower() for s in raw.split(",") if s.strip()}


class Handler(standin.Handler):
    server_version = "music-dl-standin/1.0"
    name = "musicdl-standin"

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urlsplit(self.path)
        q = parse_qs(url.query, keep_blank_values=True)
        arg = lambda k: q.get(k, [""])[0]
        path = url.path
        html_type = "text/html; charset=utf-8"

        if path == "/music/search":
            srcs = wanted_sources(q)
            hits = [s for s in CATALOG["songs"]
                    if (not srcs or s["source"] in srcs)
                    and keyword_match(arg("q"), s["title"], s["artist"], s["album"])]
            return self.send(200, song_cards("搜索：" + arg("q"), hits), html_type)

        if path == "/music/recommend":
            cards = []
            for p in CATALOG["playlists"]:
                link = "/music/playlist?id=%s&source=%s&name=%s" % (
                    quote(p["id"], safe=""), quote(p["source"], safe=""), quote(p["name"], safe=""))
                cards.append(
                    '<div class="playlist-card" onclick="%s">\n  <img src="%s" alt="">\n'
                    '  <div class="playlist-title">%s</div>\n  <div class="playlist-author">%s</div>\n'
                    '  <div class="playlist-count">%d 首</div>\n</div>\n'
                    % (esc("navigateTo('%s')" % link), esc(p["cover"]), esc(p["name"]),
                       esc(p["creator"]), len(resolve(p["songs"]))))
            return self.send(200, page("推荐歌单", "".join(cards)), html_type)

        if path == "/music/toplists":
            srcs = wanted_sources(q)
            cards = []
            for t in CATALOG["toplists"]:
                if srcs and t["source"] not in srcs:
                    continue
                link = "/music/toplist_songs?source=%s&toplist_id=%s&toplist_name=%s" % (
                    quote(t["source"], safe=""), quote(t["id"], safe=""), quote(t["name"], safe=""))
                cards.append(
                    '<a class="toplist-card" href="%s">\n  <img src="%s" alt="">\n'
                    '  <div class="toplist-title">%s</div>\n'
                    '  <span class="toplist-freq-tag">%s</span>\n'
                    '  <span><i class="fa-headphones"></i> %s</span>\n  <span>%d 首</span>\n</a>\n'
                    % (esc(link), esc(t["cover"]), esc(t["name"]), esc(t["frequency"]),
                       esc(t["play_count"]), len(resolve(t["songs"]))))
            return self.send(200, page("排行榜", "".join(cards)), html_type)

        if path in ("/music/playlist", "/music/toplist_songs"):
            kind, key = ("playlists", "id") if path == "/music/playlist" else ("toplists", "toplist_id")
            lst = next((x for x in CATALOG[kind]
                        if x["id"] == arg(key) and x["source"] == arg("source").lower()), None)
            return self.send(200, song_cards(lst["name"] if lst else "未找到", resolve(lst["songs"]) if lst else []),
                             html_type)

        song = SONGS.get((arg("source").lower(), arg("id")))

        if path == "/music/inspect":
            return self.send(200, json.dumps({"valid": bool(song and song["available"])}, separators=(",", ":")),
                             "application/json")

        if path == "/music/lyric":
            return self.send(200, song["lrc"] if song else "", "text/plain; charset=utf-8")

        if path == "/music/download":
            if not song or not song["available"]:
                return self.send(404, "song not available\n", "text/plain; charset=utf-8")
            extra = {"Accept-Ranges": "none"}
            if arg("stream") != "1":
                fname = "%s - %s.mp3" % (song["title"], song["artist"])
                extra["Content-Disposition"] = "attachment; filename*=UTF-8''" + quote(fname)
            return self.send(200, silent_mp3(song["duration"]), "audio/mpeg", extra)

        if path.startswith("/static/cover/") and path.endswith(".png"):
            return self.send(200, solid_png(path), "image/png")

        self.send(404, "not found\n", "text/plain; charset=utf-8")


def main():
    ap = argparse.ArgumentParser(prog="music-dl")
    sub = ap.add_subparsers(dest="cmd", required=True)
    web = sub.add_parser("web")
    web.add_argument("-p", "--port", type=int, default=27183)
    web.add_argument("--no-browser", action="store_true")
    args = ap.parse_args()
    httpd = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    httpd.daemon_threads = True
    sys.stderr.write("musicdl-standin: listening on http://127.0.0.1:%d\n" % args.port)
    sys.stderr.flush()
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()

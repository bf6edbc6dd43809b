#!/usr/bin/env python3
"""Stand-in for the signage server, for runs and tests on this machine (not the real back end).

    python3 stubs/signage_server.py PORT DATA_FOLDER      (PORT 0 takes a free one)

It listens on 127.0.0.1, prints "listening on 127.0.0.1:PORT", and serves only what the player calls:
  HEAD ping.txt                         200 while the server is up
  GET  check_status.php?number=N        {"status": "ok"} for a paired screen, else {"status": "not found"}
  GET  get_contentN2.php?number=N       {"playlists": [...]} of the screen's playlists, each media item
                                        with its size (KB, bytes / 1024) and SHA-256 taken from the file
  POST update_screen_status.php         number=N: the heartbeat, recorded in DATA_FOLDER/heartbeats.json
  GET  any other path                   that file of DATA_FOLDER (the media), with its Content-Length

DATA_FOLDER is read anew on every request, so an operator edits it while the server runs:
  screens.json        {"<screen number>": ["<playlist id>", ...]}: the paired screens
  playlists/<id>.json {"split": 0 or 1, "media": [{"path": "media/x.png", "type": "image" or "video",
                      "duration": seconds, "zone": 1 or 2}, ...]}
  media/              the files that the playlists' paths name
"""
import hashlib
import json
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else ""


def read_json(name, default):
    try:
        with open(os.path.join(DATA, name), encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return default


def data_file(path):
    full = os.path.abspath(os.path.join(DATA, path))
    return full if full.startswith(DATA + os.sep) and os.path.isfile(full) else None


def playlists_of(number):
    playlists = []
    for playlist_id in read_json("screens.json", {}).get(number, []):
        playlist = read_json(os.path.join("playlists", playlist_id + ".json"), None)
        if playlist is None:
            continue
        media = []
        for item in playlist.get("media", []):
            item = dict(item)
            file = data_file(item["path"]) if "path" in item else None
            if file:
                with open(file, "rb") as f:
                    body = f.read()
                item["size"] = len(body) / 1024
                item["hash"] = hashlib.sha256(body).hexdigest()
            media.append(item)
        playlists.append({"playlistId": playlist_id, "split": playlist.get("split", 0), "media": media})
    return playlists


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, content_type="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def answer(self, query):
        url = urlparse(self.path)
        name = url.path.rsplit("/", 1)[-1]
        number = parse_qs(query).get("number", [""])[0]
        paired = number in read_json("screens.json", {})
        if name == "ping.txt":
            self.send(200, b"ok", "text/plain")
        elif name == "check_status.php":
            self.send(200, json.dumps({"status": "ok" if paired else "not found"}).encode())
        elif name == "get_contentN2.php":
            self.send(200, json.dumps({"playlists": playlists_of(number)}).encode())
        elif name == "update_screen_status.php":
            seen = read_json("heartbeats.json", {})
            seen[number] = time.strftime("%Y-%m-%dT%H:%M:%S")
            with open(os.path.join(DATA, "heartbeats.json"), "w", encoding="utf-8") as f:
                json.dump(seen, f, indent=2)
            self.send(200, json.dumps({"status": "ok" if paired else "not found"}).encode())
        else:
            # The path as the client sent it: http.server folds a leading "//", a real server may not.
            file = data_file(urlparse(self.requestline.split()[1]).path[1:])
            if file is None:
                self.send(404, b"not found", "text/plain")
            else:
                with open(file, "rb") as f:
                    self.send(200, f.read(), "application/octet-stream")

    def do_HEAD(self):
        self.answer(urlparse(self.path).query)

    def do_GET(self):
        self.answer(urlparse(self.path).query)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.answer(self.rfile.read(length).decode("utf-8"))

    def log_message(self, format, *args):
        sys.stderr.write("signage stand-in: %s\n" % (format % args))


if __name__ == "__main__":
    if len(sys.argv) != 3 or not os.path.isdir(DATA):
        sys.exit("usage: signage_server.py PORT DATA_FOLDER")
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()

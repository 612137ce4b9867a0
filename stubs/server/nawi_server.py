#!/usr/bin/env python3
"""Stands in for the maker's map server (maps.php, download.php) and licence server
(validate.php) under http://www.nawi-maps.example/android/nawi/. Point the *.example hosts at
127.0.0.1 (stubs/hosts, used through the JVM's -Djdk.net.hosts.file) and run:

    python3 stubs/server/nawi_server.py [--port 80] [--maps DIR] [--version 1] [--time-to-update S]

maps.php lists the <country>/<name>.mbtiles files of the maps folder with their bounds,
download.php serves one of them, validate.php refuses every licence and answers the version
check from --version and --time-to-update (seconds). SIGTERM stops it.
"""
import argparse
import json
import os
import signal
import sqlite3
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

BASE = "/android/nawi/"


def read_map(path, country, name):
    """One maps.php entry: bounds come from the metadata row "left,bottom,right,top"."""
    db = sqlite3.connect("file:%s?mode=ro" % path, uri=True)
    try:
        bounds = db.execute("SELECT value FROM metadata WHERE name = ?", ("bounds",)).fetchone()[0]
    finally:
        db.close()
    left, bottom, right, top = [b.strip() for b in bounds.split(",")]
    return {"country": country, "name": name, "size": os.path.getsize(path) // (1024 * 1024),
            "lb_lat": bottom, "lb_lng": left, "rt_lat": top, "rt_lng": right}


def list_maps(folder):
    maps = []
    for country in sorted(os.listdir(folder)):
        country_dir = os.path.join(folder, country)
        if os.path.isdir(country_dir):
            for file_name in sorted(os.listdir(country_dir)):
                if file_name.endswith(".mbtiles"):
                    maps.append(read_map(os.path.join(country_dir, file_name), country, file_name[:-8]))
    return maps


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        self.answer({})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.answer(parse_qs(self.rfile.read(length).decode("utf-8")))

    def answer(self, form):
        url = urlsplit(self.path)
        form.update(parse_qs(url.query))
        params = {key: values[0] for key, values in form.items()}
        tag = params.get("tag")
        if url.path == BASE + "maps.php" and tag == "maps":
            self.send_json(list_maps(self.server.maps))
        elif url.path == BASE + "maps.php" and tag == "countries":
            countries = sorted(set(m["country"] for m in list_maps(self.server.maps)))
            self.send_json([{"name": country} for country in countries])
        elif url.path == BASE + "validate.php" and tag == "version":
            self.send_json({"version": self.server.version, "time_to_update": self.server.time_to_update})
        elif url.path == BASE + "validate.php" and tag:
            self.send_json({"success": 0})
        elif url.path == BASE + "download.php":
            self.send_map(params.get("path", ""), params.get("name", ""))
        else:
            self.send_error(404)

    def send_json(self, value):
        self.send_body(json.dumps(value).encode("utf-8"), "application/json")

    def send_map(self, country, file_name):
        path = os.path.join(self.server.maps, os.path.basename(country), os.path.basename(file_name))
        if not file_name.endswith(".mbtiles") or not os.path.isfile(path):
            self.send_error(404)
            return
        with open(path, "rb") as f:
            self.send_body(f.read(), "application/octet-stream")

    def send_body(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the Nawi map and licence servers.")
    parser.add_argument("--port", type=int, default=80)
    parser.add_argument("--maps", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "maps"),
                        help="folder of <country>/<name>.mbtiles files")
    parser.add_argument("--version", type=int, default=1,
                        help="version code the version check answers (the app's own is 1)")
    parser.add_argument("--time-to-update", type=int, default=7 * 24 * 3600,
                        help="seconds left to upgrade when --version is newer")
    args = parser.parse_args()

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.maps = args.maps
    server.version = args.version
    server.time_to_update = args.time_to_update
    signal.signal(signal.SIGTERM, lambda signum, frame: sys.exit(0))
    with server:
        try:
            server.serve_forever()
        except KeyboardInterrupt:
            pass


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Stand-in for the ad service that the SDK talks to (Python 3 standard library only).

    python3 stubs/ad_server.py --port N --ads FILE [--files DIR]

FILE is a JSON array of ads as the SDK reads them; "{server}" in it stands for this server's URL.
  GET /ads?deviceId=D                 the ads not yet sent to device D, which are then marked sent
  GET /ads?deviceId=D&placementId=P   every ad of placement P
  GET /report?event=E&id=ID[&code=N]  200, and one printed line: report event=E id=ID [code=N]
  GET /files/NAME                     the file NAME of DIR
The first line printed is the URL it listens on; port 0 picks a free port.
"""
import argparse
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


def main():
    parser = argparse.ArgumentParser(description="stand-in ad server")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--ads", required=True)
    parser.add_argument("--files")
    args = parser.parse_args()

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    url = "http://127.0.0.1:%d" % server.server_port
    with open(args.ads, encoding="utf-8") as f:
        server.ads = json.loads(f.read().replace("{server}", url))
    server.files = args.files
    server.sent = {}
    server.lock = threading.Lock()
    print(url, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/ads":
            self.send_ads(query)
        elif url.path == "/report" and "event" in query and "id" in query:
            line = "report event=%s id=%s" % (query["event"], query["id"])
            if "code" in query:
                line += " code=" + query["code"]
            print(line, flush=True)
            self.reply(200, b"ok", "text/plain")
        elif url.path.startswith("/files/") and self.server.files:
            self.send_file(os.path.basename(url.path))
        else:
            self.reply(404, b"not found", "text/plain")

    def send_ads(self, query):
        ads = self.server.ads
        if "placementId" in query:
            ads = [ad for ad in ads if ad.get("placementId") == query["placementId"]]
        else:
            with self.server.lock:
                sent = self.server.sent.setdefault(query.get("deviceId", ""), set())
                ads = [ad for ad in ads if ad["id"] not in sent]
                sent.update(ad["id"] for ad in ads)
        self.reply(200, json.dumps(ads).encode("utf-8"), "application/json")

    def send_file(self, name):
        path = os.path.join(self.server.files, name)
        if not os.path.isfile(path):
            self.reply(404, b"not found", "text/plain")
            return
        with open(path, "rb") as f:
            self.reply(200, f.read(), "application/octet-stream")

    def reply(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    sys.exit(main())

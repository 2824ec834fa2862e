#!/usr/bin/env python3
"""Stand-in for the ToDo server, to run the app here; not the real server. See README.md.
python3 stubs/todo_server.py TASKS.json [PORT] [TOKEN] serves on 127.0.0.1; TASKS.json is read on each request."""
import html, json, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

FILE, PORT, TOKEN = (sys.argv[1:] + [None, None])[:3]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        with open(FILE, encoding='utf-8') as f:
            tasks = json.load(f)
        if url.path == '/api/tasks':
            if TOKEN and self.headers.get('X-API-Token') != TOKEN:
                return self.answer(401, 'application/json', '{"detail": "token invalid"}')
            wanted = parse_qs(url.query).get('status_filter')
            tasks = [t for t in tasks if not wanted or isinstance(t, dict) and t.get('status', 'pending') == wanted[0]]
            self.answer(200, 'application/json', json.dumps(tasks, ensure_ascii=False))
        else:
            items = ''.join('<li>%s</li>' % html.escape(str(t.get('title'))) for t in tasks if isinstance(t, dict))
            script = '<script>window.Android && Android.saveApiToken(%s)</script>' % json.dumps(TOKEN) if TOKEN else ''
            self.answer(200, 'text/html; charset=utf-8', '<meta charset="utf-8"><ul>%s</ul>%s' % (items, script))

    def answer(self, code, kind, body):
        data = body.encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


HTTPServer(('127.0.0.1', int(PORT or 8080)), Handler).serve_forever()

#!/usr/bin/env python3
"""Stand-in for the app's backend API (the real one cannot be had here): serves every RedmaxApi
call under /api/public/ from data.json beside it, the QR pairing page, the Xtream-style stream
paths (files in media/, made with ffmpeg) and HEAD / for the connection test.
Usage: python3 stubs/api_server.py [port]   (default 8080, on 127.0.0.1)"""
import json, os, secrets, sys, unicodedata
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
    DATA = json.load(f)
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
SELF = f'http://127.0.0.1:{PORT}'
DNS = {'id': 1, 'url': SELF}
SECTIONS = {'live': 'live', 'movie': 'movie', 'movies': 'movie', 'series': 'series'}
MEDIA_TYPES = {'mp4': 'video/mp4', 'mkv': 'video/x-matroska', 'ts': 'video/mp2t'}
qr_codes = {}  # code -> username, once paired


def user(username, password):
    return next((u for u in DATA['users'] if u['username'] == username and u['password'] == password), None)


def user_info(u):
    return {k: u[k] for k in ('status', 'exp_date', 'active_cons', 'max_connections')}


def folded(text):
    return ''.join(c for c in unicodedata.normalize('NFD', text) if not unicodedata.combining(c)).lower()


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, content_type='application/json'):
        data = body if isinstance(body, bytes) else (json.dumps(body) if content_type == 'application/json' else body).encode()
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(data)

    def body(self):
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if self.headers.get('Content-Type', '').startswith('application/x-www-form-urlencoded'):
            return {k: v[0] for k, v in parse_qs(raw.decode()).items()}
        return json.loads(raw or b'{}')

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path
        if path == '/':
            return self.send(200, 'Redmax stand-in API\n', 'text/plain')
        if path == '/api/public/config':
            return self.send(200, dict(DATA['config'], dns=[DNS]))
        if path == '/api/public/featured':
            return self.send(200, DATA['featured'])
        if path.startswith('/api/public/tmdb/'):
            kind = path.rsplit('/', 1)[1]
            found = {folded(k): v for k, v in DATA['tmdb'].get(kind, {}).items()}.get(folded(query.get('title', '')))
            return self.send(200, found) if found else self.send(404, {'message': 'not found'})
        if path in ('/api/public/stream', '/api/public/image'):
            target = urlsplit(query.get('url', ''))
            if target.netloc not in (f'127.0.0.1:{PORT}', f'localhost:{PORT}'):
                return self.send(404, {'message': 'only this server is served'})
            self.path = target.path + ('?' + target.query if target.query else '')
            return self.do_GET()
        if path == '/tv-login':
            return self.pairing_page(query.get('code', ''), '')
        if path.startswith('/media/'):
            return self.media(path.rsplit('/', 1)[1])
        parts = path.strip('/').split('/')
        if len(parts) == 4 and parts[0] in SECTIONS:
            return self.stream(SECTIONS[parts[0]], parts[1], parts[2], parts[3])
        self.send(404, {'message': 'not found'})

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.body()
        if path == '/tv-login':
            u = user(body.get('username'), body.get('password'))
            if not u:
                return self.pairing_page(body.get('code', ''), 'Usuario e senha invalidos.')
            qr_codes[body.get('code', '')] = u['username']
            return self.send(200, f"<p>TV {body.get('code')} pareada com {u['username']}.</p>", 'text/html')
        name = path.removeprefix('/api/public/')
        if name == 'login':
            u = user(body.get('username'), body.get('password'))
            if not u:
                return self.send(401, {'success': False, 'message': 'Unauthorized'})
            return self.send(200, {'success': True, 'dns': DNS, 'xtream': {'user_info': user_info(u)}})
        if name == 'qr-login/start':
            code = secrets.token_hex(3).upper()
            return self.send(200, {'success': True, 'code': code})
        if name == 'qr-login/status':
            u = next((u for u in DATA['users'] if u['username'] == qr_codes.get(body.get('code'))), None)
            if not u:
                return self.send(200, {'success': True, 'pending': True})
            del qr_codes[body['code']]
            return self.send(200, {'success': True, 'pending': False, 'username': u['username'], 'password': u['password'],
                                   'dns': DNS, 'user_info': user_info(u)})
        if name == 'app/heartbeat':
            print('heartbeat platform=%s device_id=%s device_name=%s version=%s username=%s' % tuple(
                body.get(k) for k in ('platform', 'device_id', 'device_name', 'app_version', 'username')), flush=True)
            return self.send(200, {'success': True})
        if name.startswith('xtream/'):
            if not user(body.get('username'), body.get('password')) or body.get('dns_id') != DNS['id']:
                return self.send(401, {'message': 'Unauthorized'})
            return self.xtream(name.removeprefix('xtream/'), body)
        self.send(404, {'message': 'not found'})

    def xtream(self, call, body):
        category = body.get('category_id')
        if call.endswith('-categories'):
            return self.send(200, DATA['categories'][SECTIONS[call.removesuffix('-categories')]])
        if call in ('live-streams', 'movies', 'series'):
            items = DATA['streams'][SECTIONS[call.removesuffix('-streams')]]
            return self.send(200, [i for i in items if category is None or i['category_id'] == category])
        if call == 'series-info':
            return self.send(200, {'episodes': DATA['episodes'].get(str(body.get('series_id')), {})})
        if call == 'epg':
            entries = DATA['epg'].get(str(body.get('stream_id')), [])
            return self.send(200, {'success': True, 'epg': entries[:body.get('limit', 2)]})
        self.send(404, {'message': 'not found'})

    def stream(self, section, username, password, file):
        stream_id, _, ext = file.partition('.')
        key = 'id' if section == 'series' else 'stream_id'
        items = [e for s in DATA['episodes'].values() for season in s.values() for e in season] \
            if section == 'series' else DATA['streams'][section]
        item = next((i for i in items if str(i[key]) == stream_id), None)
        if not user(username, password) or not item or item['container_extension'] != ext:
            return self.send(404, {'message': 'no such stream'})
        if ext == 'm3u8':
            playlist = '#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\n/media/sample.ts\n#EXT-X-ENDLIST\n'
            return self.send(200, playlist, 'application/vnd.apple.mpegurl')
        self.media('sample.' + ext)

    def media(self, name):
        file = os.path.join(HERE, 'media', os.path.basename(name))
        if not os.path.isfile(file) or name.rsplit('.', 1)[-1] not in MEDIA_TYPES:
            return self.send(404, {'message': 'no such file'})
        with open(file, 'rb') as f:
            self.send(200, f.read(), MEDIA_TYPES[name.rsplit('.', 1)[-1]])

    def pairing_page(self, code, message):
        self.send(200, f"""<html><body><h1>Parear TV {code}</h1><p>{message}</p>
<form method="post" action="/tv-login"><input type="hidden" name="code" value="{code}">
Usuario <input name="username"> Senha <input name="password" type="password">
<button type="submit">Parear</button></form></body></html>""", 'text/html')


if __name__ == '__main__':
    print(f'stand-in API on {SELF}', flush=True)
    ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()

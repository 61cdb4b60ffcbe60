#!/usr/bin/env python3
"""Stand-in for the app's servers (mall, traffic, register, SMS gateway, number lookup, 17wo
portal, push messages, file downloads). Every host in stubs/hosts points here; the path picks
the answer, computed from data.json and this process's state (registrations, check-ins, download
histories, feedback). Codes sent by SMS go to the outbox file instead of a phone.

    python3 stubs/server.py [--port 80] [--state DIR]
"""
import argparse, datetime, hashlib, json, os, random, struct, threading, time, urllib.parse, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, 'data.json'), encoding='utf-8'))
SMS_KEY = b'YOUR_16_BYTE_KEY'
LOCK = threading.Lock()
STATE = {'uids': {}, 'signed': {}, 'coins': {}, 'history': {}}
STATE_DIR = os.path.join(HERE, 'state')


# ---------- AES-128 (encryption only), to check the SMS gateway's `verify` ----------
def _sbox():
    box, p, q = [0] * 256, 1, 1
    while True:
        p = p ^ ((p << 1) & 0xff) ^ (0x1b if p & 0x80 else 0)
        q ^= q << 1; q ^= q << 2; q ^= q << 4; q &= 0xff
        if q & 0x80: q ^= 0x09
        r = lambda x, n: ((x << n) | (x >> (8 - n))) & 0xff
        box[p] = q ^ r(q, 1) ^ r(q, 2) ^ r(q, 3) ^ r(q, 4) ^ 0x63
        if p == 1: break
    box[0] = 0x63
    return box
SBOX = _sbox()
xt = lambda a: ((a << 1) ^ 0x1b) & 0xff if a & 0x80 else a << 1

def aes_encrypt_block(key, block):
    w = [list(key[i:i + 4]) for i in range(0, 16, 4)]
    rc = 1
    for i in range(4, 44):
        t = list(w[i - 1])
        if i % 4 == 0:
            t = [SBOX[b] for b in t[1:] + t[:1]]; t[0] ^= rc; rc = xt(rc)
        w.append([a ^ b for a, b in zip(w[i - 4], t)])
    s = [b ^ k for b, k in zip(block, sum(w[0:4], []))]
    for rnd in range(1, 11):
        s = [SBOX[b] for b in s]
        s = [s[(i + 4 * (i % 4)) % 16] for i in range(16)]
        if rnd < 10:
            m = []
            for c in range(4):
                a = s[4 * c:4 * c + 4]
                m += [xt(a[0]) ^ xt(a[1]) ^ a[1] ^ a[2] ^ a[3], a[0] ^ xt(a[1]) ^ xt(a[2]) ^ a[2] ^ a[3],
                      a[0] ^ a[1] ^ xt(a[2]) ^ xt(a[3]) ^ a[3], xt(a[0]) ^ a[0] ^ a[1] ^ a[2] ^ xt(a[3])]
            s = m
        s = [b ^ k for b, k in zip(s, sum(w[4 * rnd:4 * rnd + 4], []))]
    return bytes(s)

def aes_ecb_pkcs7_hex(key, text):
    data = text.encode()
    pad = 16 - len(data) % 16
    data += bytes([pad]) * pad
    return b''.join(aes_encrypt_block(key, data[i:i + 16]) for i in range(0, len(data), 16)).hex()

def verify_ok(verify, minutes=5):
    now = datetime.datetime.now()
    for d in range(-minutes * 60, minutes * 60 + 1):
        t = (now + datetime.timedelta(seconds=d)).strftime('%Y-%m-%d %H:%M:%S')
        if aes_ecb_pkcs7_hex(SMS_KEY, t) == verify.lower():
            return True
    return False


# ---------- data ----------
def png(name, w=64, h=64):
    c = hashlib.md5(name.encode()).digest()[:3]
    row = b'\0' + bytes(c) * w
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))

def app_json(a):
    pid, cid, name, package, ver, size, tag, lists, pdic = a
    n = int(pid) % 4 + 1
    pics = ['http://mall.example/img/shot_%s_%d.png' % (cid, i) if i <= n else '' for i in range(1, 5)]
    return {'pid': pid, 'pname': name, 'package': package, 'logo': 'http://mall.example/img/logo_%s.png' % cid,
            'contentid': cid, 'pdic': pdic, 'ver': ver, 'pic_a': pics[0], 'pic_b': pics[1], 'pic_c': pics[2],
            'pic_d': pics[3], 'appsize': size, 'minsdk': 8, 'commentcount': int(pid) % 97,
            'downloadcount': int(pid) * 13 % 5000, 'uploadtime': '2026-11-%02d 10:00:00' % (int(pid) % 28 + 1),
            'wapurl': 'http://mall.example/wo?app=%s' % cid, 'tagid': tag}

def app_by(key, value):
    for a in DATA['apps']:
        if (key == 'contentid' and a[1] == value) or (key == 'pid' and a[0] == value) or (key == 'package' and a[3] == value):
            return a
    return None

def page(items, q):
    p, pn = int(q.get('page', '0') or 0), int(q.get('pn', '20') or 20)
    return {'code': 0, 'msg': '', 'size': len(items), 'p': items[p * pn:(p + 1) * pn]}

def flow_json(f):
    return json.dumps({'free': f['free'], 'remain': f['remain'], 'used': f['used'], 'total': f['total'],
                       'packages': [{'name': n, 'total': t, 'used': u, 'remain': t - u} for n, t, u in f['packages']]},
                      ensure_ascii=False)

def wo_account(pn):
    base = DATA['users'].get(pn, {}).get('wo', {'level': '1', 'coin': 0, 'integral': '0', 'flow': '0', 'note': '0',
                                                'growup': '0', 'telephoneExpenses': '0', 'presentNum': '0'})
    today = datetime.date.today().isoformat()
    r = dict(base)
    r.update({'coin': str(base['coin'] + STATE['coins'].get(pn, 0)), 'userid': STATE['uids'].get(pn, ''),
              'usericon': 'http://api.traffic.example/img/avatar_%s.png' % pn, 'mobile': pn,
              'isMark': 'true' if STATE['signed'].get(pn) == today else 'false', 'continuousCheckin': '1'})
    return r

def unicom(pn):
    return pn.isdigit() and len(pn) == 11 and pn[:3] in ('130', '131', '132', '145', '155', '156', '166', '175', '176', '185', '186')

def outbox(line):
    append('outbox.txt', '%s %s' % (datetime.datetime.now().strftime('%Y-%m-%d %H:%M:%S'), line))

def append(name, line):
    with LOCK:
        os.makedirs(STATE_DIR, exist_ok=True)
        with open(os.path.join(STATE_DIR, name), 'a', encoding='utf-8') as f:
            f.write(line + '\n')

def html(title, body):
    return ('<html><head><meta charset="utf-8"><title>%s</title></head><body><h3>%s</h3><p>%s</p></body></html>'
            % (title, title, body)).encode('utf-8')


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def send(self, body, ctype='application/json; charset=utf-8', code=200, headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, ensure_ascii=False).encode('utf-8')
        elif isinstance(body, str):
            body = body.encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def do_HEAD(self):
        self.do_GET()

    def do_POST(self):
        n = int(self.headers.get('Content-Length') or 0)
        form = urllib.parse.parse_qs(self.rfile.read(n).decode('utf-8'), keep_blank_values=True)
        self.do_GET({k: v[0] for k, v in form.items()})

    def do_GET(self, form=None):
        url = urllib.parse.urlsplit(self.path)
        path = url.path
        q = {k: v[0] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        if 's' in q:
            q['s'] = urllib.parse.parse_qs(url.query, encoding='gbk')['s'][0]
        q.update(form or {})
        self.route(path, q)

    def route(self, path, q):
        pn = q.get('pn') or q.get('mobile') or q.get('m') or ''
        if path == '/regphone':
            if pn.isdigit() and len(pn) == 11:
                with LOCK:
                    uid = STATE['uids'].setdefault(pn, str(100000 + len(STATE['uids']) + 1))
                return self.send({'code': 0, 'uid': uid})
            return self.send({'code': 1})
        if path == '/api/sms/SendCheckCode':
            if pn.isdigit() and len(pn) == 11 and q.get('checkcode', '').isdigit() and verify_ok(q.get('verify', '')):
                outbox('%s %s' % (pn, q['checkcode']))
                return self.send('ok', 'text/plain; charset=utf-8')
            return self.send('forbidden', 'text/plain; charset=utf-8', 403)
        if path == '/authsms':
            if unicom(pn):
                code = '%04d' % random.randint(0, 9999)
                outbox('%s %s' % (pn, code))
                return self.send({'code': '10000', 'result': {'sms': code, 'msg': '验证码已发送'}})
            return self.send({'code': '10001', 'result': {'msg': '请输入正确的联通手机号'}})
        if path == '/NumberAttributionAction.uc':
            return self.send({'area_id': DATA['segments'].get(pn[:7], '')})
        if path == '/doaction':
            append('actions.log', json.dumps(q, ensure_ascii=False, sort_keys=True))
            return self.send('ok', 'text/plain; charset=utf-8')
        if path == '/applist':
            if 's' in q:
                apps = [a for a in DATA['apps'] if q['s'] and q['s'] in a[2]]
            else:
                cid = int(q.get('cid', '0') or 0)
                apps = [a for a in DATA['apps'] if cid in a[7]]
            return self.send(page([app_json(a) for a in apps], q))
        if path == '/clist':
            root = int(q.get('cid', '0') or 0)
            return self.send({'code': 0, 'p': [{'cid': c, 'cname': n, 'desc': d} for r, c, n, d in DATA['categories'] if r == root]})
        if path == '/appzt':
            return self.send({'code': 0, 'p': [{'tid': t, 'title': n, 'brief': b, 'img': 'http://mall.example/img/subject_%s.png' % t}
                                               for t, n, b in DATA['subjects']]})
        if path == '/adlistuf':
            out = []
            for adtype, cid in DATA['ads']:
                j = app_json(app_by('contentid', cid))
                j.update({'adtype': adtype, 'adimage': 'http://mall.example/img/banner_%s.png' % cid})
                out.append(j)
            return self.send({'code': 0, 'p': out})
        if path == '/appdetail':
            a = app_by('pid', q.get('aid', '')) or app_by('contentid', q.get('aid', ''))
            if not a:
                return self.send({'code': 1})
            j = app_json(a)
            j['code'] = 0
            return self.send(j)
        if path == '/downapp':
            a = app_by('contentid', q.get('contentid', ''))
            if not a or not a[5]:
                return self.send({'code': 1})
            with LOCK:
                hist = STATE['history'].setdefault(q.get('userid', ''), [])
                if a[1] in hist:
                    hist.remove(a[1])
                hist.insert(0, a[1])
            return self.send({'code': 0, 'url': 'http://download.example/files/%s.apk' % a[1]})
        if path.startswith('/files/') and path.endswith('.apk'):
            a = app_by('contentid', path[7:-4])
            if not a or not a[5]:
                return self.send('not found', 'text/plain', 404)
            return self.send_file(a[5] * 1024, rate=1024 * 1024)
        if path in ('/api/test.apk', '/api/p1.apk'):
            return self.send_file(4 * 1024 * 1024)
        if path == '/downlist':
            hist = STATE['history'].get(q.get('userid', ''), [])
            return self.send(page([app_json(app_by('contentid', c)) for c in hist], q))
        if path == '/updatelist':
            try:
                sent = json.loads(q.get('data', '{}')).get('p', [])
            except ValueError:
                return self.send({'code': 1})
            out = []
            for s in sent:
                a = app_by('package', s.get('packagename'))
                if a and a[4] != s.get('ver'):
                    out.append(app_json(a))
            return self.send({'code': 0, 'p': out})
        if path == '/gmlist':
            sid = int(q.get('sid', '0') or 0)
            items = [{'name': n, 'ordercount': c, 'rates': r, 'id': i, 'hotlevel': h,
                      'url': 'http://traffic.example/buy?id=%s' % i} for s, i, n, c, r, h in DATA['packages'] if s == sid]
            return self.send(page(items, q))
        if path == '/buy':
            pk = [p for p in DATA['packages'] if p[1] == q.get('id')]
            if not pk:
                return self.send(html('套餐不存在', ''), 'text/html; charset=utf-8', 404)
            return self.send(html(pk[0][2], '资费 %s/月。未支付: 本页面不收取费用, 套餐未订购。' % pk[0][4]), 'text/html; charset=utf-8')
        if path == '/querywo':
            u = DATA['users'].get(pn)
            if not u:
                return self.send({'code': '10001', 'msg': '号码不存在'})
            return self.send({'code': '10000', 'flow': flow_json(u['flow'])})
        if path == '/woplus':
            if not (pn.isdigit() and len(pn) == 11):
                return self.send('', 'text/plain', 400)
            a = q.get('a')
            if a == 'userinfo':
                return self.send({'code': '00000000', 'result': wo_account(pn)})
            if a == 'signin':
                today = datetime.date.today().isoformat()
                with LOCK:
                    if STATE['signed'].get(pn) == today:
                        return self.send({'code': '00000003'})
                    STATE['signed'][pn] = today
                    STATE['coins'][pn] = STATE['coins'].get(pn, 0) + 5
                return self.send({'code': '00000000'})
            if a == '17wo' and q.get('r') == 'redirect':
                loc = 'http://portal.example/17wo/%s?pn=%s' % (urllib.parse.quote(q.get('w', '')), pn)
                return self.send('', 'text/plain', 302, [('Location', loc)])
            return self.send({'code': '00000001'})
        if path.startswith('/17wo/'):
            return self.send(html('17沃 ' + urllib.parse.unquote(path[6:]), '号码 %s' % pn), 'text/html; charset=utf-8')
        if path == '/sinfo':
            content = urllib.parse.unquote_plus(q.get('content', ''))
            if not content:
                return self.send('', 'text/plain; charset=utf-8')
            append('feedback.txt', '%s %s %s' % (q.get('userid', ''), q.get('mobile', ''), content))
            return self.send('{"code":0}', 'text/plain; charset=utf-8')
        if path == '/pushlist':
            out = []
            for mobile, pid, title, desc, ptime, url, items in DATA['messages']:
                if mobile != pn:
                    continue
                data = []
                for i, t, n, d, cid, size, u, net in items:
                    icon = 'http:\\/\\/mall.example\\/img\\/logo_%s.png' % cid if cid else ''
                    data.append({'id': i, 'type': t, 'name': n, 'desc': d, 'contentid': cid, 'appsize': size,
                                 'icon': icon, 'url': u, 'net': net})
                out.append({'pushid': pid, 'title': title, 'desc': desc, 'ptime': ptime, 'url': url, 'data': data})
            return self.send({'code': 0, 'p': out})
        if path == '/MobileInfo!getUserMobile.action':
            return self.send('', 'text/plain; charset=utf-8')
        if path == '/wo':
            return self.send(html('沃流量管家', '查流量, 签到赚流量, 免流量下载应用。'), 'text/html; charset=utf-8')
        if path == '/banner4g':
            return self.send(html('联通4G', '开通4G: 更快的网速, 同样的号码。'), 'text/html; charset=utf-8')
        if path.startswith('/img/') and path.endswith('.png'):
            return self.send(png(path[5:-4]), 'image/png')
        return self.send('not found', 'text/plain', 404)

    def send_file(self, size, rate=0):
        """size bytes of file content, from the Range start if one is asked; rate caps bytes/s."""
        start, code, headers = 0, 200, []
        rng = self.headers.get('Range')
        if rng and rng.startswith('bytes='):
            start = int(rng[6:].split('-')[0] or 0)
            if start >= size:
                return self.send('', 'text/plain', 416, [('Content-Range', 'bytes */%d' % size)])
            code = 206
            headers.append(('Content-Range', 'bytes %d-%d/%d' % (start, size - 1, size)))
        self.send_response(code)
        self.send_header('Content-Type', 'application/vnd.android.package-archive')
        self.send_header('Content-Length', str(size - start))
        self.send_header('Accept-Ranges', 'bytes')
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command == 'HEAD':
            return
        block = bytes(i % 251 for i in range(16384))
        pos = start
        try:
            while pos < size:
                n = min(len(block) - pos % len(block), size - pos)
                self.wfile.write(block[pos % len(block):pos % len(block) + n])
                pos += n
                if rate:
                    time.sleep(n / rate)
        except (BrokenPipeError, ConnectionResetError):
            pass


def main():
    global STATE_DIR
    ap = argparse.ArgumentParser()
    ap.add_argument('--port', type=int, default=80)
    ap.add_argument('--state', default=STATE_DIR)
    args = ap.parse_args()
    STATE_DIR = args.state
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.daemon_threads = True
    print('stand-in server on 127.0.0.1:%d' % args.port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
# Stand-in for the premium/provider backend: the sign-in service (anonymous sessions, the
# register-device function, the devices collection) and the provider lookup/resolve API.
# That service is not rebuilt here; this plain stand-in keeps all state in memory and is meant
# for local runs and tests only. Python 3 standard library only.
#
#   python3 stubs/backend/server.py [--port 8790] [--session-ttl SECONDS]
#
# Sign-in endpoint base: http://127.0.0.1:PORT/v1   Provider base URL: http://127.0.0.1:PORT
import argparse, hashlib, json, re, secrets, sys, threading, time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

FUNCTION_ID = "register-device"
DEVICES_PATH = re.compile(r"^/v1/databases/incy/collections/devices/documents/([A-Za-z0-9._-]{1,36})$")
HEX64 = re.compile(r"^[0-9a-f]{64}$")
NOTICE_FIELDS = {"title": "pendingNotificationTitle", "body": "pendingNotificationBody",
                 "url": "pendingNotificationUrl", "buttonName": "pendingNotificationUrlButtonName",
                 "image": "pendingNotificationImage", "forceTimer": "pendingNotificationForceTimer"}
# Device attributes the signed-in client itself may write (it clears a shown notice).
CLIENT_WRITABLE = set(NOTICE_FIELDS.values()) | {"pendingNotificationAt"}
DEVICE_FLAGS = ("subscriptionNeedsSync", "subscriptionForceRefreshAt")

lock = threading.Lock()
sessions = {}   # secret -> {"id", "userId", "project", "created", "expire"}
devices = {}    # document id -> document dict
providers = {}  # sha256(lowercased host) -> {"config": obj|None, "domain": str|None}
SESSION_TTL = 365 * 24 * 3600


def sha256(s):
    return hashlib.sha256(s.encode("utf-8")).hexdigest()


def iso(t):
    return datetime.fromtimestamp(t, timezone.utc).isoformat(timespec="milliseconds")


def new_id():
    return secrets.token_hex(10)


class ApiError(Exception):
    def __init__(self, code, message, kind="general_argument_invalid"):
        super().__init__(message)
        self.code, self.message, self.kind = code, message, kind


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):  # replaced by the one line per request in reply()
        pass

    def reply(self, code, body, headers=()):
        data = json.dumps(body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)
        print(f"{iso(time.time())} {self.command} {self.path} -> {code}", flush=True)

    def json_body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        if not raw:
            return {}
        try:
            body = json.loads(raw)
        except ValueError:
            raise ApiError(400, "Request body is not valid JSON")
        if not isinstance(body, dict):
            raise ApiError(400, "Request body must be a JSON object")
        return body

    def dispatch(self):
        url = urlsplit(self.path)
        try:
            with lock:
                for prefix, fn in (("/_admin/", self.admin), ("/v1/", self.signin), ("/api/", self.provider)):
                    if url.path.startswith(prefix):
                        return self.reply(*fn(url))
                raise ApiError(404, "Route not found", "general_route_not_found")
        except ApiError as e:
            self.reply(e.code, {"message": e.message, "code": e.code, "type": e.kind})

    do_GET = do_POST = do_PATCH = do_DELETE = dispatch

    # ── sign-in service (/v1) ────────────────────────────────────────────────

    def project(self):
        p = self.headers.get("X-Appwrite-Project", "").strip()
        if not p:
            raise ApiError(400, "Project header X-Appwrite-Project is missing", "project_unknown")
        return p

    def session(self, project, required=True):
        """The live session named by the request's a_session_<project>[_legacy] cookie."""
        names = {f"a_session_{project}", f"a_session_{project}_legacy"}
        for part in self.headers.get("Cookie", "").split(";"):
            name, _, value = part.strip().partition("=")
            s = sessions.get(value.strip()) if name.strip() in names else None
            if s and s["project"] == project and s["expire"] > time.time():
                return s
        if required:
            raise ApiError(401, "User (role: guests) missing scope (account)", "general_unauthorized_scope")
        return None

    def signin(self, url):
        project, path, m = self.project(), url.path, self.command
        if path == "/v1/account/sessions/anonymous" and m == "POST":
            return self.create_anon_session(project)
        if path == "/v1/account" and m == "GET":
            s = self.session(project)
            return 200, {"$id": s["userId"], "$createdAt": iso(s["created"]), "name": "", "email": "",
                         "phone": "", "status": True, "labels": [], "prefs": {}}
        if path == f"/v1/functions/{FUNCTION_ID}/executions" and m == "POST":
            return self.execute_register(self.session(project))
        if path.startswith("/v1/functions/") and path.endswith("/executions"):
            raise ApiError(404, "Function with the requested ID could not be found.", "function_not_found")
        doc = DEVICES_PATH.match(path)
        if doc and m in ("GET", "PATCH"):
            s = self.session(project)
            d = devices.get(doc.group(1))
            if d is None or d["userId"] != s["userId"]:
                raise ApiError(404, "Document with the requested ID could not be found.", "document_not_found")
            return (200, d) if m == "GET" else self.patch_device(d)
        raise ApiError(404, "Route not found", "general_route_not_found")

    def create_anon_session(self, project):
        self.json_body()
        if self.session(project, required=False):
            raise ApiError(401, "Creation of a session is prohibited when a session is active.",
                           "user_session_already_exists")
        now, secret = time.time(), secrets.token_hex(32)
        s = {"id": new_id(), "userId": new_id(), "project": project, "created": now, "expire": now + SESSION_TTL}
        sessions[secret] = s
        gmt = time.strftime("%a, %d %b %Y %H:%M:%S GMT", time.gmtime(s["expire"]))
        cookie = f"={secret}; expires={gmt}; path=/; httponly; samesite=lax"
        headers = [("Set-Cookie", f"a_session_{project}_legacy{cookie}"),
                   ("Set-Cookie", f"a_session_{project}{cookie}")]
        return 201, {"$id": s["id"], "$createdAt": iso(now), "$updatedAt": iso(now), "userId": s["userId"],
                     "expire": iso(s["expire"]), "provider": "anonymous", "providerUid": "",
                     "ip": self.client_address[0], "current": True, "secret": ""}, headers

    def execute_register(self, s):
        req, now = self.json_body(), time.time()
        method, fpath = req.get("method", "POST"), req.get("path", "/")
        status, result = self.run_register(s, method, fpath, req.get("body", ""), now)
        return 201, {"$id": new_id(), "$createdAt": iso(now), "$updatedAt": iso(now), "functionId": FUNCTION_ID,
                     "trigger": "http", "status": "completed", "requestMethod": method, "requestPath": fpath,
                     "responseStatusCode": status, "responseBody": json.dumps(result),
                     "responseHeaders": [], "logs": "", "errors": "", "duration": round(time.time() - now, 4)}

    @staticmethod
    def run_register(s, method, fpath, raw, now):
        """The register-device function: upserts the device document, returns (status, body)."""
        if fpath != "/" or method != "POST":
            return 404, {"ok": False, "error": f"no handler for {method} {fpath}"}
        try:
            body = json.loads(raw) if isinstance(raw, str) else None
        except ValueError:
            body = None
        if not isinstance(body, dict):
            return 400, {"ok": False, "error": "body must be a JSON object string"}
        hwid, dh = body.get("hwid"), body.get("subscriptionDomainHash")
        if not isinstance(hwid, str) or not hwid:
            return 400, {"ok": False, "error": "hwid is required"}
        if not isinstance(dh, str) or not HEX64.match(dh):
            return 400, {"ok": False, "error": "subscriptionDomainHash must be 64 hex characters"}
        hwid_hash = sha256(hwid)
        doc_id = sha256(f"{hwid_hash}:{dh}")[:32]
        d, created = devices.get(doc_id), doc_id not in devices
        if created:
            d = devices[doc_id] = {"$id": doc_id, "$databaseId": "incy", "$collectionId": "devices",
                                   "$createdAt": iso(now), "hwidHash": hwid_hash, "subscriptionDomainHash": dh,
                                   "subscriptionNeedsSync": False, "subscriptionForceRefreshAt": None,
                                   "pendingNotificationAt": None, **{f: None for f in NOTICE_FIELDS.values()}}
        # The device follows whichever session registers it (a new anonymous user after expiry).
        d.update({"userId": s["userId"], "$updatedAt": iso(now), "lastActiveAt": iso(now),
                  "$permissions": [f'read("user:{s["userId"]}")', f'update("user:{s["userId"]}")']})
        for k in ("platform", "appVersion", "osVersion", "locale", "deviceModel", "legacyFirebaseUid"):
            if isinstance(body.get(k), str) and body[k]:
                d[k] = body[k]
        return (201 if created else 200), {"ok": True, "documentId": doc_id, "created": created}

    def patch_device(self, d):
        data = self.json_body().get("data")
        if not isinstance(data, dict):
            raise ApiError(400, 'Param "data" is not a valid JSON object')
        for k, v in data.items():
            want = int if k == "pendingNotificationForceTimer" else str
            if k not in CLIENT_WRITABLE:
                raise ApiError(400, f'Invalid document structure: attribute "{k}" cannot be written',
                               "document_invalid_structure")
            if v is not None and (not isinstance(v, want) or isinstance(v, bool)):
                raise ApiError(400, f'Invalid document structure: attribute "{k}" has a wrong type',
                               "document_invalid_structure")
        d.update(data)
        d["$updatedAt"] = iso(time.time())
        return 200, d

    # ── provider API (/api) ──────────────────────────────────────────────────

    def provider(self, url):
        q = parse_qs(url.query)
        h = (q.get("h") or [""])[0].lower()
        if self.command != "GET" or url.path not in ("/api/subscription/resolve", "/api/subscription/config"):
            raise ApiError(404, "Route not found", "general_route_not_found")
        if not HEX64.match(h):
            raise ApiError(400, "h must be the SHA-256 hex of the lowercased host")
        rec = providers.get(h) or {}
        key = "domain" if url.path.endswith("/resolve") else "config"
        if rec.get(key) is None:
            raise ApiError(404, f"No {key} for this domain", "not_found")
        return 200, {"success": True, "sourceHash": h, key: rec[key]}

    # ── admin hooks for tests and manual runs (/_admin) ──────────────────────

    def admin(self, url):
        if self.command == "GET" and url.path == "/_admin/state":
            return 200, {"sessions": list(sessions.values()), "devices": devices, "providers": providers}
        if self.command != "POST":
            raise ApiError(404, "Route not found", "general_route_not_found")
        body = self.json_body()
        if url.path == "/_admin/expire":
            uid = body.get("userId")
            gone = [k for k, s in sessions.items() if uid in (None, s["userId"])]
            for k in gone:
                del sessions[k]
            return 200, {"expired": len(gone)}
        if url.path in ("/_admin/notice", "/_admin/device"):
            targets = self.admin_targets(body)
            if url.path == "/_admin/notice":
                if not body.get("title") or not body.get("body"):
                    raise ApiError(400, "title and body are required")
                fields = {f: body.get(k) for k, f in NOTICE_FIELDS.items()}
                fields["pendingNotificationAt"] = iso(time.time())
            else:
                fields = {k: body[k] for k in DEVICE_FLAGS if k in body}
            for d in targets:
                d.update(fields)
            return 200, {"updated": [d["$id"] for d in targets]}
        if url.path == "/_admin/provider":
            h = sha256(body["host"].lower()) if body.get("host") else str(body.get("hash", "")).lower()
            if not HEX64.match(h):
                raise ApiError(400, "host or hash (64 hex) is required")
            rec = {"config": body.get("config"), "domain": body.get("domain")}
            if rec["config"] is None and rec["domain"] is None:
                providers.pop(h, None)
            else:
                providers[h] = rec
            return 200, {"hash": h, **rec}
        raise ApiError(404, "Route not found", "general_route_not_found")

    @staticmethod
    def admin_targets(body):
        if body.get("deviceId"):
            found = [devices[body["deviceId"]]] if body["deviceId"] in devices else []
        elif body.get("hwid"):
            found = [d for d in devices.values() if d["hwidHash"] == sha256(body["hwid"])]
        else:
            raise ApiError(400, "deviceId or hwid is required")
        if not found:
            raise ApiError(404, "No such device", "document_not_found")
        return found


def main():
    global SESSION_TTL
    ap = argparse.ArgumentParser(description="In-memory stand-in for the premium/provider backend.")
    ap.add_argument("--port", type=int, default=8790)
    ap.add_argument("--session-ttl", type=int, default=SESSION_TTL, help="session lifetime in seconds")
    args = ap.parse_args()
    SESSION_TTL = args.session_ttl
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"backend stand-in on http://127.0.0.1:{server.server_port} (sign-in base /v1, provider /api)",
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
    return 0


if __name__ == "__main__":
    sys.exit(main())

"""Stand-in for the LLM chat server that JarvisApi.kt talks to.

The real server is outside code that can't be had here. This one keeps
everything in memory and computes every answer from its input; the "model"
reply is a short template filled with stats of the user's message.
Run: python3 stubs/chat_server.py PORT   (listens on 127.0.0.1 only)
"""
import base64
import json
import re
import secrets
import sys
import time
import uuid
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

USERS = {}   # email -> {user_id, username, email, password, tokens_used}
TOKENS = {}  # token -> email
CHATS = {}   # id -> {id, title, updated_at, pinned, owner, messages}
VPS = {}     # email -> {connected, host, user}


class Fail(Exception):
    """Raised as Fail(status, detail); answered as {"detail": detail}."""


def text(body, key):
    return str(body.get(key) or "").strip()


def signed_in(user):
    token = secrets.token_hex(24)
    TOKENS[token] = user["email"]
    return {"access_token": token, "username": user["username"],
            "email": user["email"], "user_id": user["user_id"]}


def new_user(email, username, password):
    USERS[email] = {"user_id": str(uuid.uuid4()), "username": username, "email": email,
                    "password": password, "tokens_used": 0}
    return USERS[email]


def summary(chat):
    return {"id": chat["id"], "title": chat["title"], "updated_at": chat["updated_at"],
            "pinned": chat["pinned"], "runtime_type": "sandbox", "runtime_id": None,
            "storage_location": "server_db", "client_kind": "android"}


def model_reply(message, reasoning):
    # Stand-in for the model: deterministic, derived only from the message.
    words = message.split()
    return (f"You wrote {len(words)} words and {len(message)} characters "
            f"(reasoning: {reasoning or 'none'}). Reversed: {' '.join(reversed(words))}")


def ingest_file(name, media_type, data):
    try:
        content = data.decode("utf-8", "replace" if media_type.startswith("text/") else "strict")
    except UnicodeDecodeError:
        content = None
    if content is None:
        return {"name": name, "media_type": media_type, "kind": "binary",
                "markdown": f"### {name} ({media_type}, {len(data)} bytes)",
                "excerpt": "", "characters": 0, "truncated": False}
    return {"name": name, "media_type": media_type, "kind": "text",
            "markdown": f"### {name}\n```\n{content[:20000]}\n```", "excerpt": content[:200],
            "characters": len(content), "truncated": len(content) > 20000}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_GET(self):
        method, path = self.command, self.path.split("?")[0].rstrip("/")
        try:
            if method == "GET" and path.startswith("/api/chats/"):
                result = self.chat_detail(path[len("/api/chats/"):])
            elif (method, path) in ROUTES:
                result = getattr(self, ROUTES[method, path])()
            else:
                raise Fail(404, "Not found")
            if result is not None:
                self.send_json(200, result)
        except Fail as e:
            self.send_json(e.args[0], {"detail": e.args[1]})

    do_POST = do_PUT = do_PATCH = do_DELETE = do_GET

    def send_json(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def raw_body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def json_body(self):
        try:
            body = json.loads(self.raw_body() or b"{}")
        except ValueError:
            body = None
        if not isinstance(body, dict):
            raise Fail(400, "Body must be a JSON object")
        return body

    def user(self):
        auth = self.headers.get("Authorization", "")
        email = TOKENS.get(auth[7:].strip()) if auth.startswith("Bearer ") else None
        if email is None:
            raise Fail(401, "Not authenticated")
        return USERS[email]

    def login(self):
        body = self.json_body()
        email, password = text(body, "email"), str(body.get("password") or "")
        if not email or not password:
            raise Fail(400, "email and password are required")
        if email not in USERS or USERS[email]["password"] != password:
            raise Fail(401, "Wrong email or password")
        return signed_in(USERS[email])

    def register(self):
        body = self.json_body()
        email, username = text(body, "email"), text(body, "username")
        password = str(body.get("password") or "")
        if not email or not username or not password:
            raise Fail(400, "email, username and password are required")
        if email in USERS:
            raise Fail(409, "Email already registered")
        return signed_in(new_user(email, username, password))

    def google(self):
        # Sign-in stand-in: reads the JWT's payload part and checks no signature.
        id_token = text(self.json_body(), "id_token")
        if not id_token:
            raise Fail(400, "id_token is required")
        try:
            middle = id_token.split(".")[1]
            claims = json.loads(base64.urlsafe_b64decode(middle + "=" * (-len(middle) % 4)))
            email = text(claims, "email")
        except (IndexError, ValueError, AttributeError):
            email = ""
        if not email:
            raise Fail(401, "Bad id_token")
        name = text(claims, "name") or email.split("@")[0]
        return signed_in(USERS.get(email) or new_user(email, name, secrets.token_hex(16)))

    def me(self):
        u = self.user()
        return {"user_id": u["user_id"], "username": u["username"], "email": u["email"],
                "tariff": "free", "tokens_used": u["tokens_used"], "tokens_limit": 100000}

    def chat_list(self):
        email = self.user()["email"]
        mine = [c for c in CHATS.values() if c["owner"] == email]
        return [summary(c) for c in sorted(mine, key=lambda c: -c["updated_at"])]

    def chat_detail(self, chat_id):
        chat = CHATS.get(chat_id)
        if chat is None or chat["owner"] != self.user()["email"]:
            raise Fail(404, "Chat not found")
        history = {"messages": {m["id"]: m for m in chat["messages"]}}
        return dict(summary(chat), chat={"title": chat["title"], "history": history})

    def chat_stream(self):
        user, body = self.user(), self.json_body()
        message = str(body.get("message") or "")
        if not message.strip():
            raise Fail(400, "message is required")
        chat_id, now = text(body, "session_id") or str(uuid.uuid4()), int(time.time())
        chat = CHATS.setdefault(chat_id, {"id": chat_id, "title": message.strip()[:40],
                                          "updated_at": now, "pinned": False,
                                          "owner": user["email"], "messages": []})
        if chat["owner"] != user["email"]:
            raise Fail(404, "Chat not found")
        reply = model_reply(message, text(body, "reasoning"))
        parent = chat["messages"][-1]["id"] if chat["messages"] else None
        for role, content in (("user", message), ("assistant", reply)):
            chat["messages"].append({"id": str(uuid.uuid4()), "role": role, "content": content,
                                     "timestamp": now, "parentId": parent})
            parent = chat["messages"][-1]["id"]
        chat["updated_at"] = now
        user["tokens_used"] += len(message.split()) + len(reply.split())

        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True
        try:
            for piece in re.findall(r"\S+\s*", reply):
                self.sse(json.dumps({"event": "delta", "content": piece}))
                time.sleep(0.02)
            self.sse(json.dumps({"event": "done"}))
            self.sse("[DONE]")
        except ConnectionError:
            pass  # the client cancelled the stream; both turns are already stored

    def sse(self, data):
        self.wfile.write(f"data: {data}\n\n".encode())
        self.wfile.flush()

    def vps_status(self):
        blank = {"connected": False, "host": None, "user": None}
        return VPS.setdefault(self.user()["email"], blank)

    def vps_connect(self):
        state, body = self.vps_status(), self.json_body()
        host, user = text(body, "host"), text(body, "user")
        if not host or not user or not (text(body, "password") or text(body, "key")):
            raise Fail(400, "host, user and a password or key are required")
        # Only records the request: this stand-in connects to no machine.
        state.update(connected=True, host=host, user=user)
        return state

    def vps_disconnect(self):
        state = self.vps_status()
        state.update(connected=False, host=None, user=None)
        return state

    def ingest(self):
        self.user()
        head = f"Content-Type: {self.headers.get('Content-Type', '')}\r\n\r\n".encode()
        form = BytesParser(policy=HTTP).parsebytes(head + self.raw_body())
        parts = form.iter_parts() if form.is_multipart() else []
        files = [ingest_file(p.get_filename() or "file", p.get_content_type(),
                             p.get_payload(decode=True) or b"")
                 for p in parts if p.get_param("name", header="content-disposition") == "files"]
        if not files:
            raise Fail(400, "No files uploaded")
        return {"success": True, "files": files,
                "appendix_markdown": "\n\n".join(f["markdown"] for f in files)}


ROUTES = {
    ("POST", "/api/auth/login"): "login", ("POST", "/api/auth/register"): "register",
    ("POST", "/api/auth/google"): "google", ("GET", "/api/auth/me"): "me",
    ("GET", "/api/chats"): "chat_list", ("POST", "/api/v1/chat/stream"): "chat_stream",
    ("GET", "/api/v1/vps/status"): "vps_status", ("POST", "/api/v1/vps/connect"): "vps_connect",
    ("POST", "/api/v1/vps/disconnect"): "vps_disconnect",
    ("POST", "/api/v1/uploads/ingest"): "ingest",
}

if __name__ == "__main__":
    port = int(sys.argv[1])
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"listening on 127.0.0.1:{port}", flush=True)
    server.serve_forever()

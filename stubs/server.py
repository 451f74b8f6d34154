#!/usr/bin/env python3
"""Stand-in for the quiz game's server (NOT the real server).

It answers the app's /api/v1/... calls on this machine so the app, its tests and
its CI can run without the real game server. Players, tokens, games and
challenges are kept in memory only while it runs; it reads the data set the app
ships (questions, categories, config, badges, images) and the Facebook stand-in
users in stubs/facebook_users.json.

Start it from the repository root:

    python3 stubs/server.py [--port 8765] [--data DIR] [--quiet]

--port  port to listen on at 127.0.0.1 (default 8765, the one the app's
        src/main/assets/settings.json names)
--data  data set to serve (default src/main/assets/data of this repository)
--quiet do not log one line per request to stderr

Python 3 standard library only.
"""

import argparse
import datetime
import hashlib
import hmac
import html
import json
import mimetypes
import os
import random
import re
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit, unquote

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DEFAULT_DATA = os.path.join(ROOT, "src", "main", "assets", "data")
FACEBOOK_USERS = os.path.join(ROOT, "stubs", "facebook_users.json")

GAME_SOLO, GAME_CHALLENGE, GAME_RESPONSE, GAME_RANDOM = 1, 2, 3, 4
# Fields of playerInfo that only the server sets.
SERVER_FIELDS = ("userId", "fbid", "email")


class ApiError(Exception):
    """A request the server refuses: answered as {"status":"fail","message":...}."""


def now():
    return datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def to_int(value, default=0):
    try:
        return int(float(value))
    except (TypeError, ValueError):
        return default


def read_json(path, default):
    try:
        with open(path, "r", encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return default


def hash_password(password, salt=None):
    salt = salt or os.urandom(16)
    digest = hashlib.pbkdf2_hmac("sha256", password.encode("utf-8"), salt, 50000)
    return salt.hex() + "$" + digest.hex()


def check_password(password, stored):
    salt, _, _ = stored.partition("$")
    return hmac.compare_digest(hash_password(password, bytes.fromhex(salt)), stored)


class Store:
    """Everything the server keeps, guarded by one lock."""

    def __init__(self, data_dir):
        self.data_dir = os.path.realpath(data_dir)
        self.lock = threading.Lock()
        self.players = {}      # userId -> {"info": playerInfo, "password": hash or None, "device": str}
        self.tokens = {}       # token -> userId
        self.games = []        # stored games, index = gameId - 1
        self.challenges = {}   # challengeId -> challenge
        self.matches = []      # finished random games
        self.offered = {}      # userId -> gameId last handed out by get_random_game
        self.played = {}       # userId -> set of gameIds played against
        self.next_user = 1
        self.next_challenge = 1

    # ---- data set ---------------------------------------------------------------------------

    def data_file(self, relative):
        """Path of a file inside the data dir, or None when it falls outside or is missing."""
        path = os.path.realpath(os.path.join(self.data_dir, relative))
        if os.path.commonpath([path, self.data_dir]) != self.data_dir or not os.path.isfile(path):
            return None
        return path

    def data_questions(self):
        return read_json(os.path.join(self.data_dir, "questions.json"), {})

    def data_version(self):
        return to_int(self.data_questions().get("version"), 0)

    def data_files(self):
        files = []
        for base, dirs, names in os.walk(self.data_dir):
            dirs.sort()
            for name in sorted(names):
                rel = os.path.relpath(os.path.join(base, name), self.data_dir)
                files.append(rel.replace(os.sep, "/"))
        return files

    def config(self):
        return read_json(os.path.join(self.data_dir, "config.json"), {})

    def categories(self):
        return read_json(os.path.join(self.data_dir, "categories.json"), {})

    # ---- players ----------------------------------------------------------------------------

    def player_by_token(self, token):
        user_id = self.tokens.get(token or "")
        if user_id is None:
            raise ApiError("invalid_token")
        return self.players[user_id]

    def find_player(self, key, value):
        if not value:
            return None
        for player in self.players.values():
            if str(player["info"].get(key, "")).lower() == str(value).lower():
                return player
        return None

    def new_player(self, name, gender, email, fbid, password=None):
        user_id = str(self.next_user)
        self.next_user += 1
        info = {"userId": user_id, "name": name, "gender": gender, "email": email,
                "fbid": fbid, "score": 0}
        player = {"info": info, "password": hash_password(password) if password else None,
                  "device": ""}
        self.players[user_id] = player
        return player

    def session(self, player, device=None):
        if device:
            player["device"] = device
        token = secrets.token_hex(16)
        self.tokens[token] = player["info"]["userId"]
        info = player["info"]
        return {"status": "success", "token": token, "playerInfo": dict(info),
                "askInfo": len(str(info.get("age", "")).strip()) == 0}

    # ---- games ------------------------------------------------------------------------------

    def normalize_questions(self, questions):
        """The sent question maps, with what they lack filled in from the data set."""
        known = {}
        data = self.data_questions()
        for q in data.get("questions", []):
            known[to_int(q.get("id"), -1)] = q
        result = []
        for sent in questions if isinstance(questions, list) else []:
            if not isinstance(sent, dict):
                raise ApiError("invalid_game")
            base = known.get(to_int(sent.get("id"), -1), {})
            q = {"version": data.get("version", 1), "answers": ["1", "2", "3", "4"]}
            for key in ("id", "question", "answer1", "answer2", "answer3", "answer4",
                        "correct", "image", "tags", "scoring"):
                if key in base:
                    q[key] = base[key]
            q.update(sent)
            for key in ("answers", "tags", "scoring"):
                if not isinstance(q.get(key), list):
                    raise ApiError("invalid_game")
            result.append(q)
        return result

    @staticmethod
    def performance(questions, score):
        """The game's score against the best possible one, 0..1000 (as GameInfo counts it)."""
        best = 0
        for i, q in enumerate(questions):
            scoring = q.get("scoring", [])
            top = to_int(scoring[3]) if len(scoring) > 3 else 0
            if i + 1 == len(questions) and len(scoring) > 4:
                best += int(top * to_int(scoring[4]) / 1000.0)
            else:
                best += top
        return int(1000.0 * score / best) if best > 0 else 0

    def store_game(self, player, body, questions, score):
        answers = body.get("answers")
        game = {"gameId": len(self.games) + 1, "userId": player["info"]["userId"],
                "category": str(body.get("category", "")), "gameType": to_int(body.get("gameType")),
                "questions": questions, "answers": answers if isinstance(answers, list) else [],
                "score": score, "date": now(), "perf": self.performance(questions, score)}
        self.games.append(game)
        return game

    def game_object(self, game):
        """The "game" object GameInfo.loadGame reads."""
        info = self.players[game["userId"]]["info"]
        return {"questions": game["questions"], "answers": game["answers"],
                "name": info.get("name", ""), "gender": info.get("gender", ""),
                "fbid": info.get("fbid", ""), "userId": info["userId"],
                "score": game["score"], "date": game["date"]}

    def name_of(self, user_id, fbid=""):
        if user_id in self.players:
            return self.players[user_id]["info"].get("name", "")
        for user in facebook_users().get("users", []):
            if fbid and user.get("id") == fbid:
                return user.get("name", "")
        return ""

    def is_receiver(self, challenge, info):
        if challenge["receiverId"]:
            return challenge["receiverId"] == info["userId"]
        return bool(info.get("fbid")) and challenge["receiverFbid"] == info.get("fbid")

    # ---- endpoints --------------------------------------------------------------------------

    def login(self, body):
        fbid = str(body.get("id", ""))
        user = next((u for u in facebook_users().get("users", []) if u.get("id") == fbid), None)
        if not fbid or user is None or user.get("token") != body.get("accessToken"):
            raise ApiError("invalid_facebook_token")
        player = self.find_player("fbid", fbid)
        if player is None:
            player = self.new_player(body.get("name") or user.get("name", ""),
                                     body.get("gender") or user.get("gender", ""),
                                     body.get("email") or user.get("email", ""), fbid)
        # Challenges sent to this Facebook id before the player existed become the player's.
        for challenge in self.challenges.values():
            if not challenge["receiverId"] and challenge["receiverFbid"] == fbid:
                challenge["receiverId"] = player["info"]["userId"]
        return self.session(player, body.get("androidRegistrationToken"))

    def email_login(self, body):
        email, password = str(body.get("email", "")).strip(), str(body.get("password", ""))
        if not email or not password:
            raise ApiError("missing_fields")
        player = self.find_player("email", email)
        if player is None:
            raise ApiError("unknown_email")
        if not player["password"] or not check_password(password, player["password"]):
            raise ApiError("wrong_password")
        return self.session(player, body.get("androidRegistrationToken"))

    def email_signup(self, body):
        name = str(body.get("name", "")).strip()
        email = str(body.get("email", "")).strip()
        password = str(body.get("password", ""))
        if not name or not email or not password:
            raise ApiError("missing_fields")
        if self.find_player("email", email) is not None:
            raise ApiError("email_taken")
        player = self.new_player(name, str(body.get("gender", "")), email, "", password)
        return self.session(player, body.get("androidRegistrationToken"))

    def save_player(self, body):
        player = self.player_by_token(body.get("token"))
        sent = body.get("playerInfo")
        if not isinstance(sent, dict):
            raise ApiError("missing_fields")
        for key, value in sent.items():
            if key not in SERVER_FIELDS:
                player["info"][key] = value
        player["info"]["score"] = to_int(player["info"].get("score"), 0)
        return {"status": "success"}

    def save_game(self, body):
        player = self.player_by_token(body.get("token"))
        info = player["info"]
        game_type = to_int(body.get("gameType"))
        if game_type not in (GAME_SOLO, GAME_CHALLENGE, GAME_RESPONSE, GAME_RANDOM):
            raise ApiError("invalid_game_type")
        questions = self.normalize_questions(body.get("questions"))
        answers = body.get("answers") if isinstance(body.get("answers"), list) else []
        if "score" in body:
            score = to_int(body.get("score"))
        else:
            score = sum(to_int(a.get("score")) for a in answers if isinstance(a, dict))
        reply = {"status": "success", "challengeId": 0}

        if game_type == GAME_CHALLENGE:
            if not questions:
                raise ApiError("invalid_game")
            opponent_id = str(body.get("opponentUserId") or "")
            fbid = str(body.get("opponentFbid") or "")
            if opponent_id not in self.players:
                found = self.find_player("fbid", fbid)
                opponent_id = found["info"]["userId"] if found else ""
            if opponent_id:
                fbid = self.players[opponent_id]["info"].get("fbid", "")
            elif not fbid:
                raise ApiError("unknown_opponent")
            if opponent_id == info["userId"] or (fbid and fbid == info.get("fbid")):
                raise ApiError("invalid_opponent")
            game = self.store_game(player, body, questions, score)
            challenge = {"challengeId": self.next_challenge, "category": game["category"],
                         "senderId": info["userId"], "receiverId": opponent_id,
                         "receiverFbid": fbid, "gameId": game["gameId"], "senderScore": score,
                         "receiverScore": None, "result": None, "date": game["date"],
                         "closed": None}
            self.next_challenge += 1
            self.challenges[challenge["challengeId"]] = challenge
            reply["challengeId"] = challenge["challengeId"]

        elif game_type == GAME_RESPONSE:
            challenge = self.challenges.get(to_int(body.get("challengeId"), -1))
            if challenge is None:
                raise ApiError("unknown_challenge")
            if not self.is_receiver(challenge, info):
                raise ApiError("not_allowed")
            if challenge["result"] is not None:
                raise ApiError("challenge_closed")
            sent = self.games[challenge["gameId"] - 1]
            self.store_game(player, body, questions or sent["questions"], score)
            challenge["receiverId"] = info["userId"]
            challenge["receiverScore"] = score
            # The result is the receiver's: won when the reply beats the challenge.
            challenge["result"] = ("won" if score > challenge["senderScore"] else
                                   "lost" if score < challenge["senderScore"] else "draw")
            challenge["closed"] = now()
            reply["challengeId"] = challenge["challengeId"]
            reply["result"] = challenge["result"]

        elif game_type == GAME_RANDOM:
            opponent = self.opponent_game(info["userId"], body)
            if opponent is None:
                raise ApiError("unknown_opponent")
            self.store_game(player, body, questions or opponent["questions"], score)
            self.played.setdefault(info["userId"], set()).add(opponent["gameId"])
            self.offered.pop(info["userId"], None)
            result = ("won" if score > opponent["score"] else
                      "lost" if score < opponent["score"] else "draw")
            match = {"challengeId": self.next_challenge, "category": opponent["category"],
                     "playerId": info["userId"], "opponentId": opponent["userId"],
                     "result": result, "date": now()}
            self.next_challenge += 1
            self.matches.append(match)
            reply["challengeId"] = match["challengeId"]
            reply["result"] = result

        else:
            if questions:
                self.store_game(player, body, questions, score)
        return reply

    def opponent_game(self, user_id, body):
        """The stored game a random game was played against."""
        opponent_id = str(body.get("opponentUserId") or "")
        if opponent_id not in self.players:
            found = self.find_player("fbid", body.get("opponentFbid"))
            opponent_id = found["info"]["userId"] if found else ""
        offered = self.offered.get(user_id)
        if offered and (not opponent_id or self.games[offered - 1]["userId"] == opponent_id):
            return self.games[offered - 1]
        category = str(body.get("category", ""))
        for game in reversed(self.games):
            if game["userId"] == opponent_id and game["category"] == category:
                return game
        return None

    def history(self, query):
        player = self.player_by_token(query.get("token"))
        info = player["info"]
        if query.get("userId") and query["userId"] != info["userId"]:
            raise ApiError("not_allowed")
        challenges, history = [], []
        for c in sorted(self.challenges.values(), key=lambda c: c["challengeId"], reverse=True):
            if c["senderId"] == info["userId"]:
                kind, other = "sent", self.name_of(c["receiverId"], c["receiverFbid"])
            elif self.is_receiver(c, info):
                kind, other = "received", self.name_of(c["senderId"])
            else:
                continue
            row = {"type": kind, "category": to_int(c["category"]),
                   "challengeId": c["challengeId"], "name": other,
                   "date": c["closed"] or c["date"]}
            if c["result"] is None:
                challenges.append(row)
            else:
                # The result is always the receiver's; the app swaps it for "sent" rows.
                row["result"] = c["result"]
                history.append(row)
        for m in self.matches:
            # The player who played against a stored game is the "receiving" side.
            if m["playerId"] == info["userId"]:
                kind, other = "received", self.name_of(m["opponentId"])
            elif m["opponentId"] == info["userId"]:
                kind, other = "sent", self.name_of(m["playerId"])
            else:
                continue
            history.append({"type": kind, "result": m["result"], "category": to_int(m["category"]),
                            "challengeId": m["challengeId"], "name": other, "date": m["date"]})
        history.sort(key=lambda row: (row["date"], row["challengeId"]), reverse=True)
        return {"status": "success", "challenges": challenges, "history": history}

    def challenge(self, query):
        player = self.player_by_token(query.get("token"))
        c = self.challenges.get(to_int(query.get("challengeId"), -1))
        if c is None:
            raise ApiError("unknown_challenge")
        if c["senderId"] != player["info"]["userId"] and not self.is_receiver(c, player["info"]):
            raise ApiError("not_allowed")
        return {"status": "success", "challengeId": c["challengeId"],
                "game": self.game_object(self.games[c["gameId"] - 1])}

    def get_random_game(self, body):
        player = self.player_by_token(body.get("token"))
        user_id = player["info"]["userId"]
        category = str(body.get("category", ""))
        wanted = to_int(body.get("performance"), 500)
        played = self.played.get(user_id, set())
        candidates = [g for g in self.games
                      if g["userId"] != user_id and g["category"] == category and g["questions"]]
        if not candidates:
            raise ApiError("no_game_found")
        # Games not yet played against first, then the closest performance; ties at random.
        candidates.sort(key=lambda g: (g["gameId"] in played, abs(g["perf"] - wanted),
                                       random.random()))
        game = candidates[0]
        self.offered[user_id] = game["gameId"]
        return {"status": "success", "game": self.game_object(game)}

    def rank(self, query):
        if query.get("token") and query["token"] not in self.tokens:
            raise ApiError("invalid_token", {"rank": []})
        players = [p["info"] for p in self.players.values()]
        if "at" in query:
            users = facebook_users().get("users", [])
            me = next((u for u in users if u.get("token") == query["at"]), None)
            if me is None:
                raise ApiError("invalid_facebook_token", {"rank": []})
            circle = {me["id"]} | set(me.get("friends", []))
            circle |= {u["id"] for u in users if me["id"] in u.get("friends", [])}
            players = [p for p in players if p.get("fbid") in circle]
        elif "field" in query:
            field = self.config().get("rank_field", "")
            players = [p for p in players
                       if field and str(p.get(field, "")) == query["field"] and query["field"]]
        players.sort(key=lambda p: (-to_int(p.get("score")), p.get("name", ""), to_int(p["userId"])))
        rows, last, place = [], None, 0
        for i, p in enumerate(players):
            score = to_int(p.get("score"))
            if score != last:
                place, last = i + 1, score
            rows.append([[str(p.get("name", "")), str(p.get("fbid", "")), str(p.get("gender", "")),
                          str(p["userId"])], score, place])
        return {"status": "success", "rank": rows}

    def news(self, base_url):
        """News items for the last months, made from the data set and the players."""
        today = datetime.date.today()
        cats = self.categories()
        names = cats.get("category_names", {})
        questions = self.data_questions().get("questions", [])
        per_cat = {}
        for q in questions:
            per_cat[str(q.get("category"))] = per_cat.get(str(q.get("category")), 0) + 1
        leader = max(self.players.values(), key=lambda p: to_int(p["info"].get("score")),
                     default=None)
        items = []
        months = []
        for back in range(3):
            y, m = today.year, today.month - back
            while m < 1:
                y, m = y - 1, m + 12
            months.append((y, m))
        texts = [("Nova versão %d das perguntas disponível, com %d perguntas"
                  % (self.data_version(), len(questions)), True)]
        for cid, name in sorted(names.items()):
            texts.append(("%s: %d perguntas para jogar e desafiar amigos"
                          % (name, per_cat.get(str(cid), 0)), len(texts) % 2 == 0))
        if leader is not None and to_int(leader["info"].get("score")) > 0:
            texts.append(("%s lidera o ranking geral com %d pontos"
                          % (leader["info"].get("name", ""), to_int(leader["info"].get("score"))),
                          True))
        texts.append(("%d jogadores cadastrados e %d desafios enviados"
                      % (len(self.players), len(self.challenges)), False))
        for i, (text, linked) in enumerate(texts):
            y, m = months[i % len(months)]
            day = 1 + (7 * (i // len(months)) + 3 * i) % 28
            if (y, m) == (today.year, today.month):
                day = min(day, today.day)
            item = {"text": text, "month": str(m), "day": str(day)}
            if linked:
                item["link"] = "%s/news/%d" % (base_url, i)
            items.append(((y, m), item))
        return months, items

    def calendar(self, base_url):
        months, items = self.news(base_url)
        calendar = []
        for y, m in months:
            news = [item for key, item in items if key == (y, m)]
            news.sort(key=lambda n: -int(n["day"]))
            if news:
                calendar.append({"month": str(m), "news": news})
        return {"status": "success", "calendar": calendar}

    def news_page(self, base_url, index):
        _, items = self.news(base_url)
        if index < 0 or index >= len(items):
            return None
        item = items[index][1]
        text = html.escape(item["text"])
        return ("<!DOCTYPE html><html lang=\"pt-BR\"><head><meta charset=\"utf-8\">"
                "<title>Notícia</title></head><body><h1>%s</h1><p>%s/%s</p>"
                "<p>Notícia gerada pelo servidor de teste do jogo.</p></body></html>"
                % (text, item["day"], item["month"]))


def facebook_users():
    return read_json(FACEBOOK_USERS, {})


class Handler(BaseHTTPRequestHandler):
    server_version = "QuizStandIn/1.0"
    protocol_version = "HTTP/1.1"
    quiet = False
    store = None

    def log_message(self, fmt, *args):
        if not self.quiet:
            line = re.sub(r"((?:token|at)=)[^&\s\"]+", r"\1***", fmt % args)
            sys.stderr.write("%s %s\n" % (self.log_date_time_string(), line))

    def send_body(self, code, data, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def send_json(self, obj, code=200):
        self.send_body(code, json.dumps(obj, ensure_ascii=False).encode("utf-8"),
                       "application/json; charset=utf-8")

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    break
                data += self.rfile.read(size)
                self.rfile.readline()
        else:
            data = self.rfile.read(to_int(self.headers.get("Content-Length"), 0))
        try:
            body = json.loads(data.decode("utf-8")) if data.strip() else {}
        except ValueError:
            raise ApiError("invalid_json")
        if not isinstance(body, dict):
            raise ApiError("invalid_json")
        return body

    def base_url(self):
        return "http://%s" % (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)

    def do_GET(self):
        self.handle_request("GET")

    def do_HEAD(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")

    def handle_request(self, method):
        url = urlsplit(self.path)
        path = url.path.rstrip("/") or "/"
        query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        store = self.store
        posts = {"/api/v1/login": store.login, "/api/v1/email_login": store.email_login,
                 "/api/v1/email_signup": store.email_signup,
                 "/api/v1/save_player": store.save_player, "/api/v1/save_game": store.save_game,
                 "/api/v1/get_random_game": store.get_random_game}
        gets = {"/api/v1/history": store.history, "/api/v1/challenge": store.challenge,
                "/api/v1/rank": store.rank}
        try:
            if method == "POST" and path in posts:
                body = self.read_body()
                with store.lock:
                    reply = posts[path](body)
            elif method == "GET" and path in gets:
                with store.lock:
                    reply = gets[path](query)
            elif method == "GET" and path == "/api/v1/calendar":
                with store.lock:
                    reply = store.calendar(self.base_url())
            elif method == "GET" and path == "/api/v1/data_version":
                reply = {"status": "success", "version": store.data_version(),
                         "files": store.data_files()}
            elif method == "GET" and path.startswith("/api/v1/data/"):
                file_path = store.data_file(unquote(path[len("/api/v1/data/"):]))
                if file_path is None:
                    self.send_json({"status": "fail", "message": "not_found"}, 404)
                    return
                with open(file_path, "rb") as f:
                    data = f.read()
                kind = mimetypes.guess_type(file_path)[0] or "application/octet-stream"
                self.send_body(200, data, kind)
                return
            elif method == "GET" and re.match(r"^/news/\d+$", path):
                with store.lock:
                    page = store.news_page(self.base_url(), int(path.split("/")[-1]))
                if page is None:
                    self.send_body(404, b"not found", "text/plain; charset=utf-8")
                else:
                    self.send_body(200, page.encode("utf-8"), "text/html; charset=utf-8")
                return
            elif method == "GET" and path == "/":
                reply = {"status": "success", "server": "stand-in game server"}
            else:
                self.send_json({"status": "fail", "message": "not_found"}, 404)
                return
        except ApiError as e:
            reply = {"status": "fail", "message": e.args[0]}
            if len(e.args) > 1:
                reply.update(e.args[1])
        except Exception as e:  # keep serving; the app sees a fail reply
            sys.stderr.write("error on %s: %r\n" % (path, e))
            self.send_json({"status": "fail", "message": "server_error"}, 500)
            return
        self.send_json(reply)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the quiz game's server.")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--data", default=DEFAULT_DATA)
    parser.add_argument("--quiet", action="store_true")
    args = parser.parse_args()
    Handler.store = Store(args.data)
    Handler.quiet = args.quiet
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    if not args.quiet:
        sys.stderr.write("stand-in game server on http://127.0.0.1:%d (data %s)\n"
                         % (args.port, Handler.store.data_dir))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()

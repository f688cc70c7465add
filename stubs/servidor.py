#!/usr/bin/env python3
# Stand-in pequeno do backend da competição, para correr e testar a app do juiz
# aqui (a app corre sob Robolectric nesta máquina). NÃO é o servidor real: só
# biblioteca padrão, estado em memória carregado de dados.json, sem segurança.
#
#   python3 stubs/servidor.py [--porta 8765] [--dados stubs/dados.json] [--validade SEGS]
#   python3 stubs/servidor.py org ACAO [args] [--porta 8765]     (lado da organização)
#       iniciar|parar|zerar|recomecar ID_WOD HEAT [HA_SEGS]
#       libertar ID_ARBITRO|TOKEN   ·   libertar pista ARENA PISTA
#       eventos
#   python3 stubs/servidor.py qrs [--dados ...]     (QRs de exemplo para estes dados)
#
# A app: base_url (Prefs.baseUrl) = http://127.0.0.1:PORTA/; cada script é POST JSON em
# <base_url>pages/atividades/juiz_app/scripts/<nome>.php.
import argparse
import collections
import hashlib
import json
import math
import os
import re
import secrets
import sys
import threading
import time
import traceback
import urllib.error
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

BASE = "/pages/atividades/juiz_app/scripts/"
TENTATIVAS = 3
BLOQUEIO_SEGS = 60
ACOES_HEAT = ("iniciar", "parar", "zerar", "recomecar")


class Falha(Exception):
    """Resposta {"ok": false, "erro": ..., "msg": ...}."""
    def __init__(self, erro, msg=""):
        super().__init__(erro)
        self.erro, self.msg = erro, msg


def agora_ms():
    return int(time.time() * 1000)


def inteiro(v):
    """Como toLongOrNull do Kotlin: só dígitos (com sinal opcional); senão ValueError."""
    if isinstance(v, bool) or not re.fullmatch(r"[+-]?[0-9]+", str(v).strip()):
        raise ValueError(v)
    return int(str(v).strip())


def ordem(v):
    """Ordena números como números e o resto como texto."""
    s = str(v)
    return (0, int(s), "") if s.isdigit() else (1, 0, s)


def ler_qr(texto):
    """Mesmos formatos que qr/Qr.kt: tipo pelo prefixo e pelo nº exato de campos."""
    c = str(texto or "").strip().split("|")
    tipo = {("RJ1", 5): "juiz", ("RL1", 6): "pista", ("RA1", 10): "atleta",
            ("RC1", 11): "combinado"}.get((c[0], len(c)))
    if not tipo:
        return None
    try:
        q = {"tipo": tipo, "box": c[1], "tor": inteiro(c[2])}
        if tipo in ("juiz", "combinado"):
            q["id_arbitro"] = inteiro(c[3])
        if tipo == "pista":
            q["arena"], q["pista"] = c[3], c[4]
        if tipo == "atleta":
            q["id_registo"] = inteiro(c[3])
        if tipo == "combinado":
            q["id_registo"] = inteiro(c[4])
    except ValueError:
        return None
    return q


def pin_valido(p):
    return isinstance(p, str) and re.fullmatch(r"[0-9]{4}", p) is not None


def pin_prova(pin):
    """"SALT.HEX" com HEX = sha256(SALT + pin), como Repositorio.pinConfere confere."""
    if not pin:
        return ""
    sal = secrets.token_hex(4)
    return sal + "." + hashlib.sha256((sal + str(pin)).encode()).hexdigest()


def quem(s):
    """Identidade de quem está pronto: o juiz (id_arbitro) ou, em modo pista, o token."""
    return ("pista", s["token"]) if s["modo"] == "pista" else ("juiz", s["id_arbitro"])


class Competicao:
    def __init__(self, dados, validade):
        self.lock = threading.Lock()
        self.validade = validade
        self.comp = dados["competicao"]
        self.juizes = {int(j["id_arbitro"]): dict(j, tentativas=TENTATIVAS, bloqueado_ate=0.0)
                       for j in dados["juizes"]}
        self.pistas = {(str(p["arena"]), str(p["pista"])) for p in dados["pistas"]}
        self.wods = {int(w["id_wod"]): w for w in dados["wods"]}
        self.registos = {int(r["id_registo"]): r for r in dados["registos"]}
        self.heats = {}           # (id_wod, heat) -> {"estado", "t0"}
        self.sessoes = {}         # token -> sessão
        self.prontos = {}         # id_registo -> sessão de quem está pronto nele
        self.eventos = {}         # uuid -> evento recebido (ordem de chegada)
        self.registados = set()   # id_registo com evento "final"

    # ── auxiliares ──
    def da_competicao(self, q):
        return q["box"] == str(self.comp["id_box"]) and q["tor"] == int(self.comp["id_tor"])

    def registo_de(self, id_registo):
        try:
            r = self.registos.get(inteiro(id_registo))
        except ValueError:
            r = None
        if r is None:
            raise Falha("registo_inexistente", f"registo {id_registo if id_registo is not None else '(em falta)'} não existe")
        return r

    @staticmethod
    def chave_heat(r):
        return (int(r["id_wod"]), str(r["heat"]))

    def heat(self, chave):
        return self.heats.setdefault(chave, {"estado": "por_iniciar", "t0": 0})

    def do_heat(self, chave):
        return [r for r in self.registos.values() if self.chave_heat(r) == chave]

    def contagem(self, chave):
        regs = self.do_heat(chave)
        return {"prontos": sum(1 for r in regs if int(r["id_registo"]) in self.prontos),
                "total": len(regs)}

    def sessao(self, c):
        tok = c.get("token")
        if not tok:
            raise Falha("sem_token", "pedido sem token")
        s = self.sessoes.get(str(tok))
        if s is None:
            raise Falha("sessao_invalida", "token desconhecido")
        if s["revogada"]:
            raise Falha("sessao_revogada", "libertado pela organização")
        if time.time() >= s["expira"]:
            raise Falha("sessao_expirada", "token expirado")
        return s

    def abrir_sessao(self, id_arbitro, nome, modo="", arena="", pista=""):
        s = {"token": secrets.token_hex(16), "expira": int(time.time()) + self.validade,
             "id_arbitro": id_arbitro, "nome": nome, "modo": modo, "arena": arena,
             "pista": pista, "revogada": False}
        self.sessoes[s["token"]] = s
        print(f"[login] {nome} ({modo or 'juiz'}) token {s['token'][:8]}…", flush=True)
        r = {k: s[k] for k in ("token", "expira", "id_arbitro", "nome", "modo", "arena", "pista")}
        return dict(r, competicao=self.comp["nome"])

    # ── scripts da app ──
    def login(self, c):
        q = ler_qr(c.get("qr"))
        if q is None or q["tipo"] == "atleta" or not self.da_competicao(q):
            raise Falha("qr_invalido", "QR não reconhecido nesta competição")
        if q["tipo"] == "pista":
            if (q["arena"], q["pista"]) not in self.pistas:
                raise Falha("qr_invalido", "pista inexistente")
            return self.abrir_sessao(0, f"Pista {q['pista']}", "pista", q["arena"], q["pista"])
        j = self.juizes.get(q["id_arbitro"])
        if j is None:
            raise Falha("juiz_nao_inscrito", f"árbitro {q['id_arbitro']} não inscrito")
        novo, pin = c.get("novo_pin"), c.get("pin")
        if novo is not None:
            if j["pin"]:
                raise Falha("pin_ja_definido", j["nome"])
            if not pin_valido(novo):
                raise Falha("pin_invalido", "o PIN tem de ter 4 dígitos")
            j["pin"] = novo
        elif pin is None or not j["pin"]:
            raise Falha("pin_necessario" if j["pin"] else "pin_por_definir", j["nome"])
        else:
            falta = math.ceil(j["bloqueado_ate"] - time.time())
            if falta > 0:
                raise Falha("pin_bloqueado", str(falta))
            if not pin_valido(pin):
                raise Falha("pin_invalido", "o PIN tem de ter 4 dígitos")
            if pin != j["pin"]:
                j["tentativas"] -= 1
                if j["tentativas"] <= 0:
                    j["tentativas"], j["bloqueado_ate"] = TENTATIVAS, time.time() + BLOQUEIO_SEGS
                    raise Falha("pin_bloqueado", str(BLOQUEIO_SEGS))
                raise Falha("pin_errado", str(j["tentativas"]))
            j["tentativas"] = TENTATIVAS
        r = self.abrir_sessao(j["id_arbitro"], j["nome"])
        if q["tipo"] == "combinado":
            r["id_registo"] = q["id_registo"]
        return r

    def registo(self, c, s):
        idr = c.get("id_registo")
        if c.get("qr") is not None:
            q = ler_qr(c["qr"])
            if q is None or q["tipo"] not in ("atleta", "combinado") or not self.da_competicao(q):
                raise Falha("qr_invalido", "não é um QR de atleta desta competição")
            idr = q["id_registo"]
        r = self.registo_de(idr)
        w = self.wods.get(int(r["id_wod"]))
        if w is None:
            raise Falha("prova_indefinida", f"WOD {r['id_wod']} não configurado")
        cadeia = []
        for idc in r.get("cadeia") or []:
            e = self.registos.get(int(idc))
            if e is None:
                continue
            we = self.wods.get(int(e["id_wod"]), {})
            cadeia.append({"id_registo": int(idc), "id_wod": int(e["id_wod"]),
                           "wod": we.get("titulo", ""), "tipos": we.get("tipos", {}),
                           "score_card": we.get("score_card", ""),
                           "prep_segs": we.get("prep_segs", 0),
                           "duracao_segs": we.get("duracao_segs", 0), "tb_rep": we.get("tb_rep", 0)})
        resp = {"id_registo": int(r["id_registo"]), "id_wod": int(r["id_wod"]),
                "heat": r["heat"], "lane": r["lane"], "nome": r["nome"], "wod": w["titulo"],
                "escalao": r.get("escalao") or w.get("escalao", ""), "tipos": w["tipos"],
                "score_card": w.get("score_card", ""), "pin_prova": pin_prova(r.get("pin_atleta")),
                "opts_rx": w.get("opts_rx", []), "prep_segs": w.get("prep_segs", 0),
                "duracao_segs": w.get("duracao_segs", 0), "tb_rep": w.get("tb_rep", 0),
                "auto_stop": bool(w.get("auto_stop")), "dir": w.get("dir", "asc"), "cadeia": cadeia}
        dono = self.prontos.get(int(r["id_registo"]))
        if dono is not None:
            resp["juiz_lane"] = {"nome": dono["nome"], "proprio": quem(dono) == quem(s)}
        return resp

    def pronto(self, c, s):
        r = self.registo_de(c.get("id_registo"))
        idr = int(r["id_registo"])
        dono = self.prontos.get(idr)
        if dono is not None and quem(dono) != quem(s) and not c.get("substituir"):
            raise Falha("lane_com_juiz", dono["nome"])
        if c.get("pronto", True):
            self.prontos[idr] = s
        else:
            self.prontos.pop(idr, None)
        return self.contagem(self.chave_heat(r))

    def estado(self, c, s):
        r = self.registo_de(c.get("id_registo"))
        chave = self.chave_heat(r)
        h = self.heat(chave)
        return dict(self.contagem(chave), estado=h["estado"], t0=h["t0"], agora_ms=agora_ms(),
                    pronto=int(r["id_registo"]) in self.prontos)

    def agenda(self, c, s):
        if s["modo"] != "pista":
            return {"linhas": []}
        regs = [r for r in self.registos.values()
                if str(r["arena"]) == s["arena"] and str(r["lane"]) == s["pista"]]
        regs.sort(key=lambda r: (str(r["data"]), int(r["hora"]), ordem(r["heat"]), int(r["id_registo"])))
        return {"linhas": [{
            "id_registo": int(r["id_registo"]), "id_wod": int(r["id_wod"]),
            "wod": self.wods.get(int(r["id_wod"]), {}).get("titulo", ""),
            "escalao": r.get("escalao", ""), "heat": r["heat"], "nome": r["nome"],
            "data": r["data"], "hora": int(r["hora"]),
            "iniciado": self.heat(self.chave_heat(r))["estado"] == "iniciado"} for r in regs]}

    def heats_(self, c, s):
        if c.get("id_wod") is None:
            return {"wods": [{"id_wod": i, "escalao": w.get("escalao", ""), "titulo": w["titulo"],
                              "estado": w.get("estado", "")} for i, w in sorted(self.wods.items())]}
        try:
            idw = inteiro(c["id_wod"])
        except ValueError:
            idw = None
        regs = sorted((r for r in self.registos.values() if int(r["id_wod"]) == idw),
                      key=lambda r: (ordem(r["heat"]), ordem(r["lane"])))
        return {"linhas": [{"id_registo": int(r["id_registo"]), "heat": r["heat"], "lane": r["lane"],
                            "nome": r["nome"], "registado": int(r["id_registo"]) in self.registados}
                           for r in regs]}

    def sync(self, c, s):
        lote = c.get("eventos") or []
        if not isinstance(lote, list):
            raise Falha("pedido_invalido", "eventos tem de ser uma lista")
        aceites, novos = [], collections.Counter()
        for e in lote:
            if not isinstance(e, dict) or not e.get("uuid"):
                continue
            u = str(e["uuid"])
            if u not in self.eventos:
                self.eventos[u] = dict(e, recebido_ms=agora_ms(), id_arbitro=s["id_arbitro"],
                                       origem=s["nome"])
                novos[str(e.get("tipo"))] += 1
                if e.get("tipo") == "final":
                    try:
                        self.registados.add(inteiro(e.get("id_registo")))
                    except ValueError:
                        pass
            aceites.append(u)
        tipos = ", ".join(f"{t}×{n}" for t, n in novos.items()) or "nenhum novo"
        print(f"[sync] {s['nome']}: {len(lote)} eventos, {len(aceites)} aceites ({tipos})", flush=True)
        return {"aceites": aceites}

    # ── organização ──
    def org(self, c):
        acao = c.get("acao")
        if acao in ACOES_HEAT:
            try:
                chave = (inteiro(c.get("id_wod")), str(c.get("heat")))
            except ValueError:
                chave = None
            if chave is None or not self.do_heat(chave):
                raise Falha("heat_inexistente", f"WOD {c.get('id_wod')} heat {c.get('heat')} sem registos")
            h = self.heat(chave)
            if acao == "iniciar" and h["estado"] == "iniciado":
                raise Falha("heat_ja_iniciado", "para recomeçar usa 'recomecar'")
            if acao in ("iniciar", "recomecar"):   # "ha_segs": arrancou há tantos segundos
                h.update(estado="iniciado", t0=agora_ms() - 1000 * int(c.get("ha_segs") or 0))
            elif acao == "parar":
                h.update(estado="parado", t0=0)
            else:
                h.update(estado="por_iniciar", t0=0)
                for r in self.do_heat(chave):
                    self.prontos.pop(int(r["id_registo"]), None)
            print(f"[org] {acao} WOD {chave[0]} heat {chave[1]} -> {h['estado']} t0={h['t0']}", flush=True)
            return dict(self.contagem(chave), id_wod=chave[0], heat=chave[1], **h)
        if acao == "libertar":
            if c.get("arena") is not None:
                alvo = lambda s: s["modo"] == "pista" and (s["arena"], s["pista"]) == (str(c["arena"]), str(c.get("pista")))
            elif str(c.get("alvo", "")).isdigit():
                alvo = lambda s: s["modo"] != "pista" and s["id_arbitro"] == int(c["alvo"])
            else:
                alvo = lambda s: s["token"] == str(c.get("alvo"))
            revogadas = [s for s in self.sessoes.values() if not s["revogada"] and alvo(s)]
            if not revogadas:
                raise Falha("nada_a_libertar", "nenhuma sessão ativa corresponde")
            for s in revogadas:
                s["revogada"] = True
            livres = [i for i, s in self.prontos.items() if s["revogada"]]
            for i in livres:
                del self.prontos[i]
            print(f"[org] libertar: {len(revogadas)} sessões revogadas, prontos retirados {livres}", flush=True)
            return {"revogadas": len(revogadas), "prontos_retirados": livres}
        if acao == "eventos":
            return {"eventos": list(self.eventos.values()), "registados": sorted(self.registados)}
        raise Falha("acao_desconhecida", str(acao))


class Pedidos(BaseHTTPRequestHandler):
    comp: Competicao = None

    def log_message(self, *args):
        pass  # o polling de estado.php é a cada segundo; só se registam logins, sync e org

    def responder(self, codigo, corpo):
        dados = json.dumps(corpo, ensure_ascii=False).encode("utf-8")
        self.send_response(codigo)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(dados)))
        self.end_headers()
        self.wfile.write(dados)

    def tratar(self, fn, corpo, com_sessao):
        try:
            with self.comp.lock:
                resp = fn(corpo, self.comp.sessao(corpo)) if com_sessao else fn(corpo)
            self.responder(200, dict(ok=True, **resp))
        except Falha as f:
            self.responder(200, {"ok": False, "erro": f.erro, "msg": f.msg})
        except Exception as e:  # falha do próprio stub: a app trata erro_servidor + alerta
            traceback.print_exc()
            self.responder(200, {"ok": False, "erro": "erro_servidor", "msg": repr(e), "alerta": repr(e)})

    def do_GET(self):
        if self.path.split("?")[0] == "/org/eventos":
            self.tratar(self.comp.org, {"acao": "eventos"}, False)
        else:
            self.responder(404, {"ok": False, "erro": "desconhecido"})

    def do_POST(self):
        caminho = self.path.split("?")[0]
        bruto = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        c = self.comp
        scripts = {"login.php": (c.login, False), "registo.php": (c.registo, True),
                   "pronto.php": (c.pronto, True), "estado.php": (c.estado, True),
                   "agenda.php": (c.agenda, True), "heats.php": (c.heats_, True),
                   "sync.php": (c.sync, True)}
        if caminho == "/org":
            fn, com_sessao = c.org, False
        elif caminho.startswith(BASE) and caminho[len(BASE):] in scripts:
            fn, com_sessao = scripts[caminho[len(BASE):]]
        else:
            return self.responder(404, {"ok": False, "erro": "desconhecido"})
        try:
            corpo = json.loads(bruto.decode("utf-8"))
            if not isinstance(corpo, dict):
                raise ValueError("não é um objeto JSON")
        except ValueError as e:
            return self.responder(400, {"ok": False, "erro": "json_invalido", "msg": str(e)})
        self.tratar(fn, corpo, com_sessao)


def servir(args):
    with open(args.dados, encoding="utf-8") as f:
        Pedidos.comp = Competicao(json.load(f), args.validade)
    try:
        srv = ThreadingHTTPServer(("127.0.0.1", args.porta), Pedidos)
    except OSError as e:
        print(f"não consegui abrir 127.0.0.1:{args.porta}: {e.strerror}", file=sys.stderr)
        return 1
    print(f"a servir em http://127.0.0.1:{args.porta}/", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()
    return 0


def cliente_org(resto, porta):
    uso = ("uso: org iniciar|parar|zerar|recomecar ID_WOD HEAT [HA_SEGS] | libertar ID_ARBITRO|TOKEN"
           " | libertar pista ARENA PISTA | eventos")
    acao, a = (resto[0], resto[1:]) if resto else ("", [])
    if acao in ACOES_HEAT and len(a) in (2, 3):
        corpo = {"acao": acao, "id_wod": a[0], "heat": a[1], "ha_segs": a[2] if a[2:] else 0}
    elif acao == "libertar" and len(a) == 3 and a[0] == "pista":
        corpo = {"acao": acao, "arena": a[1], "pista": a[2]}
    elif acao == "libertar" and len(a) == 1:
        corpo = {"acao": acao, "alvo": a[0]}
    elif acao == "eventos" and not a:
        corpo = {"acao": acao}
    else:
        print(uso, file=sys.stderr)
        return 2
    pedido = urllib.request.Request(f"http://127.0.0.1:{porta}/org", data=json.dumps(corpo).encode(),
                                    headers={"Content-Type": "application/json"})
    try:
        with urllib.request.urlopen(pedido, timeout=5) as r:
            resp = json.load(r)
    except urllib.error.HTTPError as e:
        resp = json.load(e)
    except urllib.error.URLError as e:
        print(f"sem ligação ao stub em 127.0.0.1:{porta}: {e.reason}", file=sys.stderr)
        return 2
    print(json.dumps(resp, ensure_ascii=False, indent=2))
    return 0 if resp.get("ok") else 1


def qrs(caminho):
    with open(caminho, encoding="utf-8") as f:
        d = json.load(f)
    box, tor = d["competicao"]["id_box"], d["competicao"]["id_tor"]
    juiz1 = d["juizes"][0]["id_arbitro"]
    wods = {w["id_wod"]: w["titulo"] for w in d["wods"]}
    for j in d["juizes"]:
        print(f"juiz {j['nome']}:  RJ1|{box}|{tor}|{j['id_arbitro']}|x")
    for p in d["pistas"]:
        print(f"pista {p['arena']}/{p['pista']}:  RL1|{box}|{tor}|{p['arena']}|{p['pista']}|x")
    for r in d["registos"]:
        campos = (f"{r['id_registo']}|{r['heat']}|{r['lane']}|{r['nome']}|"
                  f"{wods.get(r['id_wod'], '')}|{pin_prova(r.get('pin_atleta'))}|x")
        print(f"atleta {r['id_registo']}:  RA1|{box}|{tor}|{campos}")
        print(f"combinado juiz {juiz1} + {r['id_registo']}:  RC1|{box}|{tor}|{juiz1}|{campos}")
    return 0


def main():
    ap = argparse.ArgumentParser(description="Stand-in do backend da competição (só para testes).")
    ap.add_argument("comando", nargs="*", help="vazio = servir; 'org ACAO ...'; 'qrs'")
    ap.add_argument("--porta", type=int, default=8765)
    ap.add_argument("--dados", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "dados.json"))
    ap.add_argument("--validade", type=int, default=12 * 3600, help="validade das sessões em segundos")
    args = ap.parse_intermixed_args()
    if not args.comando:
        return servir(args)
    if args.comando[0] == "org":
        return cliente_org(args.comando[1:], args.porta)
    if args.comando == ["qrs"]:
        return qrs(args.dados)
    ap.print_usage(sys.stderr)
    return 2


if __name__ == "__main__":
    sys.exit(main())

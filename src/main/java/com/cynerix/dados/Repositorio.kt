package com.cynerix.dados

import android.content.Context
import com.cynerix.rede.Api
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

/**
 * Índice do primeiro cap acumulado ainda não atingido por decorridoMs;
 * se todos foram atingidos, devolve o último índice (0 para lista vazia).
 */
fun eloPara(decorridoMs: Long, capsAcumulados: List<Long>): Int {
    if (capsAcumulados.isEmpty()) return 0
    // With caps [60000, 120000], 90000 ms gives 1, and so does 120000 ms or more, since the last
    // index is kept.
    val idx = capsAcumulados.indexOfFirst { decorridoMs < it }
    return if (idx < 0) capsAcumulados.lastIndex else idx
}

/**
 * Eventos que continuam em vigor: cada "A" (anulação) ou evento que anula
 * retira o último evento vivo da pilha.
 */
fun atosVivos(todos: List<Evento>): List<Evento> {
    val pilha = ArrayList<Evento>()
    for (e in todos) {
        // Undo events are never pushed themselves, so an undo cannot itself be undone.
        if (e.tipo == "A" || e.anula) {
            // Desfazer remove o último evento vivo (LIFO); com a pilha vazia
            // não tem efeito.
            if (pilha.isNotEmpty()) pilha.removeAt(pilha.lastIndex)
            continue
        }
        pilha += e
    }
    return pilha
}


/**
 * Repositório: junta a escrita local (cada ação do juiz vira um Evento) e a leitura.
 * Os eventos ficam gravados no aparelho e só depois, em sincronizar(), são enviados ao servidor.
 */
class Repositorio(ctx: Context) {
    private val bd = BaseDados.obter(ctx)
    val prefs = Prefs(ctx)
    val api = Api(prefs)
    val eventos = bd.eventos()
    val registos = bd.registos()

    // ── O juiz corrige a CONTAGEM. Cada +1/-1 vira um EVENTO; o total é o VALOR do último. Nunca apaga nada.
    suspend fun registarRep(idRegisto: Long, delta: Int): Long {
        val atual = totalReps(idRegisto)
        val novo = (atual + delta).coerceAtLeast(0L)   // o contador nunca fica abaixo de 0
        return inserirRep(idRegisto, novo, anula = false)
    }

    private suspend fun inserirRep(idRegisto: Long, novo: Long, anula: Boolean): Long {
        eventos.inserir(
            Evento(
                uuid = UUID.randomUUID().toString(),
                idRegisto = idRegisto,
                tipo = if (anula) "A" else "R",   // a correção é um ato "A" que atosVivos desempilha
                seq = eventos.ultimoSeq(idRegisto) + 1,
                valor = novo.toString(),
                ms = msDesdeArranque(idRegisto),
                payload = null,
                ts = System.currentTimeMillis(),
            ),
        )
        return novo
    }

    suspend fun totalReps(idRegisto: Long): Long =
        atosVivos(idRegisto).lastOrNull { it.tipo == "R" }?.valor?.toLongOrNull() ?: 0L

    /** Atos ainda "valendo" neste registo (os não anulados). */
    private suspend fun atosVivos(idRegisto: Long): List<Evento> =
        com.cynerix.dados.atosVivos(eventos.atosDoJuiz(idRegisto))

    /** Desfaz a ÚLTIMA ação do juiz NESTE registo GRAVANDO A CORREÇÃO (não apaga), e devolve o total. */
    suspend fun anularUltimaRep(idRegisto: Long): Long {
        val vivos = atosVivos(idRegisto).toMutableList()
        return if (vivos.isNotEmpty()) {
            vivos.removeAt(vivos.lastIndex)
            val alvo = vivos.lastOrNull { it.tipo == "R" }?.valor?.toLongOrNull() ?: 0L
            inserirRep(idRegisto, alvo, anula = true)
        } else totalReps(idRegisto)
    }

    /** Tempo (ms desde o arranque) em que a contagem atingiu `alvo`. */
    suspend fun msDaRep(idRegisto: Long, alvo: Int): Long? {
        if (alvo <= 0) return null
        var anterior = 0L
        var msInicio: Long? = null
        for (r in atosVivos(idRegisto).filter { it.tipo == "R" }) {
            val novo = r.valor?.toLongOrNull() ?: continue
            if (anterior < alvo && novo >= alvo) msInicio = r.ms
            anterior = novo
        }
        return msInicio
    }

    // ── ms decorridos desde o arranque do registo, corrigidos pelo desvio do relógio ──
    private suspend fun msDesdeArranque(idRegisto: Long): Long? {
        val r = registos.porId(idRegisto) ?: return null
        return if (r.t0 > 0) (System.currentTimeMillis() + r.desvioRelogio - r.t0) else null
    }

    /** "Errei esta" na TENTATIVA: anula os atos da tentativa e reabre o registo. */
    suspend fun anularTentativa(idRegisto: Long) {
        eventos.anularTentativa(idRegisto)
        registos.reabrir(idRegisto)
    }

    // ── Movimentos: cada avanço marca a contagem atual ──
    /** Fronteiras de movimento VIVAS (contagens de fecho), em ordem: os avanços ("G") que atosVivos deixa. */
    suspend fun fronteirasMovimento(idRegisto: Long): List<Int> {
        val pilha = ArrayList<Int>()
        for (r in atosVivos(idRegisto)) {
            when (r.tipo) {
                "G" -> pilha.add(r.valor?.toIntOrNull() ?: 0)
            }
        }
        return pilha
    }

    /** Marca um movimento: grava a fronteira na contagem ATUAL. */
    suspend fun avancarMovimento(idRegisto: Long) {
        val total = totalReps(idRegisto)
        eventos.inserir(
            Evento(
                uuid = UUID.randomUUID().toString(), idRegisto = idRegisto, tipo = "G",
                seq = eventos.ultimoSeq(idRegisto) + 1, valor = total.toString(),
                ms = msDesdeArranque(idRegisto), payload = null, ts = System.currentTimeMillis(),
            ),
        )
    }

    /** Desfaz o ÚLTIMO movimento (recua a marcação). */
    suspend fun anularAvancoMovimento(idRegisto: Long) {
        if (fronteirasMovimento(idRegisto).isEmpty()) return
        eventos.inserir(
            Evento(
                uuid = UUID.randomUUID().toString(), idRegisto = idRegisto, tipo = "A",
                seq = eventos.ultimoSeq(idRegisto) + 1, valor = null,
                ms = msDesdeArranque(idRegisto), payload = null, ts = System.currentTimeMillis(),
            ),
        )
    }

    /** O ÚLTIMO ato vivo é uma "Marcar movimento"? */
    suspend fun ultimoAtoFoiAvanco(idRegisto: Long): Boolean = atosVivos(idRegisto).lastOrNull()?.tipo == "G"

    suspend fun registarFinal(
        idRegisto: Long, classe: String?, rx: String?,
        r1a: String?, r1b: String?, r2a: String?, r2b: String?, r3a: String?, r3b: String?,
        nota: String?, pin: String?,               // nota = observações; pin = PIN que o juiz usou, guardado no payload
    ) {
        val payload = JSONObject().apply {
            put("class", classe); put("rx", rx)
            put("r1a", r1a); put("r1b", r1b); put("r2a", r2a); put("r2b", r2b); put("r3a", r3a); put("r3b", r3b)
            put("nota", nota); put("pin", pin)
        }
        eventos.inserir(
            Evento(uuid = UUID.randomUUID().toString(), idRegisto = idRegisto, tipo = "final",
                seq = eventos.ultimoSeq(idRegisto) + 1, valor = null, ms = msDesdeArranque(idRegisto),
                payload = payload.toString(), ts = System.currentTimeMillis()),
        )
        registos.fechar(idRegisto)
    }

    /** Regista uma tentativa de carga (kg) com o respetivo estado. */
    suspend fun registarCarga(idRegisto: Long, kg: String?, estado: String?) {
        eventos.inserir(
            Evento(uuid = UUID.randomUUID().toString(), idRegisto = idRegisto, tipo = if (estado == "tentativa") "PI" else "PL",
                seq = eventos.ultimoSeq(idRegisto) + 1, valor = kg, ms = msDesdeArranque(idRegisto),
                payload = JSONObject().put("estado", estado).toString(), ts = System.currentTimeMillis()),
        )
    }

    /** O MELHOR kg = maior carga com estado `ok`. */
    suspend fun melhorCarga(idRegisto: Long): String? =
        eventos.eventosCarga(idRegisto)
            .filter { runCatching { JSONObject(it.payload ?: "").optString("estado") }.getOrDefault("") == "ok" }
            .maxByOrNull { it.valor?.replace(',', '.')?.toDoubleOrNull() ?: 0.0 }?.valor

    // ── PIN do juiz: a prova tem o formato "salt.sha256(salt+pin)" (prefixo em hex). Validação LOCAL, sem rede. ──
    fun pinConfere(pinProva: String, digitado: String): Boolean {
        if (pinProva.isBlank()) return true                 // sem PIN → segue (não trava)
        val partes = pinProva.split(".")
        if (partes.size != 2) return true                   // formato desconhecido → segue (não trava)
        val salt = partes[0]; val esperado = partes[1]
        val md = MessageDigest.getInstance("SHA-256").digest((salt + digitado).toByteArray())
        val hex = md.joinToString("") { "%02x".format(it) }
        return hex.take(esperado.length).equals(esperado, ignoreCase = true)
    }

    // ── Sync: envia a fila por lotes (no máximo 20) até ficar vazia ──
    suspend fun sincronizar(): Boolean {
        repeat(20) {
            if (!enviarUmLote()) return false
            if (eventos.porSincronizar().isEmpty()) return true
        }
        return false
    }

    private suspend fun enviarUmLote(): Boolean {
        val pendentes = eventos.porSincronizar()
        if (pendentes.isEmpty()) return true
        if (!prefs.sessaoValida()) return false
        val arr = JSONArray()
        pendentes.forEach { a ->
            arr.put(JSONObject().apply {
                put("uuid", a.uuid); put("id_registo", a.idRegisto); put("tipo", a.tipo); put("seq", a.seq)
                a.valor?.let { put("valor", it) }; a.ms?.let { put("ms", it) }
                a.payload?.let { put("payload", JSONObject(it)) }; put("ts", a.ts)
            })
        }
        val r = api.sync(arr)
        if (!r.ok) return false
        val aceites = r.json.optJSONArray("aceites") ?: return false
        val ids = (0 until aceites.length()).map { aceites.getString(it) }
        if (ids.isNotEmpty()) eventos.marcarSincronizados(ids)
        return ids.size == pendentes.size
    }
}

package com.cynerix.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cynerix.dados.Registo
import com.cynerix.dados.Repositorio
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray

class JuizViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = Repositorio(application)

    // ── Estado de navegação ───────────────────────────────────────────────────
    private val _passo = MutableStateFlow(Passo.CHAMADA)
    private val _registo = MutableStateFlow<Registo?>(null)

    // ── Estado de contagem ────────────────────────────────────────────────────
    private val _reps = MutableStateFlow(0L)
    private val _prontos = MutableStateFlow(0 to 0)

    private val _arrancou = MutableStateFlow(false)
    private val _ligacao = MutableStateFlow(true)
    private val _prontoConfirmado = MutableStateFlow(false)
    private val _fronteiras = MutableStateFlow<List<Int>>(emptyList())
    private val _tempoEsgotado = MutableStateFlow(false)

    // ── Pré-preenchimento de score ────────────────────────────────────────────
    private val _prefill = MutableStateFlow<Prefill?>(null)

    // ── Coordenação de juízes por lane ────────────────────────────────────────
    // Preenchido quando o servidor responde que a lane já tem outro juiz.
    private val _juizLane = MutableStateFlow<String?>(null)

    // ── Melhor carga anterior (só para t1=c) ──────────────────────────────────
    // Carregada no polling quando o heat arranca.
    private val _melhorCarga = MutableStateFlow<String?>(null)

    val melhorCarga: StateFlow<String?> = _melhorCarga.asStateFlow()

    private val _tentativa = MutableStateFlow<String?>(null)
    private val _avisoHeat = MutableStateFlow("")

    private var substituirLane = false

    private var pollJob: Job? = null

    /**
     * Grava localmente um registo por elo da cadeia recebida, com os dados
     * de heat, lane, atleta e prova herdados do registo base.
     *
     * Devolve os id_registo guardados, por ordem e separados por vírgula, ou
     * "" se não veio cadeia.
     */
    private suspend fun guardarCadeia(registo: Registo, array: JSONArray?): String {
        if (array == null || array.length() == 0) return ""
        val ids = mutableListOf<Long>()
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            // Elements without a positive id_registo are skipped and left out of the result, so
            // the list can be shorter than the array.
            val id = o.optLong("id_registo", 0L)
            if (id > 0L) {
                val tipos = o.optJSONObject("tipos")
                repo.registos.guardar(
                    Registo(
                        idRegisto = id,
                        idTor = registo.idTor,
                        idWod = o.optLong("id_wod", 0L),
                        heat = registo.heat,
                        lane = registo.lane,
                        nome = registo.nome,
                        wod = o.optString("wod"),
                        t1 = tipos?.optString("t1") ?: "",
                        t2 = tipos?.optString("t2") ?: "",
                        t3 = tipos?.optString("t3") ?: "",
                        scoreCard = o.optString("score_card"),
                        pinProva = registo.pinProva,
                        optsRx = registo.optsRx,
                        prepSegs = o.optInt("prep_segs", 0),
                        duracaoSegs = o.optInt("duracao_segs", 0),
                        tbRep = o.optInt("tb_rep", 0),
                        autoStop = registo.autoStop,
                        dir = registo.dir,
                        escalao = registo.escalao,
                    )
                )
                ids.add(id)
            }
        }
        // For example, saved ids 12 and 15 give "12,15".
        return ids.joinToString(",")
    }

    /**
     * Returns the Job so a caller can wait until readiness has been set up.
     */
    fun marcarPronto(substituir: Boolean = false): Job =
        viewModelScope.launch {
            val reg = _registo.value ?: return@launch
            // Set before polling starts because every later call to pronto in the loop reads this
            // flag.
            substituirLane = substituir
            _passo.value = Passo.ESPERA
            // Cleared so the loop announces readiness again instead of skipping straight to the
            // estado queries.
            _prontoConfirmado.value = false
            iniciarPolling(reg.idRegisto)
        }

    // Assinala a presença do juiz no servidor até ser confirmada e consulta o
    // estado do heat a cada segundo até ele arrancar.
    private fun iniciarPolling(idRegisto: Long) {
        // Cancels any earlier loop so that a new call to marcarPronto, for example after CONFIRMAR
        // with substituir = true, never leaves two loops polling the same registo.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (true) {
                // Estar pronto ainda NÃO é o arranque: o cronómetro só começa
                // quando o estado vier "iniciado".
                if (!_prontoConfirmado.value) {
                    // Repeated on every pass until it succeeds. Errors other than lane_com_juiz
                    // are simply retried a second later.
                    val p = repo.api.pronto(idRegisto, true, substituirLane)
                    if (p.ok) {
                        _prontoConfirmado.value = true
                        // The pair is (prontos, total), and a missing field counts as 0.
                        _prontos.value = p.json.optInt("prontos") to p.json.optInt("total")
                    } else if (p.erro == "lane_com_juiz") {
                        // Outro juiz já tem esta lane: parar o polling e pedir confirmação
                        _juizLane.value = p.msg.ifBlank { "outro juiz" }
                        _passo.value = Passo.CONFIRMAR
                        return@launch
                    }
                }
                // These timestamps are taken right around the estado call, so the round trip of
                // the request stays bounded by antes and recebido.
                val antes = System.currentTimeMillis()
                val r = repo.api.estado(idRegisto)
                val recebido = System.currentTimeMillis()
                // Sessão caducada: parar o polling.
                if (sessaoCaducou(r)) return@launch
                // Reflects only the latest estado result; a failed pronto call does not change it.
                _ligacao.value = r.ok
                if (r.ok) {
                    _prontos.value = r.json.optInt("prontos") to r.json.optInt("total")
                    // O heat foi reposto a zero depois de o juiz estar pronto:
                    // anula a corrida local e volta ao início do heat.
                    if (_prontoConfirmado.value && !r.json.optBoolean("pronto", true)) {
                        anularCorridaToda(idRegisto)
                        voltarAoInicioDoHeat(
                            "A organização repôs este heat a zero.\n\n" +
                                "Deixaste de estar pronto nesta pista. " +
                                "Escolhe a prova outra vez e volta a carregar em PRONTO."
                        )
                        return@launch
                    }
                    val t0 = r.json.optLong("t0")
                    // Both conditions are needed. "iniciado" with a t0 of 0 or missing keeps the
                    // loop polling.
                    if (r.json.optString("estado") == "iniciado" && t0 > 0L) {
                        // Um t0 diferente do já guardado significa que o heat recomeçou.
                        val anterior = repo.registos.porId(idRegisto)
                        // A restart is only a stored non-zero t0 that differs from the new one;
                        // the first start, with nothing stored yet, is not a restart. This check
                        // has to run before marcarArranque overwrites the stored t0.
                        val recomeco = (anterior?.t0 ?: 0L) > 0L && anterior!!.t0 != t0
                        if (recomeco) {
                            // Descarta a tentativa anterior e recarrega reps e fronteiras.
                            anularCorridaToda(idRegisto)
                            _reps.value = repo.totalReps(idRegisto)
                            _fronteiras.value = repo.fronteirasMovimento(idRegisto)
                            // Limpa os dados da tentativa anterior e avisa o juiz.
                            _prefill.value = null
                            _melhorCarga.value = null
                            _tentativa.value = null
                            _avisoHeat.value = "Este heat recomeçou.\n\n" +
                                "O cronómetro voltou a zero e as reps da " +
                                    "tentativa anterior deixaram de contar. " +
                                    "Começa a contar de novo."
                        }
                        // Desvio entre o relógio do servidor e o do dispositivo
                        val desvio = desvioDoServidor(
                            r.json.optLong("agora_ms"), antes, recebido
                        )
                        repo.registos.marcarArranque(idRegisto, t0, desvio)
                        // Reloaded after marcarArranque so the exposed registo carries the stored
                        // t0.
                        _registo.value = repo.registos.porId(idRegisto)
                        _arrancou.value = true
                        _tempoEsgotado.value = false
                        _passo.value = Passo.CONTAGEM
                        iniciarRelogio(idRegisto)
                        vigiarReinicio(idRegisto)
                        // Para t1=c, buscar a melhor carga anterior
                        if (_registo.value?.t1 == "c") {
                            _melhorCarga.value = repo.melhorCarga(idRegisto)
                        }
                        // The loop ends once the heat has started and is not resumed here.
                        return@launch
                    }
                }
                // Also reached when estado fails, so failed polls are retried at the same
                // one-second rate.
                delay(1000L)
            }
        }
    }
}

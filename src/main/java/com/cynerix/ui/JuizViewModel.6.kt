package com.cynerix.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cynerix.cartao.Cartao
import com.cynerix.dados.Registo
import com.cynerix.dados.Repositorio
import com.cynerix.rede.SyncWorker
import com.cynerix.rede.Voz
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class JuizViewModel(app: Application) : AndroidViewModel(app) {

    val repo = Repositorio(app)

    private val _passo = MutableStateFlow(Passo.LOGIN)

    private fun vigiarReinicio(idRegisto: Long) {
        // Only one watcher runs at a time. A new registo replaces the previous loop.
        vigiaJob?.cancel()
        vigiaJob = viewModelScope.launch {
            while (true) {
                // The wait comes first, so the first check happens 5 s after start.
                delay(5_000)
                // These timestamps, taken right before and after the request, go with the server's
                // agora_ms to desvioDoServidor.
                val antes = System.currentTimeMillis()
                val r = repo.api.estado(idRegisto)
                val depois = System.currentTimeMillis()
                // An expired session ends this watcher for good, and it is checked before ok.
                if (sessaoCaducou(r)) return@launch
                // A failed request only marks the connection as down and keeps polling, leaving
                // heat state untouched.
                if (!r.ok) { _ligacao.value = false; continue }
                _ligacao.value = true

                val estado = r.json.optString("estado")
                val t0Novo = r.json.optLong("t0")

                // With no local registo, this round is skipped and polling continues.
                val atual = repo.registos.porId(idRegisto) ?: continue
                // Heat já não está a decorrer (estado diferente de "iniciado" ou sem t0):
                // foi a organização a pará-lo.
                if (estado != "iniciado" || t0Novo <= 0) {
                    relogioJob?.cancel()
                    // Long.MIN_VALUE means "no time to show", the same as the initial value.
                    _tempoMs.value = Long.MIN_VALUE
                    _tempoEsgotado.value = false
                    _arrancou.value = false

                    // A missing "pronto" counts as still ready.
                    if (r.json.optBoolean("pronto", true)) {
                        // Organização parou mas o juiz continua pronto: ficar em ESPERA
                        // e voltar a sondar o servidor.
                        _registo.value = repo.registos.porId(idRegisto)
                        _avisoHeat.value =
                            "A organização parou este heat.\n\n" +
                            "Continuas pronto nesta pista — não é preciso ler nada outra " +
                            "vez. Quando eles recomeçarem, a contagem arranca sozinha."
                        _passo.value = Passo.ESPERA
                        // Polling takes over from here, so this watcher stops.
                        iniciarPolling(idRegisto)
                        return@launch
                    }

                    // Parada com reps a zero: anular a corrida toda, limpar o arranque
                    // local e voltar ao início do heat.
                    anularCorridaToda(idRegisto)
                    // Zero for both t0 and offset clears the local start.
                    repo.registos.marcarArranque(idRegisto, 0, 0)
                    voltarAoInicioDoHeat(
                        "A organização repôs este heat a zero.\n\n" +
                        "O que estava registado deixou de contar. Escolhe a prova outra " +
                        "vez e fica pronto."
                    )
                    return@launch
                }

                // Heat a decorrer: se o `t0` mudou, o heat foi recomeçado e o relógio
                // é re-baseado.
                if (t0Novo != atual.t0) {
                    // A changed t0 means a restart. The start is stored with the new clock offset
                    // before the old run is voided and the state reloaded.
                    val delta = desvioDoServidor(r.json.optLong("agora_ms"), antes, depois)
                    repo.registos.marcarArranque(idRegisto, t0Novo, delta)
                    // Recomeçar anula tudo o que estava registado e recarrega o estado.
                    anularCorridaToda(idRegisto)
                    _reps.value = repo.totalReps(idRegisto)
                    _fronteiras.value = repo.fronteirasMovimento(idRegisto)
                    _cartao.value = Cartao.parse(repo.registos.porId(idRegisto)?.scoreCard.orEmpty())
                    _registo.value = repo.registos.porId(idRegisto)
                    _tempoEsgotado.value = false
                    _prefill.value = null
                    _melhorCarga.value = null
                    _tentativa.value = null
                    _avisoHeat.value =
                        "Este heat recomeçou.\n\n" +
                        "O cronómetro voltou a zero e as reps da tentativa anterior deixaram " +
                        "de contar. Começa a contar de novo."
                    _passo.value = Passo.CONTAGEM
                    iniciarRelogio(idRegisto)
                }
            }
        }
    }

    /** Limpa o aviso do heat. */
    fun limparAvisoHeat() {
        _avisoHeat.value = null
    }

    private val _registo = MutableStateFlow<Registo?>(null)
    val registo: StateFlow<Registo?> = _registo
    private val _reps     = MutableStateFlow(0L)

    private val _arrancou   = MutableStateFlow(false)
    private val _ligacao    = MutableStateFlow(true)
    private val _cartao     = MutableStateFlow<Cartao?>(null)
    private val _fronteiras = MutableStateFlow<List<Int>>(emptyList())
    private val _tempoMs    = MutableStateFlow(Long.MIN_VALUE)
    private val _tempoEsgotado = MutableStateFlow(false)
    private val _prefill    = MutableStateFlow<Prefill?>(null)
    private val _melhorCarga= MutableStateFlow<String?>(null)
    private val _tentativa  = MutableStateFlow<String?>(null)
    private val _avisoHeat  = MutableStateFlow<String?>(null)

    private var relogioJob: Job? = null
    private var vigiaJob: Job? = null

    private val voz by lazy { Voz(getApplication<Application>()) }

    private val _vozLigada = MutableStateFlow(repo.prefs.vozContagem)
    val vozLigada: StateFlow<Boolean> = _vozLigada

    fun alternarVoz() {
        val novo = !_vozLigada.value
        repo.prefs.vozContagem = novo
        _vozLigada.value = novo
        if (novo) {
            // Turning voice on speaks the current number right away.
            voz.diz(numeroParaVoz(_reps.value).toString())
        }
    }

    /** Com cartão, o número dito é o das reps feitas no movimento atual. */
    private fun numeroParaVoz(total: Long): Long {
        val c = _cartao.value ?: return total
        // Without a card the spoken number is the plain total.
        return c.posicao(total.toInt(), _fronteiras.value).feitas.toLong()
    }

    private fun dizer(texto: String) {
        if (_vozLigada.value) {
            voz.diz(texto)
        }
    }

    private fun dizer(numero: Long) {
        dizer(numero.toString())
    }

    override fun onCleared() {
        voz.fechar()
        super.onCleared()
    }

    /**
     * Does nothing while no registo is loaded. The Job is returned so callers can wait on or
     * cancel it.
     */
    fun rep(delta: Int): Job = viewModelScope.launch {
        val reg = _registo.value ?: return@launch
        // Uses the total returned by the repository, not a local sum, so the screen matches what
        // was stored.
        _reps.value = repo.registarRep(reg.idRegisto, delta)
        dizer(_reps.value)
        // Sync is requested only after the rep is stored locally.
        SyncWorker.agora(getApplication<Application>())
    }
}

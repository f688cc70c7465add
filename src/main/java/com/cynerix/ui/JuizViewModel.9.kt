package com.cynerix.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cynerix.cartao.Cartao
import com.cynerix.dados.Registo
import com.cynerix.dados.Repositorio
import com.cynerix.rede.SyncWorker
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class JuizViewModel(application: Application) : AndroidViewModel(application) {

    lateinit var repo: Repositorio

    private lateinit var _passo: MutableStateFlow<Passo>
    private lateinit var _registo: MutableStateFlow<Registo?>
    private lateinit var registo: StateFlow<Registo?>

    private lateinit var _reps: MutableStateFlow<Long>
    private lateinit var _arrancou: MutableStateFlow<Boolean>
    private lateinit var _mensagemRepouso: MutableStateFlow<String>
    private var pollJob: Job? = null
    private var relogioJob: Job? = null
    private var vigiaJob: Job? = null

    private lateinit var _prontoConfirmado: MutableStateFlow<Boolean>
    private lateinit var _cartao: MutableStateFlow<Cartao?>
    private lateinit var _fronteiras: MutableStateFlow<List<Int>>
    private lateinit var _tempoMs: MutableStateFlow<Long>
    private lateinit var _tempoEsgotado: MutableStateFlow<Boolean>

    private lateinit var _juizLane: MutableStateFlow<String?>
    private var substituirLane: Boolean = false

    // ── salvaguarda multi-elo ────────────────────────────────────────────────
    private var cadeiaElos: List<Long> = emptyList()
    private var eloAtual: Int = 0


    private lateinit var _avisoHeat: MutableStateFlow<String?>

    /**
     * irParaRepouso clears _avisoHeat, so the warning must be set after it or it would be wiped.
     */
    private fun voltarAoInicioDoHeat(aviso: String) {
        irParaRepouso()
        _avisoHeat.value = aviso
    }

    /** Carga (kg) à espera de validação pelo juiz. */
    private lateinit var _tentativa: MutableStateFlow<String?>
    private lateinit var _melhorCarga: MutableStateFlow<String?>
    private lateinit var melhorCarga: StateFlow<String?>

    private lateinit var _prefill: MutableStateFlow<Prefill?>

    lateinit var wodsManual: StateFlow<List<WodManual>>
        private set
    lateinit var linhasManual: StateFlow<List<LinhaManual>>
        private set
    lateinit var wodEscolhido: StateFlow<WodManual?>
        private set
    lateinit var aCarregar: StateFlow<Boolean>
        private set

    fun validarTentativa(ok: Boolean): Job = viewModelScope.launch {
        // This returns silently when no record is loaded or no attempt is pending.
        val reg = _registo.value ?: return@launch
        val kg = _tentativa.value ?: return@launch
        repo.registarCarga(reg.idRegisto, kg, if (ok) "ok" else "falhou")
        _tentativa.value = null
        // The best load is recomputed only after an accepted attempt.
        if (ok) {
            _melhorCarga.value = repo.melhorCarga(reg.idRegisto)
        }
        SyncWorker.agora(getApplication<Application>())
    }

    fun pinConfere(digitado: String): Boolean =
        repo.pinConfere(_registo.value?.pinProva ?: "", digitado)

    fun submeterFinal(
        classe: String, rx: String,
        r1a: String, r1b: String,
        r2a: String, r2b: String,
        r3a: String, r3b: String,
        nota: String, pin: String
    ): Job = viewModelScope.launch {
        val reg = _registo.value ?: return@launch
        repo.registarFinal(reg.idRegisto, classe, rx, r1a, r1b, r2a, r2b, r3a, r3b, nota, pin)
        SyncWorker.agora(getApplication<Application>())

        // Primeiro elo da cadeia que ainda não está fechado.
        val porEntregar = cadeiaElos.firstOrNull { id ->
            val r = repo.registos.porId(id)
            r != null && !r.fechado
        }
        // Every link is closed or missing, so the whole chain is done and the judge returns to
        // rest.
        if (porEntregar == null) {
            _mensagemRepouso.value = if (pin.isNotBlank())
                "Muito obrigado, ${reg.nome}.\nBoa sorte para o próximo evento!"
            else
                "Bom trabalho, ${repo.prefs.nomeJuiz}."
            irParaRepouso()
            return@launch
        }

        // If the link disappears between the two lookups, the current step stays as it is.
        val proximo = repo.registos.porId(porEntregar) ?: return@launch
        eloAtual = cadeiaElos.indexOf(porEntregar)
        _registo.value = proximo
        _cartao.value = Cartao.parse(proximo.scoreCard)
        _reps.value = repo.totalReps(porEntregar)
        _fronteiras.value = repo.fronteirasMovimento(porEntregar)
        // Best load is only loaded for records whose t1 is "c". Otherwise stale values are
        // cleared.
        _melhorCarga.value = if (proximo.t1 == "c") repo.melhorCarga(porEntregar) else null
        _prefill.value = calcularPrefill(proximo, motivoDoElo(proximo, MotivoFim.MANUAL))
        _passo.value = Passo.FINAL
    }

    fun cancelarProva() {
        // irParaRepouso never touches the rest message, so without this a previous thank-you would
        // remain.
        _mensagemRepouso.value = ""
        irParaRepouso()
    }

    private fun irParaRepouso() {
        // Jobs are cancelled before the reset so none of them writes state after it.
        pollJob?.cancel()
        relogioJob?.cancel()
        vigiaJob?.cancel()
        _avisoHeat.value = null
        _registo.value = null
        _reps.value = 0L
        _arrancou.value = false
        _prontoConfirmado.value = false
        _cartao.value = null
        _tempoMs.value = Long.MIN_VALUE
        _tempoEsgotado.value = false
        _prefill.value = null
        _melhorCarga.value = null
        _tentativa.value = null
        _juizLane.value = null
        _fronteiras.value = emptyList()
        cadeiaElos = emptyList()
        eloAtual = 0
        substituirLane = false
        // In lane mode the judge lands on the agenda, which is reloaded, instead of the rest
        // screen.
        if (repo.prefs.modoPista) {
            _passo.value = Passo.AGENDA
            carregarAgenda()
        } else {
            _passo.value = Passo.REPOUSO
        }
    }

    // ── scanner do atleta ────────────────────────────────────────────────────
    fun abrirScanner() { _passo.value = Passo.SCAN_ATLETA }

}

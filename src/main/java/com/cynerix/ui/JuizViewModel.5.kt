package com.cynerix.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cynerix.cartao.Cartao
import com.cynerix.dados.eloPara
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel do painel de juiz.
 */
class JuizViewModel(application: Application) : AndroidViewModel(application) {

    /** Duração total da cadeia de elos, em segundos. */
    private val _duracaoRelogioSegs = MutableStateFlow(0)

    private var relogioJob: Job? = null
    private var cadeiaElos: List<Long> = emptyList()
    private var eloAtual: Int = 0

    private fun iniciarRelogio(idRegisto: Long) {
        // Cancelling first keeps a single loop writing the clock state.
        relogioJob?.cancel()
        relogioJob = viewModelScope.launch {
            val r = repo.registos.porId(idRegisto) ?: return@launch
            if (r.t0 <= 0L) return@launch

            // Cadeia de elos: o registo inicial seguido dos elosSeguintes.
            cadeiaElos = listOf(idRegisto) + r.elosSeguintes
            eloAtual = 0

            // Fronteiras acumuladas: o fim de cada elo, em ms, somando as
            // durações dos registos da cadeia.
            var acumulado = 0L
            // Each entry is the end of a link in ms; durations 60 and 90 s give [60000, 150000].
            val capsAcumulados = ArrayList<Long>()
            for (elo in cadeiaElos) {
                val er = repo.registos.porId(elo)
                // A link whose record is missing adds zero, so its boundary equals the previous
                // one.
                acumulado += (er?.duracaoSegs ?: 0) * 1000L
                capsAcumulados.add(acumulado)
            }
            val capTotal = capsAcumulados.lastOrNull() ?: 0L
            // Expõe a duração da série inteira, em segundos.
            _duracaoRelogioSegs.value = (capTotal / 1000L).toInt()

            // Sincroniza os elos seguintes com o t0, o desvio e a preparação
            // do primeiro registo.
            for (elo in cadeiaElos.drop(1)) {
                // Every link gets the first record's t0, so all share one clock.
                repo.registos.porId(elo)?.let { er ->
                    repo.registos.guardar(er.copy(
                        t0 = r.t0,
                        desvioRelogio = r.desvioRelogio,
                        prepSegs = r.prepSegs))
                }
            }

            while (true) {
                // Elapsed time excludes the preparation, so it is negative during it: with
                // prepSegs 10, four seconds after t0 it is -6000.
                val decorrido = System.currentTimeMillis() + r.desvioRelogio - r.t0 - r.prepSegs * 1000L
                _tempoMs.value = decorrido
                // Troca pro próximo elo quando passar a fronteira do atual;
                // só em CONTAGEM e com mais de um elo.
                if (cadeiaElos.size > 1 && _passo.value == Passo.CONTAGEM) {
                    val deveria = eloPara(decorrido, capsAcumulados)
                    // Links only ever advance, never go back.
                    if (deveria > eloAtual) trocarDeElo(deveria)
                }
                // Marca o tempo esgotado ao atingir o cap da série inteira.
                if (capTotal > 0 && decorrido >= capTotal && !_tempoEsgotado.value) {
                    _tempoEsgotado.value = true
                }
                delay(200)
            }
        }
    }

    /** Muda o registo atual pro elo [indice] da cadeia e recarrega os seus
     *  dados; limpa o prefill e a tentativa. */
    private suspend fun trocarDeElo(indice: Int) {
        // A missing index or record leaves eloAtual unchanged, so the loop retries on the next
        // tick.
        val elo = cadeiaElos.getOrNull(indice) ?: return
        val novo = repo.registos.porId(elo) ?: return
        eloAtual = indice
        _registo.value = novo
        _cartao.value = Cartao.parse(novo.scoreCard)
        _reps.value = repo.totalReps(elo)
        _fronteiras.value = repo.fronteirasMovimento(elo)
        _prefill.value = null
        _tentativa.value = null
        if (novo.t1 == "c") _melhorCarga.value = repo.melhorCarga(elo)
        else _melhorCarga.value = null
    }
}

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
    internal val repo = Repositorio(application)

    private val _passo = MutableStateFlow(Passo.PREPARACAO)

    private val _registo = MutableStateFlow<Registo?>(null)
    val registo: StateFlow<Registo?> = _registo

    // Todas as repetições (inclui as duplicadas)
    private val _reps = MutableStateFlow(0L)
    private val _cartao = MutableStateFlow<Cartao?>(null)
    // Índices onde começa cada movimento
    private val _fronteiras = MutableStateFlow<List<Int>>(emptyList())
    private val _tempoMs = MutableStateFlow(0L)
    private val _tempoEsgotado = MutableStateFlow(false)
    private val _melhorCarga = MutableStateFlow<String?>(null)
    private val _tentativa = MutableStateFlow<String?>(null)

    // Posição do elo atual na cadeia de um cartão Elo.
    private var eloAtual: Int = 0
    private var cadeiaElos: List<Long> = emptyList()

    // Num cartão Elo o motivo decide-se pelas reps: se já se chegou ao total do finito é CONCLUIDO,
    // senão, se o tempo esgotou, é TEMPO; caso contrário fica o motivo do toque.
    private suspend fun motivoDoElo(registo: Registo, motivoDoToque: MotivoFim): MotivoFim {
        // With no chain, or a chain of only one link, the reason from the touch is kept.
        if (cadeiaElos.size <= 1) return motivoDoToque
        val fim = Cartao.parse(registo.scoreCard)?.totalFinito
        val total = repo.totalReps(registo.idRegisto)
        return when {
            // Reaching the finite total wins even if the time has also run out.
            fim != null && total >= fim -> MotivoFim.CONCLUIDO
            _tempoEsgotado.value -> MotivoFim.TEMPO
            else -> motivoDoToque
        }
    }

    // Num cartão Elo recarrega o elo atual (registo, cartão, reps e fronteiras) antes de voltar à contagem.
    fun voltarContagem(): Job = viewModelScope.launch {
        if (cadeiaElos.size > 1) {
            val id = cadeiaElos.getOrNull(eloAtual)
            // If no registo is found, the current state stays as it is and only the step changes.
            val reg = repo.registos.porId(id ?: 0L)
            if (reg != null) {
                _registo.value = reg
                _cartao.value = Cartao.parse(reg.scoreCard)
                _reps.value = repo.totalReps(reg.idRegisto)
                _fronteiras.value = repo.fronteirasMovimento(reg.idRegisto)
            }
        }
        _passo.value = Passo.CONTAGEM
    }

    // Valores pré-preenchidos dos três campos do resultado.
    private suspend fun calcularPrefill(registo: Registo, motivo: MotivoFim): Prefill {
        val total = repo.totalReps(registo.idRegisto)
        val c = Cartao.parse(registo.scoreCard)
        val prepMs = registo.prepSegs * 1000L

        // Tempo principal (fim ou cap), já sem prep. Sem tempo da última rep usa-se o tempo contado.
        val tMain: Long? = when (motivo) {
            MotivoFim.CONCLUIDO -> {
                val fin = c?.totalFinito
                val ms = if (c == null || fin == null) null else {
                    // The rep timestamp includes the prep period, so prep is subtracted. For
                    // example, 95000 ms with 10 s of prep gives 85000 ms.
                    repo.msDaRep(registo.idRegisto, fin)?.minus(prepMs)
                }
                ms ?: _tempoMs.value.takeIf { it > 0 }
            }
            // On a time cap the full duration is used rather than the counted time. A duration of
            // 0 leaves the field empty.
            MotivoFim.TEMPO -> if (registo.duracaoSegs > 0) registo.duracaoSegs * 1000L else null
            else -> _tempoMs.value.takeIf { it > 0 }
        }
        // Tiebreak → sempre o tempo ATÉ À rep target (tb_rep).
        val tbMs: Long? = if (registo.tbRep <= 0) null
            else repo.msDaRep(registo.idRegisto, registo.tbRep)?.minus(prepMs)

        // Se t1 for de tempo recebe o tempo principal; os restantes campos de tempo recebem o do tiebreak.
        var restoMain = registo.t1 == "t" || registo.t1 == "z"
        fun valorPara(kind: String): Pair<String, String> = when (kind) {
            "c" -> _melhorCarga.value?.let { splitCarga(it) } ?: ("" to "")
            "k", "r" -> if (total > 0) total.toString() to "" else "" to ""
            "t", "z" -> {
                // Only the first time field takes the main time, and only when t1 is a time field.
                // Every later time field gets the tiebreak time, so t1, t2 and t3 must be filled
                // in that order.
                val v = if (restoMain) { restoMain = false; tMain } else tbMs
                if (v == null || v < 0) "" to "" else mmSs(v)
            }
            "w" -> if (c != null && total > 0) c.rondasEReps(total.toInt()).let { it.first.toString() to it.second.toString() } else "" to ""
            else -> "" to ""
        }
        // The order matters because valorPara clears restoMain the first time it hands out the
        // main time.
        val t1 = valorPara(registo.t1)
        val t2 = valorPara(registo.t2)
        val t3 = valorPara(registo.t3)
        return Prefill(t1.first, t1.second, t2.first, t2.second, t3.first, t3.second)
    }

    private fun mmSs(ms: Long): Pair<String, String> {
        val s = ms / 1000
        // For example, 125000 ms gives "2" and "05".
        return (s / 60).toString() to "%02d".format(s % 60)
    }

    private fun splitCarga(kg: String): Pair<String, String> {
        // For example, "82,5" gives "82" and "5", and "82" gives "82" and "".
        val p = kg.replace(',', '.').split(".")
        return p[0] to (p.getOrNull(1) ?: "")
    }

    // Regista a carga da tentativa ("kg.g", gramas a 0 se vazias) e sincroniza logo.
    fun anunciarTentativa(kgA: String, kgB: String): Job = viewModelScope.launch {
        val reg = _registo.value ?: return@launch
        // A blank kgA records nothing and starts no sync.
        if (kgA.isBlank()) return@launch
        // For example, "100" with a blank kgB gives "100.0".
        val kg = kgA + "." + kgB.ifBlank { "0" }
        repo.registarCarga(reg.idRegisto, kg, "tentativa")
        _tentativa.value = kg
        SyncWorker.agora(getApplication<Application>())
    }
}

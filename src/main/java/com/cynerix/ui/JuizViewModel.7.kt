package com.cynerix.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cynerix.cartao.Cartao
import com.cynerix.dados.Registo
import com.cynerix.dados.Repositorio
import com.cynerix.rede.SyncWorker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class JuizViewModel(application: Application) : AndroidViewModel(application) {

    // Container manual de dependências.
    val repo = Repositorio(
        AppBD.obter(application),
        (application as? Contentor)?.central,
        SessaoLocal(application)
    )

    private val _passo = MutableStateFlow(Passo.COMECAR)

    private val _registo = MutableStateFlow<Registo?>(null)

    private val _reps = MutableStateFlow(0L)

    private val _cartao = MutableStateFlow<Cartao?>(null)
    private val _fronteiras = MutableStateFlow<List<Int>>(emptyList())  // idx (absolutos) concluídos

    // Com o tempo esgotado, o fim manual passa a ter motivo TEMPO.
    private val _tempoEsgotado = MutableStateFlow(false)

    private val _prefill = MutableStateFlow(Prefill())

    private var cadeiaElos: List<Long> = emptyList()
    private var eloAtual: Int = 0


    /** +1 repetição. */
    fun repCartao() = viewModelScope.launch {
        val reg = _registo.value ?: return@launch
        val c = _cartao.value ?: return@launch
        val pos = c.posicao(_reps.value.toInt(), _fronteiras.value)
        // A finished card or a non-positive increment records nothing and says nothing.
        if (pos.terminado || pos.incremento <= 0) return@launch
        val novo = repo.registarRep(reg.idRegisto, pos.incremento)
        // Takes the total returned by the repository, not a local count.
        _reps.value = novo
        // Voz: feitas deste movimento; ao fechá-lo, pede a mudança.
        val feitasAgora = pos.feitas + pos.incremento
        // A movement with tot 0 never asks for the change; e.g. feitas 9, incremento 1, tot 10
        // says "10, mudar".
        val fechouMovimento = pos.mov.tot > 0 && feitasAgora >= pos.mov.tot
        dizer(if (fechouMovimento) "${feitasAgora}, mudar" else "$feitasAgora")
        SyncWorker.agora(getApplication())
        // Encadeado: conclui só no ÚLTIMO elo.
        val fim = c.totalFinito
        // With no chain, lastIndex is -1, so eloAtual 0 passes and a single registo counts as the
        // last link.
        val ultimoElo = eloAtual >= cadeiaElos.lastIndex
        if (fim != null && novo >= fim && ultimoElo) terminar(MotivoFim.CONCLUIDO)
    }

    /** Mudar para o próximo movimento: só quando o cartão pede. */
    fun avancarMovimento() = viewModelScope.launch {
        val reg = _registo.value ?: return@launch
        val c = _cartao.value ?: return@launch
        if (!c.posicao(_reps.value.toInt(), _fronteiras.value).precisaAvancoManual) return@launch
        repo.avancarMovimento(reg.idRegisto)
        // Boundaries are reread from the repository after each change rather than edited here.
        _fronteiras.value = repo.fronteirasMovimento(reg.idRegisto)
        SyncWorker.agora(getApplication())
    }

    /** Desfazer: se o último ato foi avanço de movimento, anula esse avanço;
     *  senão, anula a última rep. */
    fun anularRep() = viewModelScope.launch {
        val reg = _registo.value ?: return@launch
        // An advance is undone before any rep, so undo follows the reverse order of acts.
        if (repo.ultimoAtoFoiAvanco(reg.idRegisto)) {
            repo.anularAvancoMovimento(reg.idRegisto)
            _fronteiras.value = repo.fronteirasMovimento(reg.idRegisto)
        } else {
            _reps.value = repo.anularUltimaRep(reg.idRegisto)
        }
        // Voz do total restaurado.
        dizer(numeroParaVoz(_reps.value))
        SyncWorker.agora(getApplication())
    }

    /** Encerrar (botão): prepara as sugestões e mostra o FIM. */
    fun terminarManual() = viewModelScope.launch {
        val fim = if (_tempoEsgotado.value) MotivoFim.TEMPO else MotivoFim.MANUAL
        terminar(fim)
    }

    /** Prepara o FIM sobre o primeiro elo ainda aberto da cadeia, relido da base;
     *  sem elo aberto, usa o registo atual. */
    private suspend fun terminar(motivo: MotivoFim) {
        // Checks links in chain order and stops at the first one not closed.
        val idAlvo = cadeiaElos.firstNotNullOfOrNull { id ->
            val r = repo.registos.porId(id)
            if (r != null && !r.fechado) id else null
        }
        // With neither an open link nor a current registo, the step stays unchanged.
        val registo = idAlvo?.let { repo.registos.porId(it) }
            ?: _registo.value ?: return
        _registo.value = registo
        _prefill.value = calcularPrefill(registo, motivoDoElo(registo, motivo))
        _passo.value = Passo.FINAL
    }

}

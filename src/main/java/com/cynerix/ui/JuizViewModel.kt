package com.cynerix.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cynerix.BuildConfig
import com.cynerix.cartao.Cartao
import com.cynerix.dados.Registo
import com.cynerix.dados.Repositorio
import com.cynerix.rede.Resposta
import com.cynerix.rede.Voz
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class JuizViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = Repositorio(app)

    /**
     * The order of the checks matters. Pista mode always opens the agenda, even without a valid
     * session, and a stored QR only leads to the PIN when the session is not valid.
     */
    private val _passo = MutableStateFlow(
        when {
            repo.prefs.modoPista -> Passo.AGENDA
            repo.prefs.sessaoValida() -> Passo.REPOUSO
            repo.prefs.qrJuiz.isNotEmpty() -> Passo.LOGIN_PIN
            else -> Passo.LOGIN_QR
        }
    )
    val passo: StateFlow<Passo> = _passo

    /** A agenda (só em modo pista). */
    private val _agenda = MutableStateFlow<List<LinhaAgenda>>(emptyList())
    val agenda: StateFlow<List<LinhaAgenda>> = _agenda

    private val _erro = MutableStateFlow<String?>(null)
    val erro: StateFlow<String?> = _erro

    private val _ocupado = MutableStateFlow(false)
    val ocupado: StateFlow<Boolean> = _ocupado

    /** Onboarding: nome à espera do PIN. */
    private val _primeiraVez = MutableStateFlow(false)
    val primeiraVez: StateFlow<Boolean> = _primeiraVez
    private val _nomeParaPin = MutableStateFlow("")
    val nomeParaPin: StateFlow<String> = _nomeParaPin

    private val _registo = MutableStateFlow<Registo?>(null)
    val registo: StateFlow<Registo?> = _registo

    private val _reps = MutableStateFlow(0L)
    val reps: StateFlow<Long> = _reps

    /** (contagem, atletas no heat). */
    private val _prontos = MutableStateFlow(0 to 0)
    val prontos: StateFlow<Pair<Int, Int>> = _prontos

    private val _arrancou = MutableStateFlow(false)
    val arrancou: StateFlow<Boolean> = _arrancou

    private val _mensagemRepouso = MutableStateFlow("")
    val mensagemRepouso: StateFlow<String> = _mensagemRepouso

    private val _ligacao = MutableStateFlow(true)
    val ligacao: StateFlow<Boolean> = _ligacao

    private val _prontoConfirmado = MutableStateFlow(false)
    val prontoConfirmado: StateFlow<Boolean> = _prontoConfirmado

    /** Nº de eventos ainda por sincronizar. */
    val porSincronizar: StateFlow<Int> =
        repo.eventos.contaPorSincronizar().stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /** O cartão a conferir. */
    private val _cartao = MutableStateFlow<Cartao?>(null)
    val cartao: StateFlow<Cartao?> = _cartao

    private val _fronteiras = MutableStateFlow<List<Int>>(emptyList())
    val fronteiras: StateFlow<List<Int>> = _fronteiras

    /** O cronómetro que o juiz vê. Começa em Long.MIN_VALUE, o valor em falta. */
    private val _tempoMs = MutableStateFlow(Long.MIN_VALUE)
    val tempoMs: StateFlow<Long> = _tempoMs

    /** O tempo chegou ao fim. */
    private val _tempoEsgotado = MutableStateFlow(false)
    val tempoEsgotado: StateFlow<Boolean> = _tempoEsgotado

    private val _prefill = MutableStateFlow<Prefill?>(null)
    val prefill: StateFlow<Prefill?> = _prefill

    /** Lane que o juiz atende; null enquanto não está definida. */
    private val _juizLane = MutableStateFlow<String?>(null)
    val juizLane: StateFlow<String?> = _juizLane

    /** Melhor carga conhecida do atleta; null = sem melhor carga conhecida. */
    private val _melhorCarga = MutableStateFlow<String?>(null)
    val melhorCarga: StateFlow<String?> = _melhorCarga

    /** A tentativa corrente. */
    private val _tentativa = MutableStateFlow<String?>(null)
    val tentativa: StateFlow<String?> = _tentativa

    /** A cadeia de elos da tentativa; o primeiro é a raiz. */
    private var cadeiaElos: List<Long> = emptyList()

    private var eloAtual = 0

    /** Duração do relógio em segundos; zero = ainda não conhecida. */
    private val _duracaoRelogioSegs = MutableStateFlow(0)
    val duracaoRelogioSegs: StateFlow<Int> = _duracaoRelogioSegs

    private val _avisoHeat = MutableStateFlow<String?>(null)
    val avisoHeat: StateFlow<String?> = _avisoHeat

    /** A voz, criada só quando for precisa. */
    private val voz by lazy { Voz(getApplication()) }

    /**
     * Takes its initial value from prefs once, when the view model is built.
     */
    private val _vozLigada = MutableStateFlow(repo.prefs.vozContagem)
    val vozLigada: StateFlow<Boolean> = _vozLigada

    // O WOD manual: os WODs disponíveis, as suas linhas e o WOD escolhido.
    private val _wodsManual = MutableStateFlow<List<WodManual>>(emptyList())
    val wodsManual: StateFlow<List<WodManual>> = _wodsManual
    private val _linhasManual = MutableStateFlow<List<LinhaManual>>(emptyList())
    val linhasManual: StateFlow<List<LinhaManual>> = _linhasManual
    private val _wodEscolhido = MutableStateFlow<WodManual?>(null)
    val wodEscolhido: StateFlow<WodManual?> = _wodEscolhido

    /** Há carregamento em curso. */
    private val _aCarregar = MutableStateFlow(repo.prefs.modoPista) // pista arranca a carregar
    val aCarregar: StateFlow<Boolean> = _aCarregar

    private var relogioJob: Job? = null
    private var pollJob: Job? = null
    private var vigiaJob: Job? = null
    private var agendaJob: Job? = null
    private var qrPendenteAtleta: String? = null
    private var substituirLane = false

    init {
        if (repo.prefs.modoPista) {
            carregarAgenda()
            manterAgendaViva()
        }
    }

    /**
     * Falls back from the chain root to the registo id, and to 0 when neither exists.
     */
    private val idRaiz: Long
        get() = cadeiaElos.firstOrNull() ?: _registo.value?.idRegisto ?: 0L

    val nomeJuiz get() = repo.prefs.nomeJuiz

    val competicao get() = repo.prefs.competicao

    /** O registo traz um PIN de prova não vazio. */
    val pinNecessario: Boolean get() = _registo.value?.pinProva?.isNotBlank() == true

    val modoPista: Boolean get() = repo.prefs.modoPista

    val arena get() = repo.prefs.arena

    val pista get() = repo.prefs.pista

    private var qrJuiz: String
        get() = repo.prefs.qrJuiz
        set(v) { repo.prefs.qrJuiz = v }

    fun limparErro() { _erro.value = null }

    /**
     * Acrescenta o detalhe técnico à mensagem para o juiz, só em build de
     * debug e só quando o detalhe não está em branco.
     */
    private fun comDetalhe(humano: String, detalhe: String): String =
        if (BuildConfig.DEBUG && detalhe.isNotBlank()) "$humano\n\n[debug] $detalhe" else humano

    /**
     * Trata os erros de sessão: volta para o login (pista) ou para o PIN
     * (juiz com QR guardado) com a explicação. Devolve true se tratou.
     */
    private fun sessaoCaducou(r: Resposta): Boolean {
        // Libertado pela organização: termina a sessão e volta ao QR.
        if (r.erro == "sessao_revogada") {
            // A revoked session stops every job, including the agenda, before the session data is
            // wiped.
            pararTudo()
            repo.prefs.terminarSessao()
            // Clears the registo and the agenda so the next login does not show the released
            // phone's data.
            _registo.value = null; _agenda.value = emptyList()
            _nomeParaPin.value = ""; _primeiraVez.value = false
            _passo.value = Passo.LOGIN_QR
            _erro.value = "A organização libertou este telemóvel.\n\n" +
                "Para o voltar a pôr a trabalhar, lê o QR da pista."
            return true
        }
        val caducou = r.erro == "sessao_expirada" || r.erro == "sessao_invalida" ||
            r.erro == "sem_token"
        // Any other error returns false and is left to the caller.
        if (!caducou) return false

        // Unlike a revocation, only polling stops here. The relogio, vigia and agenda jobs keep
        // running.
        pollJob?.cancel()
        repo.prefs.expirarSessao()
        if (repo.prefs.modoPista) {
            _passo.value = Passo.LOGIN_QR
            _erro.value = "A sessão desta pista terminou. Lê o QR da pista outra vez."
        } else {
            // With a stored QR the judge only needs to re-enter the PIN.
            _passo.value = if (qrJuiz.isNotEmpty()) Passo.LOGIN_PIN else Passo.LOGIN_QR
            _erro.value = "A sessão expirou. Introduz o teu PIN para continuar."
        }
        return true
    }

    /** Desvio entre a hora dada e o ponto médio do pedido. */
    private fun desvioDoServidor(agoraMs: Long, antes: Long, depois: Long): Long =
        agoraMs - (antes + depois) / 2

    /** Anula todos os elos da cadeia, ou só o id dado se a cadeia estiver vazia. */
    private suspend fun anularCorridaToda(idRaizOuElo: Long) {
        // With an empty chain only the given id is voided. eloAtual goes back to 0 either way.
        for (tt in cadeiaElos.ifEmpty { listOf(idRaizOuElo) }) repo.anularTentativa(tt)
        eloAtual = 0
    }

    private fun pararTudo() {
        // The jobs are cancelled but their references are kept.
        pollJob?.cancel(); relogioJob?.cancel(); vigiaJob?.cancel(); agendaJob?.cancel()
    }
}

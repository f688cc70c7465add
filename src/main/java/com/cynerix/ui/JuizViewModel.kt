package com.cynerix.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cynerix.BuildConfig
import com.cynerix.cartao.Cartao
import com.cynerix.dados.Registo
import com.cynerix.dados.Repositorio
import com.cynerix.dados.eloPara
import com.cynerix.qr.Qr
import com.cynerix.rede.Resposta
import com.cynerix.rede.SyncWorker
import com.cynerix.rede.Voz
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONArray

class JuizViewModel(app: Application) : AndroidViewModel(app) {

    internal val repo = Repositorio(app)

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

    internal val _erro = MutableStateFlow<String?>(null)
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
        for (id in cadeiaElos.ifEmpty { listOf(idRaizOuElo) }) repo.anularTentativa(id)
        eloAtual = 0
    }

    private fun pararTudo() {
        // The jobs are cancelled but their references are kept.
        pollJob?.cancel(); relogioJob?.cancel(); vigiaJob?.cancel(); agendaJob?.cancel()
    }

    /** Lê o QR de entrada, guarda a box e o torneio e tenta o login com ele. */
    fun lerQrLogin(texto: String) {
        val q = Qr.ler(texto)
        val bruto = when (q) {
            is Qr.Juiz -> {
                qrPendenteAtleta = null
                q.bruto
            }
            is Qr.Combinado -> {
                // A combined QR also keeps its raw text as the athlete QR for later.
                qrPendenteAtleta = q.bruto
                q.bruto
            }
            is Qr.Pista -> {
                qrPendenteAtleta = null
                q.bruto
            }
            else -> {
                _erro.value = "Este QR não é desta competição."
                return
            }
        }
        repo.prefs.idBox = when (q) {
            is Qr.Juiz -> q.idBox
            is Qr.Combinado -> q.idBox
            is Qr.Pista -> q.idBox
            else -> repo.prefs.idBox
        }
        repo.prefs.idTor = when (q) {
            is Qr.Juiz -> q.idTor
            is Qr.Combinado -> q.idTor
            is Qr.Pista -> q.idTor
            else -> repo.prefs.idTor
        }
        // Kept so the session can be renewed later without scanning the QR again.
        qrJuiz = bruto
        viewModelScope.launch {
            _ocupado.value = true
            val r = repo.api.login(bruto)
            _ocupado.value = false
            when {
                r.ok -> {
                    guardarSessao(r)
                    entrarNaAgenda()
                }
                r.erro == "pin_por_definir" -> {
                    _nomeParaPin.value = r.msg
                    _primeiraVez.value = true
                    _passo.value = Passo.LOGIN_PIN
                }
                r.erro == "pin_necessario" -> {
                    _nomeParaPin.value = r.msg
                    _primeiraVez.value = false
                    _passo.value = Passo.LOGIN_PIN
                }
                r.erro == "juiz_nao_inscrito" ->
                    _erro.value = "Não estás inscrito como juiz nesta competição."
                r.semRede ->
                    _erro.value = "Sem ligação. A autenticação precisa de rede."
                else -> {
                    _nomeParaPin.value = ""
                    _primeiraVez.value = false
                    _passo.value = Passo.LOGIN_PIN
                }
            }
        }
    }

    private fun guardarSessao(r: Resposta) {
        // Missing keys are stored as "" or 0 by optString and optLong.
        repo.prefs.token = r.json.optString("token")
        repo.prefs.expira = r.json.optLong("expira")
        repo.prefs.idArbitro = r.json.optLong("id_arbitro")
        repo.prefs.nomeJuiz = r.json.optString("nome")
        repo.prefs.competicao = r.json.optString("competicao")
        repo.prefs.modo = r.json.optString("modo")
        repo.prefs.arena = r.json.optString("arena")
        repo.prefs.pista = r.json.optString("pista")
    }

    private fun entrarNaAgenda() {
        // Leaving a record clears the active one before the list is shown.
        _registo.value = null
        _passo.value = Passo.AGENDA
        carregarAgenda()
        manterAgendaViva()
    }

    /** Recarrega a agenda a cada minuto enquanto ela estiver no ecrã. */
    private fun manterAgendaViva() {
        // Entering the agenda again must not start a second refresh loop.
        if (agendaJob?.isActive == true) return
        agendaJob = viewModelScope.launch {
            while (true) {
                delay(60_000L)
                // The loop runs on every step but reloads only while the agenda step is showing.
                if (_passo.value == Passo.AGENDA) carregarAgenda()
            }
        }
    }

    /** Recarrega a lista do servidor; só no modo pista. */
    fun carregarAgenda(): Job = viewModelScope.launch {
        // Outside track mode nothing is requested and the loading flag is left unchanged.
        if (!repo.prefs.modoPista) return@launch
        _aCarregar.value = true
        val r = repo.api.agenda()
        _aCarregar.value = false

        // Sessão renovada com o QR guardado: volta a pedir a agenda.
        if (renovarSessaoPista(r)) {
            // The retry uses the token saved by the new login; returning here keeps the failed
            // response from being read as agenda data.
            carregarAgenda()
            return@launch
        }
        if (sessaoCaducou(r)) return@launch

        if (r.ok) {
            val arr = r.json.optJSONArray("linhas")
            _agenda.value = buildList {
                // When "linhas" is missing the count is 0, so the loop never reaches arr!! and the
                // agenda is replaced with an empty list.
                for (i in 0 until (arr?.length() ?: 0)) {
                    val o = arr!!.getJSONObject(i)
                    add(
                        LinhaAgenda(
                            o.optLong("id_registo"),
                            o.optLong("id_wod"),
                            o.optString("wod"),
                            o.optString("escalao"),
                            o.optString("heat"),
                            o.optString("nome"),
                            o.optString("data"),
                            o.optInt("hora"),
                            o.optBoolean("iniciado")
                        )
                    )
                }
            }
        } else if (r.semRede && _agenda.value.isEmpty()) {
            _erro.value = "Sem ligação, e ainda não há agenda guardada nesta pista."
        }
    }

    /** Volta a autenticar com o QR do juiz quando a sessão da pista caiu; uma sessão revogada não se renova. */
    private suspend fun renovarSessaoPista(resposta: Resposta): Boolean {
        if (!repo.prefs.modoPista) return false
        // Only an expired, invalid or missing token triggers a new login; a revoked session is
        // left to fail.
        if (resposta.erro == "sessao_revogada") return false
        if (resposta.erro != "sessao_expirada" &&
            resposta.erro != "sessao_invalida" &&
            resposta.erro != "sem_token"
        ) return false
        // With no stored judge QR there is nothing to log in with, so the session is not renewed.
        if (qrJuiz.isEmpty()) return false
        val novo = repo.api.login(qrJuiz)
        if (!novo.ok) return false
        guardarSessao(novo)
        return true
    }

    /** Abre a confirmação do registo da linha; se ainda não existe localmente, cria-se a partir da agenda. */
    fun escolherDaAgenda(linha: LinhaAgenda): Job = viewModelScope.launch {
        val existente = repo.registos.porId(linha.idRegisto)
        // A record already stored locally wins over the agenda data, but its escalao is always
        // taken from the line.
        val base = (existente ?: Registo(
            linha.idRegisto, repo.prefs.idTor, linha.idWod, linha.heat,
            repo.prefs.pista, linha.nome, linha.wod
        )).copy(escalao = linha.escalao)
        abrirConfirmacao(base)
    }

    fun autenticar(pin: String, novo: Boolean): Job = viewModelScope.launch {
        _ocupado.value = true
        val r = if (novo) {
            repo.api.login(qrJuiz, novoPin = pin)
        } else {
            repo.api.login(qrJuiz, pin = pin)
        }
        // Busy is cleared before the result is examined, so it resets on every outcome.
        _ocupado.value = false
        when {
            r.ok -> {
                guardarSessao(r)
                _primeiraVez.value = false
                // The pending QR is read and cleared before use, so it is consumed by at most one
                // successful login.
                val qrAtleta = qrPendenteAtleta
                qrPendenteAtleta = null
                // Com um QR de atleta pendente e um registo indicado pelo login, segue
                // diretamente para esse registo; senão fica em repouso.
                val pendente = r.json.optLong("id_registo", 0L)
                // id_registo defaults to 0, so a missing id and a missing pending QR both lead to
                // the idle state.
                if (pendente > 0L && qrAtleta != null) carregarRegisto(qrAtleta, pendente)
                else { _mensagemRepouso.value = ""; _passo.value = Passo.REPOUSO }
            }
            // The server's msg holds the name shown while setting the PIN.
            r.erro == "pin_por_definir" -> {
                _nomeParaPin.value = r.msg
                _primeiraVez.value = true
            }
            r.erro == "pin_ja_definido" -> {
                _primeiraVez.value = false
                _erro.value = "Já tens um PIN definido. Introduz esse."
            }
            else -> _erro.value = when (r.erro) {
                "pin_invalido" -> "O PIN tem de ser de 4 dígitos."
                "pin_errado" -> "PIN errado. Restam ${r.msg} tentativas."
                "qr_invalido" -> "Este cartão não serve nesta competição. Confirma que é o teu."
                "erro_servidor" -> "O servidor teve um problema. Avisa a organização."
                "resposta_invalida" -> comDetalhe("O servidor respondeu de forma inesperada. Avisa a organização.", r.msg)
                "sem_rede" -> "Sem ligação. A autenticação precisa de rede."
                "juiz_nao_inscrito" -> "Não estás inscrito como juiz nesta competição."
                "pin_bloqueado" -> "Bloqueado. Tenta daqui a ${r.msg} segundos."
                // Código desconhecido: mensagem humana mais o código técnico para suporte.
                else -> comDetalhe("Não foi possível entrar. Avisa a organização.", "${r.erro} · ${r.msg}")
            }
        }
    }

    /** Lê o QR do cartão de atleta (simples ou combinado) e carrega o respetivo registo. */
    fun lerQrAtleta(texto: String) {
        // Simple and combined athlete QRs both yield a record id; any other kind sets an error and
        // loads nothing.
        val id = when (val q = Qr.ler(texto)) {
            is Qr.Atleta -> q.idRegisto
            is Qr.Combinado -> q.idRegisto
            else -> { _erro.value = "Este QR não é de um atleta."; return }
        }
        // The full QR text is sent along with the id, not only the id.
        carregarRegisto(texto, id)
    }

    private fun carregarRegisto(qrTexto: String, idRegisto: Long): Job = viewModelScope.launch {
        val r = repo.api.registo(qr = qrTexto, idRegisto = idRegisto)
        // Sessão caducou: o estado já foi tratado, não sobrescrever com um erro.
        if (sessaoCaducou(r)) return@launch
        when {
            r.ok -> {
                val base = Registo(
                    idRegisto = idRegisto,
                    idTor = repo.prefs.idTor,
                    idWod = r.json.optLong("id_wod"),
                    heat = r.json.optString("heat"),
                    lane = r.json.optString("lane"),
                    nome = r.json.optString("nome"),
                    wod = r.json.optString("wod"),
                    t1 = r.json.optJSONObject("tipos")?.optString("t1") ?: "",
                    t2 = r.json.optJSONObject("tipos")?.optString("t2") ?: "",
                    t3 = r.json.optJSONObject("tipos")?.optString("t3") ?: "",
                    scoreCard = r.json.optString("score_card"),
                    pinProva = r.json.optString("pin_prova"),
                    optsRx = r.json.optJSONArray("opts_rx")?.let { a ->
                        (0 until a.length()).joinToString("*") { i ->
                            val o = a.getJSONObject(i)
                            "${o.optString("valor")}:${o.optString("nome")}"
                        }
                    } ?: "",
                    prepSegs = r.json.optInt("prep_segs", 0),
                    duracaoSegs = r.json.optInt("duracao_segs", 0),
                    tbRep = r.json.optInt("tb_rep", 0),
                    autoStop = r.json.optBoolean("auto_stop", false),
                    dir = r.json.optString("dir"),
                    escalao = r.json.optString("escalao")
                )
                abrirConfirmacao(base)
            }
            else -> {
                // Mostra o erro e o alerta do servidor, para distinguir falha lógica de falha de rede.
                val alerta = r.json.optString("alerta", "")
                // For server errors the server's alert text is shown when present; unknown codes
                // show the code and alert for support.
                _erro.value = when (r.erro) {
                    "sem_rede" -> "Sem ligação. Confirma o Wi-Fi e tenta de novo."
                    "prova_indefinida" -> "Esta prova não está configurada no servidor. Avisa a organização."
                    "registo_inexistente" -> "Este QR não corresponde a um atleta desta prova."
                    "juiz_nao_inscrito" -> "Não estás inscrito como juiz nesta prova. Confirma com a organização."
                    "erro_servidor" -> if (alerta.isNotBlank()) "Erro no servidor: $alerta" else "O servidor teve um problema. Avisa a organização."
                    else -> comDetalhe("Não foi possível carregar. Avisa a organização.", "${r.erro} · $alerta")
                }
            }
        }
    }

    /**
     * Grava o registo, abre o ecrã de confirmação e depois completa o registo com
     * os dados do servidor (incluindo a cadeia de árbitros), gravando-o de novo.
     */
    internal suspend fun abrirConfirmacao(base: Registo) {
        val idRegisto = base.idRegisto
        // The record is saved and the confirmation step shown before the second request, so the
        // judge can proceed even if that request fails.
        repo.registos.guardar(base)
        _registo.value = base
        _cartao.value = Cartao.parse(base.scoreCard)
        _reps.value = repo.totalReps(idRegisto)
        _fronteiras.value = repo.fronteirasMovimento(idRegisto)
        _passo.value = Passo.CONFIRMAR

        // The second request carries no QR text, only the record id.
        val r = repo.api.registo(idRegisto = idRegisto)
        if (sessaoCaducou(r)) return
        // On failure the first version stays saved and displayed.
        if (!r.ok) return

        val tipos = r.json.optJSONObject("tipos")
        val rxTexto = r.json.optJSONArray("opts_rx")?.let { a ->
            (0 until a.length()).joinToString("*") { i ->
                val o = a.getJSONObject(i)
                "${o.optString("valor")}:${o.optString("nome")}"
            }
        } ?: ""
        // Fields given a base fallback keep the first value only when the key is absent; a present
        // but blank value still replaces it, except nome and wod, which fall back on blank too.
        // The type, score card, timing and option fields fall back to empty, 0 or false instead.
        val completo = base.copy(
            idWod = r.json.optLong("id_wod", base.idWod),
            heat = r.json.optString("heat", base.heat),
            lane = r.json.optString("lane", base.lane),
            nome = r.json.optString("nome", base.nome).ifBlank { base.nome },
            wod = r.json.optString("wod", base.wod).ifBlank { base.wod },
            t1 = tipos?.optString("t1") ?: "",
            t2 = tipos?.optString("t2") ?: "",
            t3 = tipos?.optString("t3") ?: "",
            scoreCard = r.json.optString("score_card"),
            pinProva = r.json.optString("pin_prova", base.pinProva),
            optsRx = rxTexto,
            prepSegs = r.json.optInt("prep_segs", 0),
            duracaoSegs = r.json.optInt("duracao_segs", 0),
            tbRep = r.json.optInt("tb_rep", 0),
            autoStop = r.json.optBoolean("auto_stop", false),
            dir = r.json.optString("dir", base.dir),
            escalao = r.json.optString("escalao", base.escalao)
        )
        val comCadeia = completo.copy(cadeia = guardarCadeia(completo, r.json.optJSONArray("cadeia")))
        repo.registos.guardar(comCadeia)
        _registo.value = comCadeia
        _cartao.value = Cartao.parse(comCadeia.scoreCard)

        // Só mostra o juiz da lane quando é outro que não este telefone.
        val jl = r.json.optJSONObject("juiz_lane")
        // Null when juiz_lane is absent, its name is blank, or it is flagged as this phone's own.
        _juizLane.value = (jl?.optString("nome") ?: "")
            .takeIf { it.isNotBlank() && jl != null && !jl.optBoolean("proprio", false) }
    }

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
        SyncWorker.agora(getApplication())
    }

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
        _reps.value = repo.totalReps(registo.idRegisto)
        _prefill.value = calcularPrefill(registo, motivoDoElo(registo, motivo))
        _passo.value = Passo.FINAL
    }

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
        SyncWorker.agora(getApplication())
    }

    /**
     * irParaRepouso clears _avisoHeat, so the warning must be set after it or it would be wiped.
     */
    private fun voltarAoInicioDoHeat(aviso: String) {
        irParaRepouso()
        _avisoHeat.value = aviso
    }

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
        SyncWorker.agora(getApplication())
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
        SyncWorker.agora(getApplication())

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

    // --- Modo MANUAL (escolher o heat/lane à mão) ------------------------

    fun abrirManual(): Job =
        viewModelScope.launch {
            // Selection and lines are reset first, so rows from an earlier WOD never show while
            // the list loads.
            _passo.value = Passo.MANUAL
            _wodEscolhido.value = null
            _linhasManual.value = emptyList()
            _aCarregar.value = true
            val r = repo.api.heats()
            // Cleared before any check, so every early return below leaves the loading flag off.
            _aCarregar.value = false
            // Checked before r.ok, so an expired session returns here instead of reaching the
            // network-error message.
            if (sessaoCaducou(r)) return@launch
            if (!r.ok) {
                _erro.value = "Não foi possível obter a lista de WODs.\n" +
                    "A escolha manual precisa de rede para listar os heats."
                return@launch
            }
            val arr = r.json.optJSONArray("wods")
            val lista = mutableListOf<WodManual>()
            // A missing "wods" array yields an empty list, not an error.
            if (arr != null) for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                lista.add(WodManual(o.optLong("id_wod"), o.optString("escalao"),
                    o.optString("titulo"), o.optString("estado")))
            }
            _wodsManual.value = lista
        }

    fun escolherWod(wod: WodManual): Job =
        viewModelScope.launch {
            _wodEscolhido.value = wod
            // Lines from the previous WOD are cleared before the request.
            _linhasManual.value = emptyList()
            _aCarregar.value = true
            val r = repo.api.heats(wod.idWod)
            // Cleared before any check, so every early return below leaves the loading flag off.
            _aCarregar.value = false
            if (sessaoCaducou(r)) return@launch
            if (!r.ok) {
                // sem rede: usa o cache local para este WOD, se existir
                val cache = repo.registos.porWod(wod.idWod)
                if (cache.isEmpty()) {
                    _erro.value = "Sem ligação e sem lista guardada para este WOD."
                } else {
                    // Cached rows are always shown as not registered, whatever the server last
                    // said.
                    _linhasManual.value = cache.map { LinhaManual(it.idRegisto, it.heat, it.lane, it.nome, false) }
                }
                return@launch
            }
            val arr = r.json.optJSONArray("linhas")
            val lista = mutableListOf<LinhaManual>()
            if (arr != null) for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                lista.add(LinhaManual(o.optLong("id_registo"), o.optString("heat"),
                    o.optString("lane"), o.optString("nome"), o.optBoolean("registado")))
            }
            _linhasManual.value = lista
            // Guarda as linhas deste WOD no cache local, para o modo MANUAL sem rede.
            // Se já estavam no cache, atualiza wod/heat/lane/nome e preserva o resto.
            for (l in lista) {
                val atual = repo.registos.porId(l.idRegisto)
                // An existing entry keeps every field except wod, heat, lane and nome.
                val entrada = if (atual != null) {
                    atual.copy(idWod = wod.idWod, heat = l.heat, lane = l.lane, nome = l.nome)
                } else {
                    // Sem registo local, cria um registo mínimo com os dados da linha.
                    Registo(l.idRegisto, repo.prefs.idTor, wod.idWod, l.heat, l.lane, l.nome, wod.titulo)
                }
                repo.registos.guardar(entrada)
            }
        }

    fun voltarListaWods() {
        _wodEscolhido.value = null
        _linhasManual.value = emptyList()
    }

    fun escolherLinha(linha: LinhaManual): Job =
        viewModelScope.launch {
            // Without a cached entry, a minimal one is built; with no WOD chosen it gets id 0 and
            // an empty title.
            val registo = repo.registos.porId(linha.idRegisto)
                ?: Registo(linha.idRegisto, repo.prefs.idTor, _wodEscolhido.value?.idWod ?: 0L,
                    linha.heat, linha.lane, linha.nome, _wodEscolhido.value?.titulo ?: "")
            abrirConfirmacao(registo)
        }

    // --- Sessão / administração ------------------------------------------

    fun terminarSessao() {
        // Runs before the session data is cleared.
        pararTudo()
        repo.prefs.terminarSessao()
        _registo.value = null
        _nomeParaPin.value = ""
        _primeiraVez.value = false
        _passo.value = Passo.LOGIN_QR
    }

    fun sincronizarAgora() {
        SyncWorker.agora(getApplication())
    }
}

package com.cynerix.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cynerix.dados.Registo
import com.cynerix.dados.Repositorio
import com.cynerix.qr.Qr
import com.cynerix.rede.Resposta
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class JuizViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = Repositorio(app)

    // ── Estado do formulário ──
    private val _passo = MutableStateFlow(Passo.LOGIN_QR)

    // Estado da autenticação por QR.
    private val _primeiraVez = MutableStateFlow(false)
    private val _nomeParaPin = MutableStateFlow("")
    private val _ocupado = MutableStateFlow(false)

    // ── Modo pista: a agenda vinda do servidor ──
    private val _agenda = MutableStateFlow<List<LinhaAgenda>>(emptyList())
    val agenda: StateFlow<List<LinhaAgenda>> = _agenda.asStateFlow()
    private var agendaJob: Job? = null
    private val _aCarregar = MutableStateFlow(false)

    private val _erro = MutableStateFlow("")

    // ── Registo ativo ──
    private val _registo = MutableStateFlow<Registo?>(null)
    val registo: StateFlow<Registo?> = _registo.asStateFlow()

    // QR do atleta quando o QR lido é combinado; nulo nos outros casos.
    private var qrPendenteAtleta: String? = null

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
}

package com.cynerix.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cynerix.cartao.Cartao
import com.cynerix.dados.Registo
import com.cynerix.qr.Qr
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Estado e ações do juiz: autenticação e confirmação do registo do atleta.
 */
class JuizViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Throws ClassCastException if the application is not CyneRixApp.
     */
    private val repo = (application as CyneRixApp).repositorio

    private lateinit var _passo: MutableStateFlow<Passo>
    internal lateinit var _erro: MutableStateFlow<String?>
    private lateinit var _ocupado: MutableStateFlow<Boolean>
    private lateinit var _primeiraVez: MutableStateFlow<Boolean>
    private lateinit var _nomeParaPin: MutableStateFlow<String?>
    private lateinit var _registo: MutableStateFlow<Registo?>
    private lateinit var _reps: MutableStateFlow<Long>
    private lateinit var _mensagemRepouso: MutableStateFlow<String?>
    private lateinit var _cartao: MutableStateFlow<Cartao?>

    // Fronteiras de movimento do WOD do registo aberto.
    private lateinit var _fronteiras: MutableStateFlow<List<Int>>
    // Nome do juiz atribuído à lane, quando não é este telefone; null caso contrário.
    private lateinit var _juizLane: MutableStateFlow<String?>

    /**
     * Athlete QR held while the judge authenticates; consumed by the next successful login.
     */
    private var qrPendenteAtleta: String? = null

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
                val cb = qrPendenteAtleta
                qrPendenteAtleta = null
                // Com um QR de atleta pendente e um registo indicado pelo login, segue
                // diretamente para esse registo; senão fica em repouso.
                val pendente = r.json.optLong("id_registo", 0L)
                // id_registo defaults to 0, so a missing id and a missing pending QR both lead to
                // the idle state.
                if (pendente > 0L && cb != null) carregarRegisto(cb, pendente)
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
                    idAtleta = r.json.optLong("id_atleta"),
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
                    opts = r.json.optJSONArray("opts_rx")?.let { a ->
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
    private suspend fun abrirConfirmacao(registo: Registo) {
        val base = registo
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
            opts = rxTexto,
            prepSegs = r.json.optInt("prep_segs", 0),
            duracaoSegs = r.json.optInt("duracao_segs", 0),
            tbRep = r.json.optInt("tb_rep", 0),
            autoStop = r.json.optBoolean("auto_stop", false),
            dir = r.json.optString("dir", base.dir),
            escalao = r.json.optString("escalao", base.escalao)
        )
        val comCadeia = completo.copy(cadeiaArbitros = guardarCadeia(completo, r.json.optJSONArray("cadeia")))
        repo.registos.guardar(comCadeia)
        _registo.value = comCadeia
        _cartao.value = Cartao.parse(comCadeia.scoreCard)

        // Só mostra o juiz da lane quando é outro que não este telefone.
        val jl = r.json.optJSONObject("juiz_lane")
        // Null when juiz_lane is absent, its name is blank, or it is flagged as this phone's own.
        _juizLane.value = (jl?.optString("nome") ?: "")
            .takeIf { it.isNotBlank() && jl != null && !jl.optBoolean("proprio", false) }
    }

}

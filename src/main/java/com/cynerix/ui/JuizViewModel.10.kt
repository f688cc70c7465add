package com.cynerix.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cynerix.dados.Registo
import com.cynerix.dados.Repositorio
import com.cynerix.rede.SyncWorker
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class JuizViewModel(application: Application) : AndroidViewModel(application) {

    private val repo: Repositorio

    // --- Estado observado pela Compose -----------------------------------
    private val _passo: MutableStateFlow<Passo>
    private val _erro: MutableStateFlow<String?>

    private val _primeiraVez: MutableStateFlow<Boolean>
    private val _nomeParaPin: MutableStateFlow<String>

    private val _registo: MutableStateFlow<Registo?>
    val registo: StateFlow<Registo?>

    private val _wodsManual: MutableStateFlow<List<WodManual>>
    private val _linhasManual: MutableStateFlow<List<LinhaManual>>
    private val _wodEscolhido: MutableStateFlow<WodManual?>

    private val _aCarregar: MutableStateFlow<Boolean>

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

/*
 * Hosts the judge app in one activity that keeps the screen on, schedules periodic sync and
 * renders a Compose UI built from JuizViewModel state flows. App collects every flow once at the
 * top, then picks exactly one screen from the current Passo value and hands it view-model
 * callbacks as its event handlers. Those callbacks change the view model's state, which changes
 * passo and so swaps the screen on the next recomposition. The back button is mapped to per-step
 * view-model actions, and heat warnings and errors appear as dialogs over whichever screen is
 * active.
 */
package com.cynerix

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cynerix.rede.SyncWorker
import com.cynerix.ui.BarraEstado
import com.cynerix.ui.EcraAgenda
import com.cynerix.ui.EcraCarga
import com.cynerix.ui.EcraConfirmar
import com.cynerix.ui.EcraContagem
import com.cynerix.ui.EcraContagemCard
import com.cynerix.ui.EcraEspera
import com.cynerix.ui.EcraFinal
import com.cynerix.ui.EcraLoginPin
import com.cynerix.ui.EcraLoginQr
import com.cynerix.ui.EcraManual
import com.cynerix.ui.EcraRepouso
import com.cynerix.ui.EcraScanAtleta
import com.cynerix.ui.JuizViewModel
import com.cynerix.ui.Passo
import com.cynerix.ui.textoTempo

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mantém o ecrã ligado enquanto a Activity está visível.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Agenda a sincronização periódica.
        SyncWorker.periodico(applicationContext)
        setContent {
            MaterialTheme {
                // Provided above App so every composable below it reads SemiPaleta through
                // LocalPaleta.
                CompositionLocalProvider(LocalPaleta provides SemiPaleta) {
                    // Fills the whole window with SP_BG so no theme background shows around
                    // screens that do not fill their space.
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color    = SP_BG
                    ) {
                        App()
                    }
                }
            }
        }
    }
}

/**
 * The default viewModel() comes from the activity's ViewModelStore, so the same JuizViewModel and
 * its state survive recomposition and configuration changes.
 */
@Composable
private fun App(vm: JuizViewModel = viewModel()) {
    // Each collectAsState makes App recompose when that flow emits, so every screen below reads
    // the current value rather than a snapshot.
    val passo by vm.passo.collectAsState()
    val erro by vm.erro.collectAsState()
    val ocupado by vm.ocupado.collectAsState()
    val registo by vm.registo.collectAsState()
    val reps by vm.reps.collectAsState()
    val prontos by vm.prontos.collectAsState()
    val pendentes by vm.porSincronizar.collectAsState()
    val ligacao by vm.ligacao.collectAsState()
    val prontoOk by vm.prontoConfirmado.collectAsState()
    val mensagem by vm.mensagemRepouso.collectAsState()
    val wods by vm.wodsManual.collectAsState()
    val wodEscolhido by vm.wodEscolhido.collectAsState()
    val linhas by vm.linhasManual.collectAsState()
    val aCarregar by vm.aCarregar.collectAsState()
    val agenda by vm.agenda.collectAsState()
    val fronteiras by vm.fronteiras.collectAsState()
    val avisoHeat by vm.avisoHeat.collectAsState()
    val cartaoAtual by vm.cartao.collectAsState()
    val tempoMs by vm.tempoMs.collectAsState()
    val tempoEsgotado by vm.tempoEsgotado.collectAsState()
    val duracaoRelogio by vm.duracaoRelogioSegs.collectAsState()
    val prefill by vm.prefill.collectAsState()
    val melhorCarga by vm.melhorCarga.collectAsState()
    val tentativa by vm.tentativa.collectAsState()
    val juizLane by vm.juizLane.collectAsState()
    val vozLigada by vm.vozLigada.collectAsState()
    val primeiraVez by vm.primeiraVez.collectAsState()
    val nomeParaPin by vm.nomeParaPin.collectAsState()

    // Botão voltar do Android: nunca fechar a app por engano no meio de uma prova.
    BackHandler(enabled = true) {
        // Steps not listed, including AGENDA, REPOUSO, ESPERA and CONTAGEM, swallow the back press
        // because the handler is always enabled.
        when (passo) {
            Passo.LOGIN_PIN -> vm.terminarSessao()
            Passo.SCAN_ATLETA -> vm.cancelarProva()
            // With a WOD open, back only returns to the WOD list; the test is cancelled only from
            // the list itself.
            Passo.MANUAL -> if (wodEscolhido != null) vm.voltarListaWods() else vm.cancelarProva()
            Passo.CONFIRMAR -> vm.cancelarProva()
            // Back from the results screen returns to counting instead of discarding the attempt.
            Passo.FINAL -> vm.voltarContagem()
            else -> {} // ecrãs base / contagem -> ignora o voltar
        }
    }

    // navigationBarsPadding keeps the bottom controls above the system navigation bar.
    Column(Modifier.fillMaxSize().navigationBarsPadding()) {
        // Barra de estado em todos os ecrãs, exceto nos de login (QR / PIN).
        if (passo != Passo.LOGIN_QR && passo != Passo.LOGIN_PIN) {
            BarraEstado(
                pendentes = pendentes,
                vozLigada = vozLigada,
                onToggleVoz = { vm.alternarVoz() },
                onSincronizarAgora = { vm.sincronizarAgora() },
            )
        } else {
            // Nos ecrãs de login só reserva a altura da barra de estado do sistema.
            Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
        }
        when (passo) {
            // The name from nomeParaPin wins when it is not blank; otherwise the view model's
            // nomeJuiz is shown.
            Passo.LOGIN_PIN -> EcraLoginPin(
                nomeJuiz = if (nomeParaPin.isNotBlank()) nomeParaPin else vm.nomeJuiz,
                criar = primeiraVez,
                ocupado = ocupado,
                onEntrar = { pin, confirmar -> vm.autenticar(pin, confirmar) },
                onFechar = { vm.terminarSessao() },
            )
            Passo.LOGIN_QR -> EcraLoginQr(ocupado = ocupado, onScan = { vm.lerQrLogin(it) })
            Passo.AGENDA -> EcraAgenda(vm.arena, vm.pista, vm.competicao, agenda, aCarregar, { vm.escolherDaAgenda(it) }, { vm.carregarAgenda() })
            Passo.REPOUSO -> EcraRepouso(
                nomeJuiz = vm.nomeJuiz,
                mensagem = mensagem,
                onLerQr = { vm.abrirScanner() },
                onInserirManual = { vm.abrirManual() },
                onTerminar = { vm.terminarSessao() },
            )
            Passo.SCAN_ATLETA -> EcraScanAtleta(nomeJuiz = vm.nomeJuiz, onScan = { vm.lerQrAtleta(it) }, onFechar = { vm.cancelarProva() })
            Passo.MANUAL -> EcraManual(wods, wodEscolhido, linhas, aCarregar, { vm.escolherWod(it) }, { vm.escolherLinha(it) }, { vm.voltarListaWods() }, { vm.cancelarProva() })
            // When registo is null, CONFIRMAR, ESPERA, CONTAGEM and FINAL render nothing below the
            // status bar.
            Passo.CONFIRMAR -> registo?.let { EcraConfirmar(it, juizLane, { substituir -> vm.marcarPronto(substituir) }, { vm.cancelarProva() }) }
            Passo.ESPERA -> registo?.let { EcraEspera(it, prontos, ligacao, prontoOk, { vm.cancelarProva() }) }
            Passo.CONTAGEM -> registo?.let {
                // A duração do relógio prevalece quando positiva; senão usa a do registo.
                val duracao = duracaoRelogio.takeIf { d -> d > 0 } ?: it.duracaoSegs
                val s = textoTempo(tempoMs, duracao, it.dir, it.prepSegs)
                // Com cartão, a contagem é guiada pelo cartão; sem cartão, ecrã de carga
                // (t1 == "c") ou contagem livre de reps.
                val cartaoV = cartaoAtual
                if (cartaoV != null) {
                    EcraContagemCard(it, cartaoV, reps, fronteiras, s, tempoEsgotado, { vm.repCartao() }, { vm.avancarMovimento() }, { vm.anularRep() }, { vm.terminarManual() })
                } else if (it.t1 == "c") {
                    EcraCarga(it, melhorCarga, tentativa, s, tempoEsgotado, { p, a -> vm.anunciarTentativa(p, a) }, { vm.validarTentativa(it) }, { vm.terminarManual() })
                } else {
                    EcraContagem(it, reps, s, tempoEsgotado, { delta -> vm.rep(delta) }, { vm.terminarManual() })
                }
            }
            // The screen gets pinNecessario and pinConfere to check the PIN itself; submeterFinal
            // receives its ten values unchanged.
            Passo.FINAL -> registo?.let { EcraFinal(it, reps, prefill, vm.pinNecessario, { p -> vm.pinConfere(p) }, { c, rx, a1, b1, a2, b2, a3, b3, nota, pin -> vm.submeterFinal(c, rx, a1, b1, a2, b2, a3, b3, nota, pin) }, { vm.voltarContagem() }) }
        }
    }

    // Both dialogs are composed after the Column so they draw over the current screen; dismissing
    // either clears its value in the view model, which removes the dialog.
    avisoHeat?.let {
        AlertDialog(
            onDismissRequest = { vm.limparAvisoHeat() },
            confirmButton = { TextButton(onClick = { vm.limparAvisoHeat() }) { Text("OK") } },
            title = { Text("Aviso") },
            text = { Text(it) }
        )
    }
    // If a heat warning and an error are both set, both dialogs are composed, the error one last.
    erro?.let { m ->
        AlertDialog(
            onDismissRequest = { vm.limparErro() },
            confirmButton = { TextButton(onClick = { vm.limparErro() }) { Text("OK") } },
            text = { Text(m) }
        )
    }
}

/*
 * Walks a judge from picking an athlete to submitting the final result. Tests mix taps on Compose
 * text with direct JuizViewModel calls. They start from ComStub helpers such as entrarComoJuiz and
 * ateContagem. The organisation acts through org(), so heat starts, stops and resets reach the
 * phone from the server. Counts are checked in the view model, in the local repository through
 * vm.repo, or in the stub's event list.
 */
package com.cynerix

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.cynerix.ui.Passo
import com.cynerix.ui.WodManual
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** Do atleta escolhido ao resultado final: os ecrãs do App e os atos do juiz. */
class ProvaTest : ComStub() {
    private fun clicar(texto: String) = rule.onNodeWithText(texto).performClick()
    /**
     * Scrolls first because the button may lie below the visible part of a scrolling screen.
     */
    private fun rolarEClicar(texto: String) = rule.onNodeWithText(texto).performScrollTo().performClick()
    private fun existe(texto: String) = rule.onNodeWithText(texto).assertExists()
    /**
     * Presses the system back button through the activity's dispatcher.
     */
    private fun voltar() = rule.activity.onBackPressedDispatcher.onBackPressed()
    /**
     * Calls repCartao and waits for each increment before the next one, so no call overlaps a
     * pending one. If an increment never arrives, esperar fails after its timeout.
     */
    private fun contarCartao(ate: Long) {
        while (vm.reps.value < ate) { val antes = vm.reps.value; vm.repCartao(); esperar { vm.reps.value > antes } }
    }

    @Test fun atletaPorQrAteAContagem() {
        entrarComoJuiz()
        clicar("Ler QR do atleta")
        esperarPasso(Passo.SCAN_ATLETA)
        vm.lerQrAtleta(ATLETA_1002)
        esperarPasso(Passo.CONFIRMAR)
        listOf("ATLETA", "Beatriz Costa", "Max Burpees", "Heat 1 · Lane 2").forEach(::existe)
        clicar("PRONTO")
        esperar { vm.prontoConfirmado.value }
        listOf("À espera do início do heat", "Prontos: 1 de 2", "Estás pronto").forEach(::existe)
        org("iniciar", 11)
        esperarPasso(Passo.CONTAGEM)
        // During preparation the clock runs negative, so a value in this range proves the
        // countdown has begun.
        esperar { vm.tempoMs.value in -10_000L..-1L }   // a preparação de 10 s
        // A substring match on the negative time prefix finds the clock label in the unmerged
        // tree.
        rule.onNodeWithText("-0:", substring = true, useUnmergedTree = true).assertExists()
        // Back is ignored while counting: the step stays CONTAGEM.
        voltar()
        assertPasso(Passo.CONTAGEM)
    }

    @Test fun qrsDeAtletaComErro() {
        entrarComoJuiz()
        // Three kinds of refusal: an unknown registration, a registration with no WOD set up, and
        // a judge QR read as an athlete. None of them may leave REPOUSO.
        for ((qr, msg) in listOf(
            atleta(9999, "1", "1", "X", "Y") to "Este QR não corresponde a um atleta desta prova.",
            atleta(1011, "1", "2", "Sem WOD", "?") to "Esta prova não está configurada no servidor. Avisa a organização.",
            JUIZ to "Este QR não é de um atleta.",
        )) {
            // limparErro comes first so the wait sees this QR's message, not the previous one.
            vm.limparErro(); vm.lerQrAtleta(qr)
            esperar { vm.erro.value != null }
            assertEquals(msg, vm.erro.value)
        }
        assertPasso(Passo.REPOUSO)
    }

    @Test fun escolhaManualComListaGuardada() {
        entrarComoJuiz()
        clicar("Escolher manualmente")
        // Back from a chosen WOD clears the choice but stays on MANUAL, so back moves up one level
        // at a time.
        esperar { vm.wodsManual.value.isNotEmpty() }
        clicar("Chipper")
        esperar { vm.linhasManual.value.size == 2 }
        voltar()
        esperar { vm.wodEscolhido.value == null }
        assertPasso(Passo.MANUAL)
        clicar("Chipper")
        esperar { vm.linhasManual.value.size == 2 }
        clicar("Heat 1 · Lane 2")
        esperarPasso(Passo.CONFIRMAR)
        assertEquals(1005L, vm.registo.value!!.idRegisto)
        voltar()
        esperarPasso(Passo.REPOUSO)
        // With the stub stopped, choosing the WOD again must still give the same two lines. They
        // can only come from what the earlier visit stored on the phone.
        pararStub()
        vm.escolherWod(WodManual(12, "RX", "Chipper", "aberto"))
        esperar { vm.linhasManual.value.size == 2 }
        assertEquals(listOf("Diogo Ferreira", "Eduardo Santos"), vm.linhasManual.value.map { it.nome })
    }

    @Test fun outroJuizNaLaneESubstituir() {
        // Another judge logs in and marks ready for registration 1002 straight on the stub, so the
        // lane already has a judge when this phone reads the same athlete.
        val outro = pedir("pages/atividades/juiz_app/scripts/login.php", JSONObject().put("qr", "RJ1|B7|42|3|x").put("pin", "9876"))
        pedir("pages/atividades/juiz_app/scripts/pronto.php",
            JSONObject().put("token", outro.getString("token")).put("id_registo", 1002).put("pronto", true))
        entrarComoJuiz()
        vm.lerQrAtleta(ATLETA_1002)
        // A non-null juizLane shows the conflict. Replacing the other judge marks this one ready
        // and moves to ESPERA.
        esperar { vm.juizLane.value != null }
        existe("Rui Almeida já está a julgar esta lane.")
        clicar("Substituir e ficar PRONTO")
        esperar { vm.prontoConfirmado.value }
        assertPasso(Passo.ESPERA)
    }

    @Test fun contagemLivreComVoz() {
        ateContagem(ATLETA_1002, 11)
        // Three +1 taps and one -1 leave 2, each change awaited before the next.
        for (n in 1..3) { clicar("+1"); esperar { vm.reps.value == n.toLong() } }
        clicar("-1"); esperar { vm.reps.value == 2L }
        // The voice toggle is stored in Prefs, not only on screen.
        clicar("Voz: desligada")
        existe("Voz: ligada")
        assertTrue(prefs.vozContagem)
        // Cancelling returns to REPOUSO without discarding reps, so reading the same athlete again
        // brings back 2.
        vm.cancelarProva()
        esperarPasso(Passo.REPOUSO)
        vm.lerQrAtleta(ATLETA_1002)
        esperarPasso(Passo.CONFIRMAR)
        assertEquals(2L, vm.reps.value)   // o total volta da base de dados
    }

    @Test fun desfazerRecuaOsAtosPorOrdem() {
        ateContagem(ATLETA_1002, 11)
        // anularRep removes the latest rep each time. After two undos and one new rep, the
        // repository total is 2, so undone reps are not counted.
        for (n in 1..3) { vm.rep(1); esperar { vm.reps.value == n.toLong() } }
        vm.anularRep(); esperar { vm.reps.value == 2L }
        vm.anularRep(); esperar { vm.reps.value == 1L }
        vm.rep(1); esperar { vm.reps.value == 2L }
        assertEquals(2L, runBlocking { vm.repo.totalReps(1002) })
    }

    @Test fun tempoEsgotadoNoCap() {
        // Starting the heat 131 s in the past puts the clock beyond preparation plus cap at once.
        // The timeout shows 0:00, and Terminar leads to FINAL.
        ateContagem(ATLETA_1002, 11, haSegs = 131)   // 10 s de preparação + 120 s
        esperar { vm.tempoEsgotado.value }
        existe("Tempo esgotado")
        existe("0:00")
        clicar("Terminar")
        esperarPasso(Passo.FINAL)
    }

    @Test fun aOrganizacaoParaRecomecaEPoeAZero() {
        ateContagem(ATLETA_1002, 11)
        vm.rep(1); esperar { vm.reps.value == 1L }
        // A stop sends the phone back to ESPERA with the organisation's warning. OK dismisses it.
        org("parar", 11)
        esperarPasso(Passo.ESPERA)
        assertTrue(vm.avisoHeat.value!!.startsWith("A organização parou este heat."))
        clicar("OK")
        org("iniciar", 11)   // um novo t0: a corrida parada deixa de contar
        esperarPasso(Passo.CONTAGEM)
        // A new start resets the count to 0 and shows the restart warning.
        assertTrue(vm.avisoHeat.value!!.startsWith("Este heat recomeçou."))
        assertEquals(0L, vm.reps.value)
        vm.limparAvisoHeat()
        for (n in 1..2) { vm.rep(1); esperar { vm.reps.value == n.toLong() } }
        // A restart keeps the step at CONTAGEM, so the test waits on the warning instead of on the
        // step.
        org("recomecar", 11)
        esperar { vm.avisoHeat.value?.startsWith("Este heat recomeçou.") == true }
        assertEquals(0L, vm.reps.value)
        vm.limparAvisoHeat()
        vm.rep(1); esperar { vm.reps.value == 1L }
        // Zeroing leaves the heat and also removes the stored reps, so the repository total is 0.
        org("zerar", 11)
        esperarPasso(Passo.REPOUSO)
        assertTrue(vm.avisoHeat.value!!.startsWith("A organização repôs este heat a zero."))
        assertEquals(0L, runBlocking { vm.repo.totalReps(1002) })
    }

    @Test fun cartaoAgrupaAvancaEDesfaz() {
        // Starting 70 s in the past puts the clock 60 s beyond the 10 s preparation, which the
        // timing check at the end depends on.
        ateContagem(atleta(1004, "1", "1", "Diogo Ferreira", "Chipper"), 12, haSegs = 70)
        existe("Burpees")
        // Five +2 taps reach 10, and the card then shows the next movement.
        for (n in 1..5) { clicar("+2"); esperar { vm.reps.value == 2L * n } }
        existe("Box Jump")
        // Undo removes the whole last +2 act, so 10 drops to 8.
        clicar("Desfazer"); esperar { vm.reps.value == 8L }
        // Card taps reach 45, where the card shows the next movement.
        while (vm.reps.value < 45) { val antes = vm.reps.value; vm.repCartao(); esperar { vm.reps.value > antes } }
        existe("Corrida")
        for (n in 46..47) { clicar("+1"); esperar { vm.reps.value == n.toLong() } }
        // Próximo movimento records a boundary at the current count of 47 instead of adding reps.
        clicar("Próximo movimento"); esperar { vm.fronteiras.value == listOf(47) }
        existe("Cartão concluído")
        // Undo follows the reverse order of acts. The first removes the boundary and leaves 47
        // reps. Only the next one removes a rep.
        clicar("Desfazer"); esperar { vm.fronteiras.value.isEmpty() }
        assertEquals(47L, vm.reps.value)
        clicar("Desfazer"); esperar { vm.reps.value == 46L }
        clicar("Terminar")
        esperarPasso(Passo.FINAL)
        // prefill carries the count into the final form's r1a field.
        val p = vm.prefill.value!!
        assertEquals("46", p.r1a)
        assertEquals("1" to true, p.r2a to (p.r2b.toInt() in 0..10))   // 30.ª rep ~60 s depois da preparação
        // From FINAL the judge can still return to the count.
        rolarEClicar("Voltar à contagem")
        esperarPasso(Passo.CONTAGEM)
    }

    @Test fun fimAutomaticoNoTotalDoCartao() {
        // Reaching the card's total of 90 ends the trial on its own, without Terminar, and prefill
        // carries 1 and 90.
        ateContagem(atleta(1010, "1", "2", "Gonçalo Pires", "Fran (parte A)"), 14, haSegs = 70)
        contarCartao(90)
        esperarPasso(Passo.FINAL)
        assertEquals(90L, vm.reps.value)
        val p = vm.prefill.value!!
        assertEquals("1" to "90", p.r1a to p.r2a)
    }

    @Test fun cargasAnunciadasEValidadas() {
        entrarComoJuiz()
        vm.lerQrAtleta(atleta(1006, "1", "1", "Equipa Leões", "1RM Clean"))
        esperarPasso(Passo.CONFIRMAR)
        existe("EQUIPA")
        clicar("PRONTO"); esperar { vm.prontoConfirmado.value }
        org("iniciar", 13)
        esperarPasso(Passo.CONTAGEM)
        // The load is typed as whole kg plus a decimal field, so 100 and 5 become 100.5.
        existe("Sem carga válida")
        rule.onNodeWithText("kg").performTextInput("100")
        rule.onNodeWithText("decimal").performTextInput("5")
        clicar("Anunciar tentativa"); esperar { vm.tentativa.value == "100.5" }
        clicar("Válida"); esperar { vm.melhorCarga.value == "100.5" }
        existe("Melhor carga: 100.5 kg")
        // An empty decimal gives 110.0.
        vm.anunciarTentativa("110", ""); esperar { vm.tentativa.value == "110.0" }
        // Falhada clears the attempt but keeps the best valid load.
        clicar("Falhada"); esperar { vm.tentativa.value == null }
        assertEquals("100.5", vm.melhorCarga.value)
        clicar("Terminar")
        esperarPasso(Passo.FINAL)
        // prefill splits the best load back into whole and decimal parts.
        assertEquals("100" to "5", vm.prefill.value!!.let { it.r1a to it.r1b })
    }

    @Test fun finalComPinDoAtletaEEventosNoServidor() {
        ateContagem(atleta(1001, "1", "1", "Ana Silva", "Max Burpees"), 11)
        for (n in 1..3) { clicar("+1"); esperar { vm.reps.value == n.toLong() } }
        // Three reps wait to be sent. sincronizar runs the pending sync_imediato work, after which
        // the stub holds three events of type R.
        existe("3 por sincronizar")
        clicar("3 por sincronizar")
        sincronizar()
        esperar { vm.porSincronizar.value == 0 }
        existe("Tudo sincronizado")
        assertEquals(listOf("R", "R", "R"), (0 until eventosNoStub().length()).map { eventosNoStub().getJSONObject(it).getString("tipo") })
        clicar("Terminar")
        esperarPasso(Passo.FINAL)
        assertEquals("3", vm.prefill.value!!.r1a)
        // A wrong athlete PIN is flagged and keeps Submeter disabled; the field is cleared before
        // the right PIN because typing appends.
        rule.onNodeWithText("PIN do atleta").performTextInput("0000")
        existe("PIN errado")
        rule.onNodeWithText("Submeter").assertIsNotEnabled()
        rule.onNodeWithText("PIN do atleta").performTextClearance()
        rule.onNodeWithText("PIN do atleta").performTextInput("2468")
        rule.onNodeWithText("Submeter").assertIsEnabled()
        rolarEClicar("Submeter")
        esperarPasso(Passo.REPOUSO)
        existe("Muito obrigado, Ana Silva.\nBoa sorte para o próximo evento!")
        // The final is sent as its own event. single() fails unless exactly one event of type
        // final exists. Its payload must carry the rx and class values, the count and the athlete
        // PIN typed.
        sincronizar()
        esperar { vm.porSincronizar.value == 0 }
        val final = (0 until eventosNoStub().length()).map { eventosNoStub().getJSONObject(it) }.single { it.getString("tipo") == "final" }
        assertEquals("rx:RX:3:2468", final.getJSONObject("payload").run { "${getString("rx")}:${getString("class")}:${getString("r1a")}:${getString("pin")}" })
    }

    @Test fun cadeiaMudaDeEloEFechaCadaUm() {
        // Registration 1008 opens a chain whose first link lasts until 300 s.
        ateContagem(atleta(1008, "1", "1", "Filipa Rocha", "Fran (parte A)"), 14, haSegs = 300)
        contarCartao(3)                                     // ainda no primeiro elo (10 s até aos 300 s)
        assertEquals(1008L, vm.registo.value!!.idRegisto)
        // The longer clock and the switch to 1009 show the chain moved to its second link by time
        // alone, with no judge action.
        esperar { vm.duracaoRelogioSegs.value == 540 }
        esperar { vm.registo.value?.idRegisto == 1009L }   // passou os 300 s do primeiro elo
        existe("Pull-ups")
        contarCartao(2)
        clicar("Terminar")
        esperarPasso(Passo.FINAL)
        // Terminar starts the finals at the first link: 1008 comes first, with its own 3 reps.
        assertEquals(1008L, vm.registo.value!!.idRegisto)
        existe("Total: 3 reps")
        // Submitting the first link's final moves on to 1009's final while still on FINAL. Only
        // the last submission returns to REPOUSO.
        vm.submeterFinal("RX", "rx", "5", "00", "", "", "", "", "", "1111")
        esperar { vm.registo.value?.idRegisto == 1009L }
        assertPasso(Passo.FINAL)
        existe("Total: 2 reps")
        vm.submeterFinal("RX", "rx", "0", "0", "", "", "", "", "", "1111")
        esperarPasso(Passo.REPOUSO)
    }
}

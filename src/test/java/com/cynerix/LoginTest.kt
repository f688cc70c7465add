/*
 * Covers judge login and how a session ends. The judge QR is read through lerQrLogin, then the PIN
 * is typed or created, either in the Compose fields or through autenticar. Errors are read from
 * vm.erro. Before each new attempt, limparErro is called so that esperar waits for the new message
 * rather than seeing the old one.
 */
package com.cynerix

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.cynerix.ui.Passo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : ComStub() {
    /**
     * Types into the field whose label matches campo. performTextInput appends, so a field must be
     * cleared before typing a different PIN.
     */
    private fun escreverPin(campo: String, pin: String) = rule.onNodeWithText(campo).performTextInput(pin)

    @Test fun juizEntraComQrEPin() {
        vm.lerQrLogin(JUIZ)
        esperarPasso(Passo.LOGIN_PIN)
        rule.onNodeWithText("Olá, João Marques").assertExists()
        escreverPin("PIN", "1234")
        rule.onNodeWithText("Entrar").performClick()
        esperarPasso(Passo.REPOUSO)
        // Both the session and the judge QR are stored; the first step of a later launch is chosen
        // from these.
        assertTrue(prefs.sessaoValida())
        assertEquals(JUIZ, prefs.qrJuiz)
        rule.onNodeWithText("Ler QR do atleta").assertExists()
    }

    @Test fun primeiraVezCriaOPin() {
        vm.lerQrLogin("RJ1|B7|42|2|x")
        esperarPasso(Passo.LOGIN_PIN)
        rule.onNodeWithText("Define o teu PIN de 4 dígitos.").assertExists()
        escreverPin("PIN", "4321")
        // A confirmation that differs by one digit shows the mismatch message and disables Criar
        // PIN until both match.
        escreverPin("Confirmar PIN", "4322")
        rule.onNodeWithText("Os PINs não coincidem").assertExists()
        rule.onNodeWithText("Criar PIN").assertIsNotEnabled()
        // Cleared first because typing appends to the existing text.
        rule.onNodeWithText("Confirmar PIN").performTextClearance()
        escreverPin("Confirmar PIN", "4321")
        rule.onNodeWithText("Criar PIN").performClick()
        esperarPasso(Passo.REPOUSO)
        assertEquals("Marta Lopes", prefs.nomeJuiz)
    }

    @Test fun pinErradoAteBloquear() {
        vm.lerQrLogin(JUIZ)
        esperarPasso(Passo.LOGIN_PIN)
        vm.autenticar("0000", false)
        esperar { vm.erro.value != null }
        // The first wrong PIN leaves 2 tries.
        assertEquals("PIN errado. Restam 2 tentativas.", vm.erro.value)
        // A PIN shorter than four digits gets a format message instead of a wrong-PIN one.
        vm.limparErro(); vm.autenticar("12", false)
        esperar { vm.erro.value != null }
        assertEquals("O PIN tem de ser de 4 dígitos.", vm.erro.value)
        for (i in 1..2) { vm.limparErro(); vm.autenticar("0000", false); esperar { vm.erro.value != null } }
        assertEquals("Bloqueado. Tenta daqui a 60 segundos.", vm.erro.value)
        // While locked, even the correct PIN is refused and the step stays LOGIN_PIN.
        vm.limparErro(); vm.autenticar("1234", false)
        esperar { vm.erro.value != null }
        assertTrue(vm.erro.value!!.startsWith("Bloqueado."))
        assertPasso(Passo.LOGIN_PIN)
    }

    @Test fun qrsQueNaoServem() {
        vm.lerQrLogin("isto não é um QR")
        // No wait is needed: a QR that does not fit the expected format is rejected at once,
        // during the call.
        assertEquals("Este QR não é desta competição.", vm.erro.value)
        vm.limparErro()
        // A well-formed QR for an unknown judge is only refused after a server reply, hence the
        // wait; the step stays LOGIN_QR.
        vm.lerQrLogin("RJ1|B7|42|99|x")
        esperar { vm.erro.value != null }
        assertEquals("Não estás inscrito como juiz nesta competição.", vm.erro.value)
        assertPasso(Passo.LOGIN_QR)
    }

    @Test fun qrCombinadoSegueParaOSeuAtleta() {
        // A combined QR logs the judge in and then goes straight to CONFIRMAR with the
        // registration it carries, instead of stopping at REPOUSO.
        vm.lerQrLogin("RC1|B7|42|1|1004|1|1|Diogo Ferreira|Chipper||x")
        esperarPasso(Passo.LOGIN_PIN)
        vm.autenticar("1234", false)
        esperarPasso(Passo.CONFIRMAR)
        assertEquals(1004L, vm.registo.value!!.idRegisto)
        rule.onNodeWithText("Diogo Ferreira").assertExists()
    }

    @Test fun sessaoExpiradaVoltaAoPin() {
        entrarComoJuiz()
        // The next request that needs a session is opened by the manual choice. It is rejected,
        // and the app falls back to the PIN step with the expiry message.
        prefs.token = "caducado"
        rule.onNodeWithText("Escolher manualmente").performClick()
        esperarPasso(Passo.LOGIN_PIN)
        assertEquals("A sessão expirou. Introduz o teu PIN para continuar.", vm.erro.value)
        vm.limparErro(); vm.autenticar("1234", false)
        esperarPasso(Passo.REPOUSO)
    }

    @Test fun telemovelLibertadoPelaOrganizacao() {
        entrarComoJuiz()
        // The release is sent straight to the stub, as the organisation would. It takes effect on
        // the phone's next request, made here by abrirManual, and it also clears the stored judge
        // QR.
        pedir("org", JSONObject().put("acao", "libertar").put("alvo", "1"))
        vm.abrirManual()
        esperarPasso(Passo.LOGIN_QR)
        assertTrue(vm.erro.value!!.startsWith("A organização libertou este telemóvel."))
        assertEquals("", prefs.qrJuiz)
    }

    @Test fun terminarSessaoEVoltarAtras() {
        entrarComoJuiz()
        // Logging out clears the token, and the app returns to QR reading.
        rule.onNodeWithText("Terminar sessão").performClick()
        esperarPasso(Passo.LOGIN_QR)
        assertEquals("", prefs.token)
        vm.lerQrLogin(JUIZ)
        esperarPasso(Passo.LOGIN_PIN)
        // Back from the PIN step returns to QR reading.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        esperarPasso(Passo.LOGIN_QR)
    }
}

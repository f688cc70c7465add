/*
 * Checks lane mode: reading a lane QR through lerQrLogin opens Passo.AGENDA with that lane's
 * registrations. The second test checks two things. The agenda refreshes by itself once a minute.
 * A rejected session is renewed from the stored QR without asking for a PIN.
 */
package com.cynerix

import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cynerix.ui.Passo
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Modo pista: o QR da pista abre a agenda da lane. */
class AgendaTest : ComStub() {
    private val pista = "RL1|B7|42|A|1|x"

    @Test fun pistaMostraAAgendaEEscolheUmaLinha() {
        vm.lerQrLogin(pista)
        esperar { vm.agenda.value.isNotEmpty() }
        assertPasso(Passo.AGENDA)
        rule.onNodeWithText("Arena A · Pista 1").assertExists()
        // assertEquals on lists compares position by position, so the agenda must hold exactly
        // these registrations and keep this order.
        assertEquals(listOf(1001L, 1003L, 1004L, 1008L, 1009L), vm.agenda.value.map { it.idRegisto })
        rule.onNodeWithText("Carla Mendes").performClick()
        esperarPasso(Passo.CONFIRMAR)
        assertEquals(1003L, vm.registo.value!!.idRegisto)
        rule.onNodeWithText("Cancelar").performClick()
        esperarPasso(Passo.AGENDA)   // em modo pista o fim de uma prova volta à agenda
    }

    @Test fun agendaRenovaAoMinutoESessaoComOQrGuardado() {
        vm.lerQrLogin(pista)
        esperar { vm.agenda.value.isNotEmpty() }
        org("iniciar", 11)
        // Moving the fake main-looper clock 61 s forward passes the one-minute refresh, so the
        // started flag must arrive through a new agenda fetch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        esperar { vm.agenda.value.first { it.idRegisto == 1001L }.iniciado }
        rule.onNodeWithText("iniciado").assertExists()
        // A token the server no longer accepts makes the reload fail authentication. The wait ends
        // only when a different token is stored, which shows the session was renewed while the
        // step stayed AGENDA.
        prefs.token = "caducado"
        rule.onNodeWithText("Recarregar").performClick()
        esperar { prefs.token != "caducado" && !vm.aCarregar.value }
        assertPasso(Passo.AGENDA)
        assertNotEquals(0, vm.agenda.value.size)
    }
}

/*
 * Checks what a fresh launch shows and which first step JuizViewModel picks from what is saved in
 * Prefs.
 */
package com.cynerix

import android.view.WindowManager
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.cynerix.ui.JuizViewModel
import com.cynerix.ui.Passo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ArranqueTest : ComStub() {
    @Test fun telemovelNovoAbreNaLeituraDoQr() {
        rule.onNodeWithText("Ler QR do juiz").assertExists()
        assertPasso(Passo.LOGIN_QR)
        // Bitwise and with the window flags: a nonzero result means the activity keeps the screen
        // on.
        assertTrue(rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The periodic sync must be enqueued at launch under its unique name; single() fails on
        // zero or several entries.
        val periodico = WorkManager.getInstance(rule.activity).getWorkInfosForUniqueWork("sync_periodico").get()
        assertEquals(WorkInfo.State.ENQUEUED, periodico.single().state)
    }

    /** O primeiro passo de cada arranque segue o que ficou guardado. */
    @Test fun primeiroEcraSegueASessaoGuardada() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        prefs.qrJuiz = JUIZ
        // Each new JuizViewModel reads Prefs when built. A saved judge QR alone gives the PIN
        // step. Adding a token valid for one more hour gives REPOUSO. Mode pista wins even with an
        // empty token.
        assertEquals(Passo.LOGIN_PIN, JuizViewModel(app).passo.value)
        prefs.token = "t"; prefs.expira = System.currentTimeMillis() / 1000 + 3600
        assertEquals(Passo.REPOUSO, JuizViewModel(app).passo.value)
        prefs.modo = "pista"; prefs.token = ""
        assertEquals(Passo.AGENDA, JuizViewModel(app).passo.value)
    }
}

package com.cynerix

import android.Manifest
import android.view.View
import android.view.ViewGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.cynerix.dados.Prefs
import com.cynerix.ui.Passo
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Com a câmara permitida, os dois ecrãs de QR mostram a vista da câmara (ML Kit e CameraX arrancados). */
class CameraTest : ComStub() {
    override fun antesDeArrancar(p: Prefs) =
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.CAMERA)

    private fun temVistaDaCamara(v: View = rule.activity.window.decorView): Boolean =
        v is PreviewView || (v is ViewGroup && (0 until v.childCount).any { temVistaDaCamara(v.getChildAt(it)) })

    /** Espera pelo CameraX (o listener do Scanner corre então no looper): sem câmara, não chega frame. */
    private fun mostraACamara() {
        val camerax = ProcessCameraProvider.getInstance(rule.activity)
        esperar { camerax.isDone }
        rule.onNodeWithText("Dar permissão à câmara").assertDoesNotExist()
        assertTrue(temVistaDaCamara())
    }

    @Test fun ecrasDeQrMostramACamara() {
        mostraACamara()
        entrarComoJuiz()
        rule.onNodeWithText("Ler QR do atleta").performClick()
        esperarPasso(Passo.SCAN_ATLETA)
        mostraACamara()
    }
}

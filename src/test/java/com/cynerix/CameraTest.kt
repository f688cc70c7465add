/*
 * Checks that the QR screens open the back camera through CameraX and close it when the step
 * changes. antesDeArrancar runs inside ComStub's host rule before the activity starts, so the
 * camera permission and a fake camera exist when the first scanner binds. The helpers poll CameraX
 * for the camera's state and search the view tree for a PreviewView. A test ends with the camera
 * closed.
 */
package com.cynerix

import android.Manifest
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.CameraState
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
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** Com a câmara permitida, os dois ecrãs de QR abrem a câmara de trás (ML Kit e CameraX arrancados) e fecham-na ao sair. */
class CameraTest : ComStub() {
    /** Um telemóvel com uma câmara de trás (YUV para a análise, PRIVATE para a vista). */
    override fun antesDeArrancar(p: Prefs) {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Granting the permission before launch means the scanner never shows its permission
        // button, which mostraACamara asserts is absent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val caracteristicas = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(caracteristicas).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, Size(640, 480)).addOutputSize(ImageFormat.PRIVATE, Size(640, 480)).build())
        }
        // Registering these characteristics under a single id gives CameraManager exactly one
        // camera, which esperarCamara relies on through single().
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", caracteristicas)
    }

    /**
     * Depth-first search from the decor view; it returns true as soon as any descendant is a
     * PreviewView.
     */
    private fun temVistaDaCamara(v: View = rule.activity.window.decorView): Boolean =
        v is PreviewView || (v is ViewGroup && (0 until v.childCount).any { temVistaDaCamara(v.getChildAt(it)) })

    private fun esperarCamara(estado: CameraState.Type) {
        val camerax = ProcessCameraProvider.getInstance(rule.activity)
        // isDone is checked first so get() is only called on a finished future. A null camera
        // state counts as not yet reached and keeps the loop going.
        esperar { camerax.isDone && camerax.get().availableCameraInfos.single().cameraState.value?.type == estado }
    }

    private fun mostraACamara() {
        esperarCamara(CameraState.Type.OPEN)
        rule.onNodeWithText("Dar permissão à câmara").assertDoesNotExist()
        assertTrue(temVistaDaCamara())
    }

    /** Ao passar a um ecrã sem Scanner a câmara fecha, mesmo com a Activity ativa, e o Scanner seguinte reabre-a. */
    @Test fun ecrasDeQrAbremEFechamACamara() {
        // The start screen is a scanner, so the camera opens first. After login the rest screen
        // has none, and the camera must close although the activity stays resumed.
        mostraACamara()
        entrarComoJuiz()
        esperarCamara(CameraState.Type.CLOSED)
        rule.onNodeWithText("Ler QR do atleta").performClick()
        esperarPasso(Passo.SCAN_ATLETA)
        mostraACamara()
        // Leaving the athlete scanner returns to REPOUSO, and the camera must close again.
        rule.onNodeWithText("Fechar").performClick()
        esperarPasso(Passo.REPOUSO)
        esperarCamara(CameraState.Type.CLOSED)
    }
}

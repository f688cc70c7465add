/*
 * Shows a back-camera preview, decodes QR codes from its frames with ML Kit and passes the first
 * one found to the caller a single time. Without camera permission it shows a request screen
 * instead, and the launcher result updates that state so the next composition takes the camera
 * path. With permission, the preview view's factory waits for the camera provider, binds a preview
 * and an analysis use case to the lifecycle owner, and stores an unbind action. The dispose effect
 * runs that action, stops the analysis thread and closes the detector. A failed bind switches to
 * an unavailable message.
 */
package com.cynerix.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Scanner de câmara para ler QR codes.
 * Pede a permissão CAMERA se ainda não estiver concedida.
 */
@Composable
fun Scanner(modifier: Modifier = Modifier, aoLer: (String) -> Unit) {
    val contexto = LocalContext.current
    val donoDoCiclo = LocalLifecycleOwner.current
    // The analyzer is created once in the factory, so it reads the callback through this state to
    // call the latest aoLer rather than the one from the first composition.
    val callback by rememberUpdatedState(aoLer)

    // The permission is checked only when this state is first created; later changes arrive only
    // through the launcher result below.
    var temPermissao by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(contexto, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
        )
    }
    val pedido = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { temPermissao = it }

    if (!temPermissao) {
        Box(modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.Center) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "A app precisa da câmara para ler os códigos QR dos papéis de juiz e dos score cards.",
                    fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp,
                )
                Spacer(Modifier.height(16.dp))
                Button(onClick = { pedido.launch(Manifest.permission.CAMERA) }) {
                    Text("Dar permissão à câmara")
                }
            }
        }
        // Returning here means the executor, detector and flags below are not created until
        // permission is granted.
        return
    }

    // A single thread makes the analyzer handle frames one after another, never in parallel.
    val executor = remember { Executors.newSingleThreadExecutor() }
    val scanner = remember { BarcodeScanning.getClient() }
    // Never reset, so each composition of the scanner reports at most one code; once set, later
    // frames are closed without being processed.
    val lido = remember { AtomicBoolean(false) }
    // Starts as a no-op so that disposing before the camera is bound does nothing harmful.
    val desligar = remember { AtomicReference<() -> Unit> {} }
    var semCamara by remember { mutableStateOf(false) }

    DisposableEffect(Unit) {
        // Unbinds the camera, shuts down the analysis thread and releases the detector when the
        // scanner leaves composition.
        onDispose { desligar.get()(); executor.shutdown(); scanner.close() }
    }

    if (semCamara) {
        Box(modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.Center) {
            Text("Câmara indisponível.", fontSize = 14.sp, textAlign = TextAlign.Center)
        }
        return
    }

    AndroidView(
        modifier = modifier.fillMaxWidth(),
        factory = { ctx ->
            val vistaCamara = PreviewView(ctx).apply {
                scaleType = PreviewView.ScaleType.FILL_CENTER
            }
            val providerFut = ProcessCameraProvider.getInstance(ctx)
            providerFut.addListener({
                // The scanner may have left composition before the provider was ready.
                if (executor.isShutdown) return@addListener
                // The listener runs only after the future has completed, so this get does not
                // block the main thread.
                val provider = providerFut.get()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(vistaCamara.surfaceProvider)
                }
                val analise = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analise.setAnalyzer(executor) { proxy ->
                    val img = proxy.image
                    // Several frames can pass this check before the flag is set, because detection
                    // completes later on another listener.
                    if (img != null && !lido.get()) {
                        val imagem = InputImage.fromMediaImage(img, proxy.imageInfo.rotationDegrees)
                        scanner.process(imagem)
                            .addOnSuccessListener { codigos ->
                                val conteudo = codigos.firstOrNull { it.format == Barcode.FORMAT_QR_CODE }?.rawValue
                                // If two in-flight frames both find a code, the first
                                // compareAndSet turns false into true and calls back; the second
                                // sees true and does nothing.
                                if (conteudo != null && lido.compareAndSet(false, true)) {
                                    callback(conteudo)
                                }
                            }
                            .addOnCompleteListener { proxy.close() }
                    } else {
                        // Frames without an image, or arriving after a code was read, must still
                        // be closed, or analysis stops receiving frames.
                        proxy.close()
                    }
                }
                try {
                    // Clears any use cases already bound to the shared provider before binding
                    // these two.
                    provider.unbindAll()
                    provider.bindToLifecycle(donoDoCiclo, CameraSelector.DEFAULT_BACK_CAMERA, preview, analise)
                    // Unbinds only this preview and analysis, and only once binding has succeeded;
                    // setting semCamara on failure recomposes into the unavailable message.
                    desligar.set { provider.unbind(preview, analise) }
                } catch (_: Exception) { semCamara = true }
            }, ContextCompat.getMainExecutor(ctx))
            vistaCamara
        }
    )
}

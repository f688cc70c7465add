package com.cynerix

import android.app.Application
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.cynerix.dados.Prefs
import com.google.mlkit.common.internal.MlKitInitProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Arranque da app nesta máquina (não faz parte da suite; README: mvn test -Dtest=Arranque):
 * MainActivity sob Robolectric, o anfitrião aqui, com o servidor em -Dbase_url. Do anfitrião só faz
 * o que o Android faria antes da Activity: os providers do manifesto, InitializationProvider (WorkManager)
 * e MlKitInitProvider (ML Kit).
 * Escreve os textos do ecrã mostrado e guarda-o em target/arranque.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    val rule = createAndroidComposeRule<MainActivity>()
    private val anfitriao = object : ExternalResource() {
        override fun before() {
            System.getProperty("base_url")?.let { Prefs(ApplicationProvider.getApplicationContext<Application>()).baseUrl = it }
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.cynerix.androidx-startup")
            Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.cynerix.mlkitinitprovider")
        }
    }
    @get:Rule val regras: RuleChain = RuleChain.outerRule(anfitriao).around(rule)

    @Test fun arrancar() {
        rule.waitForIdle()
        val comTexto = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        println("── ecrã ──")
        for (n in rule.onAllNodes(comTexto, useUnmergedTree = true).fetchSemanticsNodes())
            n.config[SemanticsProperties.Text].forEach { println(it.text) }
        val janela = rule.activity.window
        val imagem = Bitmap.createBitmap(janela.decorView.width, janela.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(janela, imagem, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val png = File("target/arranque.png")
        png.outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("── imagem: ${png.absolutePath}")
    }
}

package com.cynerix

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cynerix.dados.BaseDados
import com.cynerix.dados.Prefs
import com.cynerix.ui.JuizViewModel
import com.cynerix.ui.Passo
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Qualquer teste da app: MainActivity (App) sob Robolectric, contra o stub do servidor num porto livre. */
@RunWith(RobolectricTestRunner::class)
abstract class ComStub {
    val rule = createAndroidComposeRule<MainActivity>()
    private var stub: Process? = null
    var porta = 0
    val prefs get() = Prefs(ApplicationProvider.getApplicationContext())

    /** Preferências guardadas antes do arranque (sessão, modo pista…). */
    open fun antesDeArrancar(p: Prefs) {}

    private val anfitriao = object : ExternalResource() {
        override fun before() {
            porta = ServerSocket(0).use { it.localPort }
            stub = ProcessBuilder("python3", "stubs/servidor.py", "--porta", "$porta").redirectErrorStream(true).start()
            check(stub!!.inputStream.bufferedReader().readLine().startsWith("a servir")) { "o stub não arrancou" }
            Thread { stub!!.inputStream.copyTo(File("target/stub-$porta.log").outputStream()) }.start()
            val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
            // Robolectric guarda estáticos e ficheiros entre testes: cada teste começa num telemóvel novo,
            // sem a fábrica de ViewModels (e a sua Application) do teste anterior, nem o MlKitContext (zzb: a instância).
            limparEstatico(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance")
            limparEstatico(MlKitContext::class.java, "zzb")
            ctx.getSharedPreferences("cynerix", 0).edit().clear().commit()
            ctx.deleteDatabase("cynerix.db")
            WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
            Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.cynerix.mlkitinitprovider")
            prefs.baseUrl = "http://127.0.0.1:$porta/"
            antesDeArrancar(prefs)
        }

        override fun after() {
            stub?.destroy()
            fecharBaseDados()
        }
    }

    fun pararStub() { stub?.destroy(); stub?.waitFor() }

    @get:Rule val regras: RuleChain = RuleChain.outerRule(anfitriao).around(rule)

    val vm get() = ViewModelProvider(rule.activity)[JuizViewModel::class.java]

    /** Deixa correr o looper (com o relógio falso) até a condição valer. */
    fun esperar(segs: Int = 15, condicao: () -> Boolean) {
        val fim = System.currentTimeMillis() + segs * 1000
        while (!condicao()) {
            check(System.currentTimeMillis() < fim) { "condição não chegou a valer (passo ${vm.passo.value}, reps ${vm.reps.value}, erro ${vm.erro.value})" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        rule.waitForIdle()
    }

    fun esperarPasso(p: Passo) = esperar { vm.passo.value == p }

    /** Pedido ao stub, como a organização ou outro telemóvel. */
    fun pedir(caminho: String, corpo: JSONObject): JSONObject {
        val c = URL("http://127.0.0.1:$porta/$caminho").openConnection() as HttpURLConnection
        c.doOutput = true
        c.outputStream.use { it.write(corpo.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    fun org(acao: String, idWod: Int, haSegs: Int = 0) =
        pedir("org", JSONObject().put("acao", acao).put("id_wod", idWod).put("heat", "1").put("ha_segs", haSegs))

    fun eventosNoStub() = pedir("org", JSONObject().put("acao", "eventos")).getJSONArray("eventos")

    /** Entra como o juiz 1 (PIN 1234) e fica em repouso. */
    fun entrarComoJuiz() {
        vm.lerQrLogin(JUIZ)
        esperarPasso(Passo.LOGIN_PIN)
        vm.autenticar("1234", false)
        esperarPasso(Passo.REPOUSO)
    }

    /** Do QR do atleta até à contagem: confirmar, PRONTO, a organização arranca o heat. */
    fun ateContagem(qrAtleta: String, idWod: Int, haSegs: Int = 0) {
        entrarComoJuiz()
        vm.lerQrAtleta(qrAtleta)
        esperarPasso(Passo.CONFIRMAR)
        vm.marcarPronto(false)
        esperar { vm.prontoConfirmado.value }
        org("iniciar", idWod, haSegs)
        esperarPasso(Passo.CONTAGEM)
    }

    /** Corre o trabalho de sincronização pendente (a rede conta como disponível). */
    fun sincronizar() {
        val wm = WorkManager.getInstance(rule.activity)
        val driver = WorkManagerTestInitHelper.getTestDriver(rule.activity)!!
        for (w in wm.getWorkInfosForUniqueWork("sync_imediato").get()) driver.setAllConstraintsMet(w.id)
    }

    fun assertPasso(p: Passo) = assertEquals(p, vm.passo.value)

    companion object {
        const val JUIZ = "RJ1|B7|42|1|x"
        fun atleta(id: Int, heat: String, lane: String, nome: String, wod: String) = "RA1|B7|42|$id|$heat|$lane|$nome|$wod||x"
        val ATLETA_1002 = atleta(1002, "1", "2", "Beatriz Costa", "Max Burpees")
    }
}

/** Fecha a base como o fim do processo: a próxima abertura lê o ficheiro. */
fun fecharBaseDados() = (limparEstatico(BaseDados::class.java, "instancia") as BaseDados?)?.close()

private fun limparEstatico(classe: Class<*>, campo: String): Any? =
    classe.getDeclaredField(campo).apply { isAccessible = true }.let { val v = it.get(null); it.set(null, null); v }

/*
 * Sends each backend call as a JSON POST to prefs.baseUrl plus a fixed script path, adding id_box
 * and, except in login, the stored token. The public suspend methods only build the body and hand
 * it to post. post runs the blocking OkHttp call on Dispatchers.IO and turns every outcome into a
 * Resposta: HTTP error, unreadable body, ok false from the server, or any thrown exception.
 * Callers check ok and erro instead of catching. Prefs is read on every call, so a new token or
 * URL applies to the next request.
 */
package com.cynerix.rede

import com.cynerix.dados.Prefs
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente dos scripts do juiz: cada pedido é um POST JSON (com id_box
 * acrescentado) e o resultado chega sempre como [Resposta], nunca como exceção.
 */
class Api(private val prefs: Prefs) {

    /**
     * A timeout here throws inside post and comes back as erro "sem_rede".
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    private suspend fun post(endpoint: String, corpo: JSONObject): Resposta =
        withContext(Dispatchers.IO) {
            try {
                // Mutates the caller's JSONObject and overwrites any id_box already in it.
                corpo.put("id_box", prefs.idBox)
                val pedido = Request.Builder()
                    .url(prefs.baseUrl + BASE + endpoint)
                    .post(corpo.toString().toRequestBody(jsonType))
                    .build()
                http.newCall(pedido).execute().use { r ->
                    val texto = r.body?.string().orEmpty()
                    // For a non-2xx status, erro carries the code, e.g. 500 gives "http_500", and
                    // msg keeps the first 300 characters of the body.
                    if (!r.isSuccessful) return@use Resposta(false, erro = "http_${r.code}",
                        msg = texto.take(300))
                    // A 200 whose body is not a JSON object, such as an HTML page, gives
                    // resposta_invalida. An empty body gives msg "resposta vazia".
                    val j = try { JSONObject(texto) } catch (e: Exception) {
                        return@use Resposta(false, erro = "resposta_invalida", msg = texto.take(300).ifBlank { "resposta vazia" })
                    }
                    // Succeeds only if ok is true. A missing ok is a failure with erro
                    // "desconhecido" unless the server sent its own erro.
                    if (j.optBoolean("ok", false)) Resposta(true, j)
                    else Resposta(false, j, j.optString("erro", "desconhecido"), j.optString("msg"))
                }
            } catch (e: Exception) {
                // sem rede / timeout
                Resposta(false, erro = "sem_rede", msg = e.message.orEmpty())
            }
        }

    /**
     * pin and novo_pin are left out of the body when null, not sent as JSON null.
     */
    suspend fun login(qr: String, pin: String? = null, novoPin: String? = null): Resposta {
        val j = JSONObject()
        j.put("qr", qr)
        if (pin != null) j.put("pin", pin)
        if (novoPin != null) j.put("novo_pin", novoPin)
        return post("login.php", j)
    }

    /**
     * An idRegisto of zero or below counts as absent, and the key is not sent.
     */
    suspend fun registo(qr: String? = null, idRegisto: Long = 0): Resposta {
        val j = JSONObject().put("token", prefs.token)
        if (qr != null) j.put("qr", qr)
        if (idRegisto > 0) j.put("id_registo", idRegisto)
        return post("registo.php", j)
    }

    suspend fun pronto(idRegisto: Long, pronto: Boolean = true, substituir: Boolean = false): Resposta {
        val j = JSONObject().put("token", prefs.token).put("id_registo", idRegisto).put("pronto", pronto)
        // The substituir key is sent only when true, never as false.
        if (substituir) j.put("substituir", true)
        return post("pronto.php", j)
    }

    suspend fun estado(idRegisto: Long): Resposta =
        post("estado.php", JSONObject().put("token", prefs.token).put("id_registo", idRegisto))

    suspend fun agenda(): Resposta =
        post("agenda.php", JSONObject().put("token", prefs.token))

    suspend fun heats(idWod: Long = 0): Resposta {
        val j = JSONObject().put("token", prefs.token)
        // idWod 0 is the default, and id_wod is then left out of the body.
        if (idWod > 0) j.put("id_wod", idWod)
        return post("heats.php", j)
    }

    suspend fun sync(eventos: JSONArray): Resposta =
        post("sync.php", JSONObject().put("token", prefs.token).put("eventos", eventos))

    companion object {
        private const val BASE = "pages/atividades/juiz_app/scripts/"
    }
}

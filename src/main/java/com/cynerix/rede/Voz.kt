/*
 * Speaks text through the platform TextToSpeech engine in pt-PT at rate 1.25. The engine starts
 * asynchronously: pronta becomes true only on SUCCESS, and diz drops text until then. After
 * fechar, diz does nothing.
 */
package com.cynerix.rede

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Leitura em voz alta com o TTS do sistema (pt-PT); só fala depois de o
 * motor estar inicializado.
 */
class Voz(ctx: Context) {
    private var motor: TextToSpeech? = null
    @Volatile private var pronta = false

    init {
        motor = TextToSpeech(ctx.applicationContext) { estado ->
            if (estado == TextToSpeech.SUCCESS) {
                motor?.let {
                    runCatching { it.language = Locale("pt", "PT") }
                    runCatching { it.setSpeechRate(1.25f) }
                    pronta = true
                }
            }
        }
    }

    fun diz(texto: String) {
        if (!pronta) return
        // QUEUE_FLUSH cuts off any speech in progress, so only the latest text is heard.
        runCatching { motor?.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "rep") }
    }

    fun fechar() {
        runCatching { motor?.stop() }
        runCatching { motor?.shutdown() }
        motor = null
        pronta = false
    }
}

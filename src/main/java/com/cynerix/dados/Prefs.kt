/*
 * Keeps the app's server, session and judge settings in the private SharedPreferences file
 * "cynerix". Each property reads its own key with an empty-string, zero or false default, and
 * writes it in the background with apply. The token and expira pair decide whether the session is
 * valid. expirarSessao drops only that pair. terminarSessao also clears the arbitro, judge, mode,
 * arena and pista keys, but keeps the server address, box, tor, competition and voice settings.
 */
package com.cynerix.dados

import android.content.Context
import android.content.SharedPreferences

/**
 * Configuração persistente do CyneRix: servidor e sessão.
 */
class Prefs(ctx: Context) {

    companion object {
        // servidor por omissão (sandbox)
        const val PADRAO_BASE_URL = "https://app.example/php8/app_sandbox/"
    }

    private val p: SharedPreferences = ctx.applicationContext.getSharedPreferences("cynerix", Context.MODE_PRIVATE)

    /**
     * expira is in epoch seconds, so currentTimeMillis is divided by 1000. For example, with
     * expira 1000 and the current time 940 s, the check 1000 > 1000 is false, so a token with
     * exactly 60 s left already counts as invalid.
     */
    fun sessaoValida(): Boolean {                      // válida quando falta >60 s para expirar
        return token.isNotEmpty() && expira > (System.currentTimeMillis() / 1000) + 60
    }
    fun expirarSessao() {
        p.edit().remove("token").remove("expira").apply()
    }

    /** Logout do árbitro — limpa a sessão e os dados do árbitro. */
    fun terminarSessao() {
        p.edit().remove("token").remove("expira")
            .remove("id_arbitro").remove("nome_juiz").remove("qr_juiz")
            .remove("modo").remove("arena").remove("pista")
            .apply()
    }

    /**
     * The setter strips every trailing slash and then adds one, so "host/api//" is stored as
     * "host/api/". The getter returns the stored text unchanged.
     */
    var baseUrl: String                                // fim "/" normalizado
        get() = p.getString("base_url", PADRAO_BASE_URL) ?: PADRAO_BASE_URL
        set(v) { p.edit().putString("base_url", v.trimEnd('/') + "/").apply() }

    var vozContagem: Boolean
        get() = p.getBoolean("voz_contagem", false)
        set(v) { p.edit().putBoolean("voz_contagem", v).apply() }

    var token: String         // token de sessão
        get() = p.getString("token", "") ?: ""
        set(v) { p.edit().putString("token", v).apply() }

    var expira: Long          // epoch segs em que o token expira
        get() = p.getLong("expira", 0)
        set(v) { p.edit().putLong("expira", v).apply() }

    var idBox: String
        get() = p.getString("id_box", "") ?: ""
        set(v) { p.edit().putString("id_box", v).apply() }

    var idTor: Long
        get() = p.getLong("id_tor", 0)
        set(v) { p.edit().putLong("id_tor", v).apply() }

    var idArbitro: Long
        get() = p.getLong("id_arbitro", 0)
        set(v) { p.edit().putLong("id_arbitro", v).apply() }

    var nomeJuiz: String
        get() = p.getString("nome_juiz", "") ?: ""
        set(v) { p.edit().putString("nome_juiz", v).apply() }

    var competicao: String
        get() = p.getString("competicao", "") ?: ""
        set(v) { p.edit().putString("competicao", v).apply() }

    var modo: String
        get() = p.getString("modo", "") ?: ""
        set(v) { p.edit().putString("modo", v).apply() }

    var arena: String
        get() = p.getString("arena", "") ?: ""
        set(v) { p.edit().putString("arena", v).apply() }

    var pista: String
        get() = p.getString("pista", "") ?: ""
        set(v) { p.edit().putString("pista", v).apply() }

    /**
     * True only for the exact lowercase "pista"; the empty mode left by terminarSessao gives
     * false.
     */
    val modoPista: Boolean
        get() = modo == "pista"

    var qrJuiz: String
        get() = p.getString("qr_juiz", "") ?: ""
        set(v) { p.edit().putString("qr_juiz", v).apply() }
}

package com.cynerix.rede

import org.json.JSONObject

/** Resultado de um POST ao backend; erro e msg ficam vazios quando não se aplicam. */
data class Resposta(
    val ok: Boolean,
    val json: JSONObject = JSONObject(),
    val erro: String = "",
    val msg: String = "",
) {
    /**
     * True only for exceptions caught in Api.post, not for HTTP or server errors.
     */
    val semRede get() = erro == "sem_rede"
}

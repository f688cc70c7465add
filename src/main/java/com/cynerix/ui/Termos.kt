/*
 * Picks Portuguese labels for a team or an individual competition from the equipa flag set at
 * construction. Each getter re-checks that flag on every read and returns a plain, article,
 * contraction or uppercase form.
 */
package com.cynerix.ui

/** Rótulos conforme a competição seja de equipa ou individual. */
class Termos(val equipa: Boolean) {
    val nome get() = if (equipa) "equipa" else "atleta"
    val oNome get() = if (equipa) "a equipa" else "o atleta"
    val aoNome get() = if (equipa) "à equipa" else "ao atleta"
    val esteNome get() = if (equipa) "esta equipa" else "este atleta"
    /**
     * The uppercase forms match nome and esteNome word for word.
     */
    val NOME get() = if (equipa) "EQUIPA" else "ATLETA"
    val ESTE_NOME get() = if (equipa) "ESTA EQUIPA" else "ESTE ATLETA"
    val doNome get() = if (equipa) "da equipa" else "do atleta"
    val proximo get() = if (equipa) "a próxima equipa" else "o próximo atleta"
}

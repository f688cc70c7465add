/*
 * Parses the pipe-separated text of a scanned QR label into one of four record types, chosen by
 * the first field together with the exact field count. The companion's ler does the parsing, and
 * each record keeps the untrimmed input as bruto.
 */
package com.cynerix.qr

/** Conteúdo de um QR lido, já parseado. */
sealed interface Qr {

    /** RJ1|{idBox}|{idTor}|{idArbitro}|{…} — 5 campos. */
    data class Juiz(
        val idBox: String, val idTor: Long, val idArbitro: Long, val bruto: String
    ) : Qr

    /** RL1|{idBox}|{idTor}|{arena}|{pista}|{…} — 6 campos. */
    data class Pista(
        val idBox: String, val idTor: Long, val arena: String, val pista: String, val bruto: String
    ) : Qr

    /** RA1|{idBox}|{idTor}|{idRegisto}|{heat}|{lane}|{nome}|{wod}|{pinProva}|{…} — 10 campos. */
    data class Atleta(
        val idBox: String, val idTor: Long, val idRegisto: Long,
        val heat: String, val lane: String, val nome: String, val wod: String,
        val pinProva: String, val bruto: String
    ) : Qr

    /**
     * QR combinado — uma etiqueta com tudo.
     * RC1|{idBox}|{idTor}|{idArbitro}|{idRegisto}|{heat}|{lane}|{nome}|{wod}|{pinProva}|{…} — 11 campos.
     */
    data class Combinado(
        val idBox: String, val idTor: Long, val idArbitro: Long, val idRegisto: Long,
        val heat: String, val lane: String, val nome: String, val wod: String,
        val pinProva: String, val bruto: String
    ) : Qr

    companion object {
        /** Devolve null se o formato não for reconhecido ou algum id não for numérico. */
        fun ler(texto: String): Qr? {
            // Trimming removes surrounding whitespace before splitting. There is no escaping, so a
            // field containing a pipe changes the count and the text is rejected.
            val c = texto.trim().split("|")
            return when {
                // Each `?: return null` exits ler itself, so one non-numeric id such as "12a"
                // yields null rather than a partial record. The last field is required but not
                // stored.
                c.size == 5 && c[0] == "RJ1" -> Juiz(c[1], c[2].toLongOrNull() ?: return null, c[3].toLongOrNull() ?: return null, texto)
                c.size == 6 && c[0] == "RL1" -> Pista(c[1], c[2].toLongOrNull() ?: return null, c[3], c[4], texto)
                c.size == 10 && c[0] == "RA1" -> Atleta(
                    c[1], c[2].toLongOrNull() ?: return null, c[3].toLongOrNull() ?: return null,
                    c[4], c[5], c[6], c[7], c[8], texto
                )
                // For example "RC1|B|7|3|42|1|2|Ana|W1|9|x" splits into 11 fields, giving idTor 7,
                // idArbitro 3 and idRegisto 42.
                c.size == 11 && c[0] == "RC1" -> Combinado(
                    c[1], c[2].toLongOrNull() ?: return null, c[3].toLongOrNull() ?: return null,
                    c[4].toLongOrNull() ?: return null, c[5], c[6],
                    c[7], c[8], c[9], texto
                )
                else -> null
            }
        }
    }
}

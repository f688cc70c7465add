/*
 * Defines the Room row stored in the "registos" table. Each row is one entry for a heat and lane,
 * with its start time t0, clock offset and closed flag. Two properties are computed from its text
 * fields on every read.
 */
package com.cynerix.dados

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "registos")
data class Registo(
    @PrimaryKey val idRegisto: Long,
    val idTor: Long,
    val idWod: Long,
    val heat: String,
    val lane: String,
    val nome: String,
    val wod: String,
    val t1: String = "",
    val t2: String = "",
    val t3: String = "",
    val scoreCard: String = "",
    val pinProva: String = "",
    val optsRx: String = "",
    val t0: Long = 0,
    val desvioRelogio: Long = 0,
    val prepSegs: Int = 0,
    val duracaoSegs: Int = 0,
    val tbRep: Int = 0,
    val autoStop: Boolean = false,
    val dir: String = "",
    val escalao: String = "",
    val cadeia: String = "",
    // true: registo fechado pelo juiz; false: rascunho ainda aberto.
    val fechado: Boolean = false
) {
    // Ids separados por vírgulas em "cadeia"; entradas inválidas são ignoradas.
    val elosSeguintes: List<Long>
        get() = cadeia.split(",").mapNotNull { it.trim().toLongOrNull() }

    /**
     * An escalao that contains "equipa" in any letter case counts as a team, e.g. "Equipa Mista".
     */
    val ehEquipa: Boolean get() = escalao.contains("equipa", ignoreCase = true)
}

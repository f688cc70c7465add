package com.cynerix.dados

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Um evento de um registo de prova.
 */
@Entity(tableName = "eventos")
data class Evento(
    @PrimaryKey val uuid: String,
    val idRegisto: Long,
    val tipo: String,
    val seq: Long,
    val valor: String?,
    val ms: Long?,
    val payload: String?,
    val ts: Long,
    val sincronizado: Boolean = false,
    val anula: Boolean = false
)

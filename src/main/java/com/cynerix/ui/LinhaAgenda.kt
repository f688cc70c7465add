package com.cynerix.ui

/** Linha da agenda do juiz. */
data class LinhaAgenda(val idRegisto: Long, val idWod: Long, val wod: String, val escalao: String, val heat: String, val nome: String, val data: String, val hora: Int, val iniciado: Boolean)

package com.cynerix.ui

/** Linha do registo manual: uma lane e se já está registada. */
data class LinhaManual(val idRegisto: Long, val heat: String, val lane: String, val nome: String, val registado: Boolean)

package com.cynerix.ui

/** Um WOD do leque de registo manual. */
data class WodManual(val idWod: Long, val escalao: String, val titulo: String, val estado: String)

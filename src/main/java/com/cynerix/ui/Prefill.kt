package com.cynerix.ui

/** Marcas pré-preenchidas, por ronda (r1..r3) e campo (a/b). */
data class Prefill(val r1a: String = "", val r1b: String = "", val r2a: String = "", val r2b: String = "", val r3a: String = "", val r3b: String = "")

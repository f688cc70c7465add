package com.cynerix.cartao

/**
 * ronda is 1-based; rondasDoBloco 0 means AMRAP; terminated positions have incremento 0.
 */
data class PosicaoCartao(
    val blocoIdx: Int,
    val ronda: Int,
    val rondasDoBloco: Int,
    val mov: MovCartao,
    val feitas: Int,       // reps deste movimento já completas
    val incremento: Int,   // próximo incremento (min(reg, restantes); em X = reg)
    val terminado: Boolean,
) {
    // Movimento X em curso: só avança por ação manual.
    val precisaAvancoManual: Boolean get() = !terminado && mov.tot == 0
}

/*
 * One WOD card block: round count (0 means AMRAP) and ordered movements.
 */
package com.cynerix.cartao

data class BlocoCartao(val rondas: Int, val movimentos: List<MovCartao>)

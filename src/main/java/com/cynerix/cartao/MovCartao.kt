package com.cynerix.cartao

/**
 * Parsing guarantees tot is zero or more and reg at least 1.
 */
data class MovCartao(val nome: String, val tot: Int, val reg: Int)   // tot == 0 → reps "X" (em aberto)

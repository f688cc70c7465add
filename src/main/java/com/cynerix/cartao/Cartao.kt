package com.cynerix.cartao

import kotlin.math.min

/**
 * Cartao.kt — parser do cartão de WOD:
 *
 *   Blocos separados por "*". Um bloco com "_" tem cabeçalho e movimentos
 *   separados por "_": o cabeçalho dá as rondas (primeiro número, ou 0 se
 *   contiver "AMRAP"). Um bloco sem "_" é um único movimento, 1 ronda.
 *
 * Formato de movimento: nome+reps[+agrupamento]. Reps "X" → em aberto (tot 0).
 * Sem agrupamento (ou inválido) → agrupamento 1.
 */

class Cartao(val blocos: List<BlocoCartao>) {

    /** Total fixo de reps do WOD, ou null se houver bloco AMRAP ou movimento X. */
    val totalFinito: Int? = run {
        // Example: one block of 3 rounds with movements of 10 and 5 reps gives 45.
        if (blocos.any { it.rondas == 0 || it.movimentos.any { m -> m.tot == 0 } }) null
        else blocos.sumOf { it.rondas * it.movimentos.sumOf { m -> m.tot } }
    }

    /**
     * Posição do judge dado o GLOBAL de reps já feitas.
     * @param fronteiras fim acumulado global de cada .X encerrado (ordem).
     */
    fun posicao(total: Int, fronteiras: List<Int> = emptyList()): PosicaoCartao {
        // Negative totals count as zero.
        val tot0 = total.coerceAtLeast(0)
        var resto = tot0
        var fi = 0
        var feitasX = 0
        for ((bi, b) in blocos.withIndex()) {
            var r = 1
            // An AMRAP block loops until a return, so blocks after it are never reached.
            while (b.rondas == 0 || r <= b.rondas) {
                for (m in b.movimentos) {
                    if (m.tot > 0) {
                        if (resto < m.tot) {
                            // Increment is capped by reps left: reg 5, tot 12, resto 10 gives 2.
                            return PosicaoCartao(bi, r, b.rondas, m, resto, min(m.reg, m.tot - resto), false)
                        }
                        resto -= m.tot
                    } else {
                        if (fi >= fronteiras.size) {
                            return PosicaoCartao(bi, r, b.rondas, m, resto, m.reg, false)
                        }
                        // After an X movement, counting restarts at its closing boundary: total
                        // 30, boundary 20 gives resto 10.
                        feitasX = fronteiras[fi] - (tot0 - resto)
                        resto = tot0 - fronteiras[fi++]
                    }
                }
                r++
            }
        }
        // Fim do cartão: estado terminal (cap fixo = total; AMRAP = resto do último .X).
        val last = blocos.last()
        val m = last.movimentos.last()
        val feitas = when {
            m.tot > 0 -> m.tot
            else -> {
                // Last movement X: reps done run from its start to its closing boundary, so 10 fixed
                // reps then boundary 25 gives 15.
                feitasX.coerceAtLeast(0)
            }
        }
        return PosicaoCartao(blocos.lastIndex, last.rondas, last.rondas, m, feitas, 0, true)
    }

    /**
     * Nome do movimento após completar o atual.
     * Em .X, simula encerrar o movimento no total atual; nos restantes,
     * simula completar as reps que faltam.
     */
    fun proximoNome(total: Int, fronteiras: List<Int> = emptyList()): String? {
        val pos = posicao(total, fronteiras)
        if (pos.terminado) return null
        return if (pos.mov.tot == 0) {
            // Closes the X at the current total by adding it as a boundary.
            val depois = posicao(total, fronteiras + total)
            if (depois.terminado) null else depois.mov.nome
        } else {
            // Adds the missing reps to the total and reads the position reached.
            val s = posicao(pos.mov.tot - pos.feitas + total, fronteiras)
            if (s.terminado) null else s.mov.nome
        }
    }

    /** Rondas completas + reps dentro da ronda atual. */
    fun rondasEReps(total: Int): Pair<Int, Int> {
        // Counts rounds in the first AMRAP block, or else in the last block, after subtracting
        // earlier blocks.
        val idx = blocos.indexOfFirst { it.rondas == 0 }.let { if (it < 0) blocos.lastIndex else it }
        if (idx < 0) return 0 to total
        val antes = blocos.take(idx).sumOf { b ->
            if (b.rondas == 0 || b.movimentos.any { m -> m.tot == 0 }) return 0 to total
            b.rondas * b.movimentos.sumOf { m -> m.tot }
        }
        val porRonda = blocos[idx].movimentos.sumOf { it.tot }
        // A round of only X movements has no fixed size.
        if (porRonda <= 0) return 0 to total
        val dentro = (total - antes).coerceAtLeast(0)
        return dentro / porRonda to dentro % porRonda
    }

    companion object {
        fun parse(texto: String): Cartao? {
            if (texto.isBlank()) return null
            val blocos = mutableListOf<BlocoCartao>()
            for (bruto in texto.split("*")) {
                val b = bruto.trim()
                if (b.isEmpty()) continue
                if (b.contains("_")) {
                    val partes = b.split("_")
                    val cab = partes[0]
                    // "AMRAP" wins over any number; a header without a number gives 1 round.
                    val rondas = if (cab.contains("AMRAP", ignoreCase = true)) 0
                        else Regex("\\d+").find(cab)?.value?.toIntOrNull() ?: 1
                    val movs = partes.drop(1).mapNotNull { parseMov(it) }
                    // A block with no valid movement is dropped.
                    if (movs.isNotEmpty()) blocos.add(BlocoCartao(rondas, movs))
                } else {
                    parseMov(b)?.let { blocos.add(BlocoCartao(1, listOf(it))) }
                }
            }
            return if (blocos.isEmpty()) null else Cartao(blocos)
        }

        private fun parseMov(bruto: String): MovCartao? {
            val s = bruto.trim()
            if (s.isEmpty() || s == ".") return null
            val c = s.split("+")
            if (c.size < 2) return null
            val nome = c[0].trim()
            if (nome.isEmpty()) return null
            // Reps must be X or a positive integer, otherwise the movement is dropped.
            val tot = c[1].trim().let { if (it.equals("X", true)) 0 else it.toIntOrNull()?.takeIf { n -> n > 0 } ?: return null }
            // A missing, non-numeric or below-1 grouping becomes 1.
            val reg = c.getOrNull(2)?.trim()?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            return MovCartao(nome, tot, reg)
        }
    }
}

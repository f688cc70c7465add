/*
 * Checks the pure rules with plain JUnit and no Android runtime: QR text parsing, score-card
 * parsing and rep positions, the undo stack over events, picking a chain link by elapsed time, and
 * clock formatting. Each test feeds fixed inputs and pins the exact result, so a change to any of
 * these rules shows up here first.
 */
package com.cynerix

import com.cynerix.cartao.Cartao
import com.cynerix.dados.Evento
import com.cynerix.dados.atosVivos
import com.cynerix.dados.eloPara
import com.cynerix.qr.Qr
import com.cynerix.ui.textoTempo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** As regras puras em que os trabalhos assentam: QR, cartão, pilha de atos, elos e relógio. */
class RegrasTest {
    @Test fun qrPorTipoENumeroDeCampos() {
        // The last field of the parsed value is the whole input string, not just the trailing
        // field.
        assertEquals(Qr.Juiz("B7", 42, 1, "RJ1|B7|42|1|x"), Qr.ler("RJ1|B7|42|1|x"))
        // Leading spaces and a trailing newline are tolerated, so scanned text need not be trimmed
        // first.
        assertTrue(Qr.ler(" RL1|B7|42|A|1|x\n") is Qr.Pista)
        // The fifth field becomes idRegisto, and an empty field before the last one is still
        // accepted.
        assertEquals(1004L, (Qr.ler("RC1|B7|42|1|1004|1|1|Diogo|Chipper||x") as Qr.Combinado).idRegisto)
        assertEquals("pp", (Qr.ler("RA1|B7|42|1001|1|1|Ana|WOD|pp|x") as Qr.Atleta).pinProva)
        // Too few fields, text in a numeric field, a pin split by an extra bar, or an unknown
        // prefix all give null; each bad string is also the failure message.
        for (mau in listOf("RJ1|B7|42|1", "RJ1|B7|x|1|x", "RA1|B7|42|1001|1|1|Ana|WOD|p|p|x", "XX1|B7|42|1|x")) assertNull(mau, Qr.ler(mau))
    }

    @Test fun cartaoPosicaoAgrupamentoEMovimentoEmAberto() {
        val c = Cartao.parse("3 RONDAS_Burpees+10+2_Box Jump+5*Corrida+X")!!
        // An open-ended movement marked X leaves no finite total.
        assertNull(c.totalFinito)
        c.posicao(8).run { assertEquals(listOf("Burpees", "1", "8", "2"), listOf(mov.nome, "$ronda", "$feitas", "$incremento")) }
        assertEquals("Box Jump", c.proximoNome(8))
        c.posicao(44).run { assertEquals(listOf("Box Jump", "3", "1"), listOf(mov.nome, "$ronda", "$incremento")) }
        // At 47 reps the card reaches the open-ended movement, which needs a manual advance;
        // passing 47 as a boundary marks it finished.
        assertTrue(c.posicao(47).precisaAvancoManual)
        assertTrue(c.posicao(47, listOf(47)).terminado)
        // 21+21+15+15+9+9 gives 90.
        assertEquals(90, Cartao.parse("Thrusters+21*Pull-ups+21*Thrusters+15*Pull-ups+15*Thrusters+9*Pull-ups+9")!!.totalFinito)
        val amrap = Cartao.parse("AMRAP_Pull-ups+5_Push-ups+10_Air Squats+15")!!
        // One round is 5+10+15 = 30 reps, so 67 reps is 2 rounds plus 7.
        assertEquals(2 to 7, amrap.rondasEReps(67))
        // Rep 65 is 5 into the third round, past the 5 pull-ups, so push-ups.
        assertEquals("Push-ups", amrap.posicao(65).mov.nome)
        assertNull(Cartao.parse("  *  "))
    }

    @Test fun anulacaoDesempilhaOUltimoAtoVivo() {
        fun ev(seq: Long, tipo: String) = Evento("$seq", 1, tipo, seq, null, null, null, 0)
        // Each A removes the latest live act: A3 takes R2, A4 takes G1, A6 takes R5, A7 takes R0,
        // and A8 finds nothing, so no act survives.
        val vivos = atosVivos(listOf(ev(0, "R"), ev(1, "G"), ev(2, "R"), ev(3, "A"), ev(4, "A"), ev(5, "R"), ev(6, "A"), ev(7, "A"), ev(8, "A")))
        assertEquals(emptyList<Long>(), vivos.map { it.seq })
        // A single A removes only R2, and the A itself never appears among live acts.
        assertEquals(listOf(0L, 1L), atosVivos(listOf(ev(0, "R"), ev(1, "G"), ev(2, "R"), ev(3, "A"))).map { it.seq })
    }

    @Test fun eloDaCadeiaPeloTempoDecorrido() {
        // Times are in milliseconds; below the first threshold the index is 0.
        assertEquals(0, eloPara(299_999, listOf(300_000, 540_000)))
        assertEquals(1, eloPara(300_000, listOf(300_000, 540_000)))
        // Past both thresholds the expected index is still 1.
        assertEquals(1, eloPara(999_999, listOf(300_000, 540_000)))
        assertEquals(0, eloPara(5, emptyList()))
    }

    @Test fun relogioConformeADirecao() {
        // Long.MIN_VALUE yields an empty string.
        assertEquals("", textoTempo(Long.MIN_VALUE, 120, "asc", 10))
        // A negative time of 6.5 s shows as 7, counting away from zero.
        assertEquals("-0:07", textoTempo(-6_500, 120, "asc", 10))
        // Counting up, 65.4 s drops the fraction and shows 1:05.
        assertEquals("1:05", textoTempo(65_400, 120, "asc", 10))
        // Counting down from 120 s, 65 s elapsed leaves 55 s.
        assertEquals("0:55", textoTempo(65_000, 120, "desc", 10))
        // Past the duration the countdown stops at zero and does not go negative.
        assertEquals("0:00", textoTempo(130_000, 120, "desc", 10))
    }
}

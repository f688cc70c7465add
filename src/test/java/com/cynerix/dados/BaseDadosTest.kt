/*
 * Exercises the database through Repositorio on Robolectric: writing a record and its events, sync
 * bookkeeping, persistence across a reopen, and opening a hand-built version-5 file through the
 * migration. Tests delete the file first and close the shared database afterwards, so each test
 * starts from an empty or freshly built file.
 */
package com.cynerix.dados

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.cynerix.fecharBaseDados
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseDadosTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Closing after each test lets the next deleteDatabase and reopen act on a released file.
     */
    @After fun fechar() { fecharBaseDados() }

    @Test fun registoEEventosComoORepositorioOsUsa() = runBlocking {
        ctx.deleteDatabase("cynerix.db")
        val repo = Repositorio(ctx)
        repo.registos.guardar(Registo(7, 42, 11, "1", "2", "Beatriz", "Max Burpees", t1 = "r", cadeia = "8,9"))
        // Two reps and one load create three pending events; marcarArranque below adds none, as
        // the count of 3 shows.
        repo.registarRep(7, 1); repo.registarRep(7, 1); repo.registarCarga(7, "80.0", "ok")
        repo.registos.marcarArranque(7, 1000, 5)
        assertEquals(3, repo.eventos.contaPorSincronizar().first())
        val pendentes = repo.eventos.porSincronizar()
        // seq numbers start at 0 per record, in insertion order.
        assertEquals(listOf(0L, 1L, 2L), pendentes.map { it.seq })
        repo.eventos.inserir(pendentes[0].copy(tipo = "outro"))   // uuid repetido: ignorado
        // Only the first two uuids are marked, leaving the load event pending.
        repo.eventos.marcarSincronizados(pendentes.take(2).map { it.uuid })
        assertEquals(1, repo.eventos.contaPorSincronizar().first())
        repo.registos.fechar(7)
        // Closing before building a new Repositorio makes the reads below come from the file.
        fechar()
        val depois = Repositorio(ctx)
        val r = depois.registos.porId(7)!!
        // The chain text "8,9" gives 8 as the first following link.
        assertEquals(listOf(1000L, 5L, 8L), listOf(r.t0, r.desvioRelogio, r.elosSeguintes.first()))
        assertTrue(r.fechado)
        assertEquals(listOf(7L), depois.registos.porWod(11).map { it.idRegisto })
        assertEquals(2L, depois.totalReps(7))
        assertEquals("80.0", depois.melhorCarga(7))
        depois.avancarMovimento(7)
        // Advancing records the current rep total, 2, as a movement boundary.
        assertEquals(listOf(2), depois.fronteirasMovimento(7))
        // Undoing the attempt clears reps and boundaries and reopens the closed record.
        depois.anularTentativa(7)
        assertEquals(0L, depois.totalReps(7))
        assertEquals(emptyList<Int>(), depois.fronteirasMovimento(7))
        assertEquals(false, depois.registos.porId(7)!!.fechado)
    }

    @Test fun ficheiroDaVersao5AbrePelaMigracao() = runBlocking {
        ctx.deleteDatabase("cynerix.db")
        // use closes this handle before Repositorio opens the same file.
        SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("cynerix.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE registos (idRegisto INTEGER NOT NULL, idTor INTEGER NOT NULL, idWod INTEGER NOT NULL, " +
                "heat TEXT NOT NULL, lane TEXT NOT NULL, nome TEXT NOT NULL, wod TEXT NOT NULL, t1 TEXT NOT NULL, t2 TEXT NOT NULL, " +
                "t3 TEXT NOT NULL, scoreCard TEXT NOT NULL, pinProva TEXT NOT NULL, optsRx TEXT NOT NULL, t0 INTEGER NOT NULL, " +
                "desvioRelogio INTEGER NOT NULL, fechado INTEGER NOT NULL, prepSegs INTEGER NOT NULL DEFAULT 0, " +
                "duracaoSegs INTEGER NOT NULL DEFAULT 0, tbRep INTEGER NOT NULL DEFAULT 0, autoStop INTEGER NOT NULL DEFAULT 0, " +
                "dir TEXT NOT NULL DEFAULT '', escalao TEXT NOT NULL DEFAULT '', PRIMARY KEY(idRegisto))")
            db.execSQL("CREATE TABLE eventos (uuid TEXT NOT NULL, idRegisto INTEGER NOT NULL, tipo TEXT NOT NULL, seq INTEGER NOT NULL, " +
                "valor TEXT, ms INTEGER, payload TEXT, ts INTEGER NOT NULL, sincronizado INTEGER NOT NULL, " +
                "anula INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(uuid))")
            // Values follow the column order above, so duracaoSegs is 120, dir is desc and escalao
            // is RX.
            db.execSQL("INSERT INTO registos VALUES (5, 42, 11, '1', '1', 'Ana', 'Max Burpees', 'r', '', '', '', '', '', 0, 0, 0, 10, 120, 0, 1, 'desc', 'RX')")
            // Stamping version 5 makes the next open run the migration from that version.
            db.version = 5
        }
        val r = Repositorio(ctx).registos.porId(5)!!
        // The migration keeps the old values, and the cadeia column, absent in version 5, comes
        // back as an empty string.
        assertEquals(listOf("Ana", "desc", "RX", ""), listOf(r.nome, r.dir, r.escalao, r.cadeia))
        assertEquals(120, r.duracaoSegs)
    }
}

package com.cynerix.dados

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface EventoDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)   // uuid repetido = já guardado: não duplica
    suspend fun inserir(e: Evento)

    /**
     * Gives -1 when the registo has no events, so the next seq starts at 0.
     */
    @Query("SELECT COALESCE(MAX(seq), -1) FROM eventos WHERE idRegisto = :idRegisto")
    suspend fun ultimoSeq(idRegisto: Long): Long

    /** Marca como anulados os eventos da tentativa corrente. */
    @Query("UPDATE eventos SET anula = 1 WHERE idRegisto = :idRegisto " +
           "AND seq > (SELECT COALESCE(MAX(seq), -1) FROM eventos WHERE idRegisto = :idRegisto AND tipo IN ('GJ','BX'))")
    /**
     * Annuls every event after the last GJ/BX, but not the GJ/BX itself. With no GJ/BX the
     * subquery gives -1 and all events of the registo are annulled.
     */
    suspend fun anularTentativa(idRegisto: Long)

    /** Eventos por sincronizar (os primeiros `limite`). */
    @Query("SELECT * FROM eventos WHERE sincronizado = 0 ORDER BY seq LIMIT :limite")
    suspend fun porSincronizar(limite: Int = 200): List<Evento>

    @Query("UPDATE eventos SET sincronizado = 1 WHERE uuid IN (:uuids)")
    suspend fun marcarSincronizados(uuids: List<String>)

    /**
     * Room re-emits the count whenever the eventos table changes.
     */
    @Query("SELECT COUNT(*) FROM eventos WHERE sincronizado = 0")
    fun contaPorSincronizar(): Flow<Int>

    /** Eventos de reps de um registo. */
    @Query("SELECT * FROM eventos WHERE idRegisto = :idRegisto AND tipo IN ('B','S') AND COALESCE(anula,0)=0 ORDER BY seq")
    suspend fun eventosRep(idRegisto: Long): List<Evento>

    /** Eventos de cargas (PI/PL). */
    @Query("SELECT * FROM eventos WHERE idRegisto = :idRegisto AND tipo IN ('PI','PL') AND COALESCE(anula,0)=0 ORDER BY seq")
    suspend fun eventosCarga(idRegisto: Long): List<Evento>

    /** Valor de reps mais recente. */
    @Query("SELECT valor FROM eventos WHERE idRegisto = :idRegisto AND tipo IN ('T','M','TB') AND COALESCE(anula,0)=0 ORDER BY seq DESC LIMIT 1")
    suspend fun ultimoValorReps(idRegisto: Long): String?

    /** Já saiu o T/M desta tentativa? */
    @Query("SELECT COUNT(*) FROM eventos WHERE idRegisto = :idRegisto AND tipo IN ('T','M') AND COALESCE(anula,0)=0 " +
           "AND seq > (SELECT COALESCE(MAX(seq), -1) FROM eventos WHERE idRegisto = :idRegisto AND tipo IN ('GJ','BX'))")
    /**
     * Returns a count, not a flag: any value above 0 means a T/M exists after the last GJ/BX.
     */
    suspend fun temFinal(idRegisto: Long): Int

    /** Valor de reps mais recente, em Flow. */
    @Query("SELECT valor FROM eventos WHERE idRegisto = :idRegisto AND tipo IN ('B','S') AND COALESCE(anula,0)=0 ORDER BY seq DESC LIMIT 1")
    fun observaReps(idRegisto: Long): Flow<String?>

    /** Movimentos JV do ciclo corrente. */
    @Query("SELECT * FROM eventos WHERE idRegisto = :idRegisto AND tipo = 'JV' AND COALESCE(anula,0)=0 AND seq > (SELECT COALESCE(MAX(seq), -1) FROM eventos WHERE idRegisto = :idRegisto AND tipo IN ('GJ','BX')) ORDER BY seq")
    suspend fun eventosMovimento(idRegisto: Long): List<Evento>

    /** Atos do juiz no ciclo corrente. */
    @Query("SELECT * FROM eventos WHERE idRegisto = :idRegisto AND tipo IN ('G','R','A') AND COALESCE(anula,0)=0 " +
           "AND seq > (SELECT COALESCE(MAX(seq), -1) FROM eventos WHERE idRegisto = :idRegisto AND tipo IN ('GJ','BX')) ORDER BY seq")
    /**
     * Uses the same cut as anularTentativa, so only events after the last GJ/BX count. COALESCE
     * treats a null anula as not annulled.
     */
    suspend fun atosDoJuiz(idRegisto: Long): List<Evento>
}

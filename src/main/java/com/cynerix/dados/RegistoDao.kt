/*
 * Room data access for the "registos" table: it inserts or replaces whole rows, reads them once or
 * as Flows that emit again on changes, and updates the start and closed fields in place.
 */
package com.cynerix.dados

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RegistoDao {
    /**
     * With REPLACE, saving a Registo whose idRegisto already exists overwrites the whole row,
     * including fechado and t0.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun guardar(registo: Registo)

    @Query("SELECT * FROM registos ORDER BY heat, lane")
    fun todos(): Flow<List<Registo>>

    @Query("SELECT * FROM registos WHERE idRegisto = :id")
    suspend fun porId(id: Long): Registo?

    @Query("SELECT * FROM registos WHERE idRegisto = :id")
    fun observa(id: Long): Flow<Registo?>

    @Query("SELECT * FROM registos WHERE idWod = :idWod")
    suspend fun porWod(idWod: Long): List<Registo>

    /**
     * Only t0 and desvioRelogio change; an unknown id matches no row and raises nothing.
     */
    @Query("UPDATE registos SET t0 = :t0, desvioRelogio = :desvio WHERE idRegisto = :id")
    suspend fun marcarArranque(id: Long, t0: Long, desvio: Long)

    @Query("UPDATE registos SET fechado = 1 WHERE idRegisto = :id")
    suspend fun fechar(id: Long)

    @Query("UPDATE registos SET fechado = 0 WHERE idRegisto = :id")
    suspend fun reabrir(id: Long)
}

package com.cynerix.dados

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Base de dados local (Room / SQLite): registos de prova e os eventos do registo.
 * A versão tem de subir (+migração) sempre que a estrutura mudar.
 */
@Database(entities = [Registo::class, Evento::class], version = 6, exportSchema = false)
abstract class BaseDados : RoomDatabase() {
    abstract fun registos(): RegistoDao
    abstract fun eventos(): EventoDao

    companion object {
        /**
         * Volatile so a thread that skips the lock in obter sees an instance fully published by
         * another thread.
         */
        @Volatile private var instancia: BaseDados? = null

        // v1→v2: o registo guarda a programação de arranque.
        private val MIG_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite accepts ADD COLUMN ... NOT NULL only with a default; existing rows get 0
                // here and '' in the later text columns.
                db.execSQL("ALTER TABLE registos ADD COLUMN prepSegs INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE registos ADD COLUMN duracaoSegs INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE registos ADD COLUMN tbRep INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE registos ADD COLUMN autoStop INTEGER NOT NULL DEFAULT 0")
            }
        }

        // v2→v3: o registo guarda a direção da prova.
        private val MIG_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE registos ADD COLUMN dir TEXT NOT NULL DEFAULT ''")
            }
        }

        // v3→v4: o registo guarda o escalão.
        private val MIG_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE registos ADD COLUMN escalao TEXT NOT NULL DEFAULT ''")
            }
        }

        // v4→v5: um evento pode ANULAR o anterior.
        private val MIG_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE eventos ADD COLUMN anula INTEGER NOT NULL DEFAULT 0")
            }
        }

        // v5→v6: o registo guarda a cadeia.
        private val MIG_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE registos ADD COLUMN cadeia TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * Double-checked: the second null test inside the lock stops two threads from each
         * building a database. applicationContext keeps the singleton from holding an Activity.
         * The migrations must chain 1 to 6 with no gap, or Room cannot open an older file.
         */
        fun obter(ctx: Context): BaseDados = instancia ?: synchronized(this) {
            instancia ?: Room.databaseBuilder(ctx.applicationContext, BaseDados::class.java, "cynerix.db")
                .addMigrations(MIG_1_2, MIG_2_3, MIG_3_4, MIG_4_5, MIG_5_6)
                .build().also { instancia = it }
        }
    }
}

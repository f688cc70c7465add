/*
 * Room database implementation for two tables, registos and eventos, at schema version 6.
 * createOpenHelper wires a RoomOpenHelper delegate with four jobs: create the tables and store the
 * identity hash on a new file, drop them on a destructive migration, check the file against the
 * expected columns after migrations, and on each open keep the connection and start the
 * invalidation tracker. The tracker built in createInvalidationTracker watches both tables, which
 * is what lets the DAOs' flows re-run after writes. registos() and eventos() each hand out one
 * lazily created DAO per database instance, bound to this object for every query.
 */
package com.cynerix.dados;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BaseDados_Impl extends BaseDados {
  /**
   * Volatile so that the unlocked first check in registos() and eventos() sees a DAO only once its
   * construction is complete; null until the first call.
   */
  private volatile RegistoDao _registoDao;

  private volatile EventoDao _eventoDao;

  /**
   * Room calls this once while building the database; the helper returned opens the file named in
   * config through the configured factory, and the delegate below decides what happens on create,
   * upgrade and open.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The two hashes identify this schema. Room stores the first in room_master_table and, on
    // open, refuses a file whose stored hash matches neither, so they must change only together
    // with the entities (and the version).
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(6) {
      // Runs when the file is new, and again after dropAllTables on the destructive path; IF NOT
      // EXISTS keeps it from failing when a table is already there.
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Columns follow the entity field order. Kotlin default values are not column defaults,
        // so a fresh file has no DEFAULT clauses, unlike the columns added by the migrations.
        db.execSQL("CREATE TABLE IF NOT EXISTS `registos` (`idRegisto` INTEGER NOT NULL, `idTor` INTEGER NOT NULL, `idWod` INTEGER NOT NULL, `heat` TEXT NOT NULL, `lane` TEXT NOT NULL, `nome` TEXT NOT NULL, `wod` TEXT NOT NULL, `t1` TEXT NOT NULL, `t2` TEXT NOT NULL, `t3` TEXT NOT NULL, `scoreCard` TEXT NOT NULL, `pinProva` TEXT NOT NULL, `optsRx` TEXT NOT NULL, `t0` INTEGER NOT NULL, `desvioRelogio` INTEGER NOT NULL, `prepSegs` INTEGER NOT NULL, `duracaoSegs` INTEGER NOT NULL, `tbRep` INTEGER NOT NULL, `autoStop` INTEGER NOT NULL, `dir` TEXT NOT NULL, `escalao` TEXT NOT NULL, `cadeia` TEXT NOT NULL, `fechado` INTEGER NOT NULL, PRIMARY KEY(`idRegisto`))");
        // valor, ms and payload are the only nullable columns; nothing in the schema ties
        // idRegisto to a row of registos, so the link is kept only by the queries that filter on
        // it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `eventos` (`uuid` TEXT NOT NULL, `idRegisto` INTEGER NOT NULL, `tipo` TEXT NOT NULL, `seq` INTEGER NOT NULL, `valor` TEXT, `ms` INTEGER, `payload` TEXT, `ts` INTEGER NOT NULL, `sincronizado` INTEGER NOT NULL, `anula` INTEGER NOT NULL, PRIMARY KEY(`uuid`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row for this id, so rerunning the create step
        // overwrites the stored hash instead of adding another.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f3bf00543ec1ca9c3c59e1ca6fa1befe')");
      }

      // Destructive path: both tables are dropped with all their rows, then every registered
      // callback is told through onDestructiveMigration.
      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `registos`");
        db.execSQL("DROP TABLE IF EXISTS `eventos`");
        // Read once into a local so the null check and the loop see the same list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables for a new file only, letting registered callbacks act on the
      // fresh database.
      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The connection is stored and the tracker initialised before user callbacks run, so both
        // are in place when a callback uses the database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Called before any migration runs; with no FTS tables in this schema there are no
      // content-sync triggers for it to drop.
      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Empty: since onPreMigrate had no FTS triggers to drop, there are none to recreate.
      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      // Room calls this after migrations; a false result makes it throw with the message built
      // here, naming the table, its entity class, and the expected and found descriptions.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          final SupportSQLiteDatabase db) {
        // Expected columns carry no default value (null). TableInfo.Column.equals compares the
        // default only when the expected column has one, so a fresh file (no defaults) and a file
        // migrated from an older version (DEFAULT 0 / '' on the added columns) both pass.
        final HashMap<String, TableInfo.Column> _columnsRegistos = new HashMap<String, TableInfo.Column>(23);
        // The boolean is NOT NULL and the number is the position in the primary key: 1 for
        // idRegisto, the sole key column, 0 for every other column.
        _columnsRegistos.put("idRegisto", new TableInfo.Column("idRegisto", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("idTor", new TableInfo.Column("idTor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("idWod", new TableInfo.Column("idWod", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("heat", new TableInfo.Column("heat", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("lane", new TableInfo.Column("lane", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("nome", new TableInfo.Column("nome", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("wod", new TableInfo.Column("wod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("t1", new TableInfo.Column("t1", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("t2", new TableInfo.Column("t2", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("t3", new TableInfo.Column("t3", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("scoreCard", new TableInfo.Column("scoreCard", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("pinProva", new TableInfo.Column("pinProva", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("optsRx", new TableInfo.Column("optsRx", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("t0", new TableInfo.Column("t0", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("desvioRelogio", new TableInfo.Column("desvioRelogio", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("prepSegs", new TableInfo.Column("prepSegs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("duracaoSegs", new TableInfo.Column("duracaoSegs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("tbRep", new TableInfo.Column("tbRep", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("autoStop", new TableInfo.Column("autoStop", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("dir", new TableInfo.Column("dir", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("escalao", new TableInfo.Column("escalao", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("cadeia", new TableInfo.Column("cadeia", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistos.put("fechado", new TableInfo.Column("fechado", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets are compared too: a foreign key or index found in the file but not declared
        // here makes the table check fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysRegistos = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRegistos = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRegistos = new TableInfo("registos", _columnsRegistos, _foreignKeysRegistos, _indicesRegistos);
        // Reads the table's actual columns, keys and indices from the file; a missing table reads
        // as no columns and so fails the comparison.
        final TableInfo _existingRegistos = TableInfo.read(db, "registos");
        if (!_infoRegistos.equals(_existingRegistos)) {
          return new RoomOpenHelper.ValidationResult(false, "registos(com.cynerix.dados.Registo).\n"
                  + " Expected:\n" + _infoRegistos + "\n"
                  + " Found:\n" + _existingRegistos);
        }
        // Same check for eventos, reached only if registos passed; the first mismatching table
        // ends validation.
        final HashMap<String, TableInfo.Column> _columnsEventos = new HashMap<String, TableInfo.Column>(10);
        _columnsEventos.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventos.put("idRegisto", new TableInfo.Column("idRegisto", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventos.put("tipo", new TableInfo.Column("tipo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventos.put("seq", new TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Nullable columns are expected without NOT NULL, so a file where valor, ms or payload
        // carried NOT NULL would fail here.
        _columnsEventos.put("valor", new TableInfo.Column("valor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventos.put("ms", new TableInfo.Column("ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventos.put("payload", new TableInfo.Column("payload", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventos.put("ts", new TableInfo.Column("ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventos.put("sincronizado", new TableInfo.Column("sincronizado", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventos.put("anula", new TableInfo.Column("anula", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEventos = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEventos = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEventos = new TableInfo("eventos", _columnsEventos, _foreignKeysEventos, _indicesEventos);
        final TableInfo _existingEventos = TableInfo.read(db, "eventos");
        if (!_infoEventos.equals(_existingEventos)) {
          return new RoomOpenHelper.ValidationResult(false, "eventos(com.cynerix.dados.Evento).\n"
                  + " Expected:\n" + _infoEventos + "\n"
                  + " Found:\n" + _existingEventos);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f3bf00543ec1ca9c3c59e1ca6fa1befe", "6eac4010261f50c69b38f00b9c2891f5");
    // The file name comes from the Room configuration; the callback above is what links the SQLite
    // helper's create, upgrade and open events to the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * No FTS shadow tables and no views, so both maps are empty; only the two listed tables can be
   * observed, and a flow naming any other table fails when it is collected.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "registos","eventos");
  }

  /**
   * Must run off the main thread, which the assert at its start enforces unless main-thread
   * queries were allowed when building the database.
   */
  @Override
  public void clearAllTables() {
    // No entity declares a foreign key, so Room emits no PRAGMA foreign_keys or
    // defer_foreign_keys handling here.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so the tables are emptied together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `registos`");
      _db.execSQL("DELETE FROM `eventos`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The full checkpoint runs after the transaction ends, folding the write-ahead log into the
      // main file before VACUUM compacts it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when this call was nested in an
      // outer transaction that is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Lists, per DAO, the type converter classes its implementation needs; the EventoDao_Impl list
   * is empty.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(RegistoDao.class, RegistoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(EventoDao.class, EventoDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  /**
   * No auto-migrations are declared, so no spec classes are required.
   */
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  /**
   * Returns an empty list: there are no automatic migration steps between versions.
   */
  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  /**
   * Double-checked lazy creation: the unlocked read returns the DAO once set, and the lock on this
   * database makes two first callers build only one RegistoDao_Impl.
   */
  @Override
  public RegistoDao registos() {
    if (_registoDao != null) {
      return _registoDao;
    } else {
      synchronized(this) {
        if(_registoDao == null) {
          _registoDao = new RegistoDao_Impl(this);
        }
        return _registoDao;
      }
    }
  }

  /**
   * Same pattern as registos(), with its own field but the same lock.
   */
  @Override
  public EventoDao eventos() {
    if (_eventoDao != null) {
      return _eventoDao;
    } else {
      synchronized(this) {
        if(_eventoDao == null) {
          _eventoDao = new EventoDao_Impl(this);
        }
        return _eventoDao;
      }
    }
  }
}

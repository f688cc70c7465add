/*
 * Stores and reads rows of the `registos` table through a Room database and exposes them as the
 * RegistoDao operations. There is one insert-or-replace write, three single-row updates keyed by
 * idRegisto, two one-shot suspend reads and two Flow reads that re-run whenever the table changes.
 * All work goes through the shared RoomDatabase in __db. Each write runs inside an explicit
 * transaction via CoroutinesRoom.execute. Each read maps cursor rows into Registo objects using
 * the same 23 columns the insert binds. The update statements are created once in the constructor
 * and borrowed per call with acquire and release, so every acquire in this class is paired with a
 * release in a finally block.
 */
package com.cynerix.dados;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class RegistoDao_Impl implements RegistoDao {
  /**
   * Database shared by every method here, used both to open transactions and to run queries, so
   * all reads and writes see the same connection pool and invalidation tracking.
   */
  private final RoomDatabase __db;

  /**
   * Binds a Registo into a 23-placeholder INSERT OR REPLACE. When the new row conflicts with an
   * existing row on a unique or primary key constraint, SQLite deletes the old row and inserts the
   * new one. Saving a Registo whose key already exists therefore overwrites it instead of failing.
   */
  private final EntityInsertionAdapter<Registo> __insertionAdapterOfRegisto;

  /**
   * Reusable UPDATE that sets the two start-time columns of one row. It is borrowed by
   * marcarArranque and returned after each call.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarcarArranque;

  /**
   * Reusable UPDATE that sets fechado to 1 for one row; used only by fechar.
   */
  private final SharedSQLiteStatement __preparedStmtOfFechar;

  /**
   * Reusable UPDATE that sets fechado back to 0 for one row; used only by reabrir.
   */
  private final SharedSQLiteStatement __preparedStmtOfReabrir;

  /**
   * Only builds the adapter and shared statements; no SQL runs until a DAO method is called. Each
   * object keeps its SQL text in createQuery, so the database decides when to compile it.
   */
  public RegistoDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRegisto = new EntityInsertionAdapter<Registo>(__db) {
      @Override
      protected String createQuery() {
        // The column list, the 23 placeholders and the bind positions below must stay aligned one
        // to one. Adding a column means updating all three and the read mapping in the query
        // methods.
        return "INSERT OR REPLACE INTO `registos` (`idRegisto`,`idTor`,`idWod`,`heat`,`lane`,`nome`,`wod`,`t1`,`t2`,`t3`,`scoreCard`,`pinProva`,`optsRx`,`t0`,`desvioRelogio`,`prepSegs`,`duracaoSegs`,`tbRep`,`autoStop`,`dir`,`escalao`,`cadeia`,`fechado`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final Registo entity) {
        // Statement positions are 1-based. Position 1 is idRegisto, matching the first column in
        // the INSERT list.
        statement.bindLong(1, entity.getIdRegisto());
        statement.bindLong(2, entity.getIdTor());
        statement.bindLong(3, entity.getIdWod());
        statement.bindString(4, entity.getHeat());
        statement.bindString(5, entity.getLane());
        statement.bindString(6, entity.getNome());
        statement.bindString(7, entity.getWod());
        statement.bindString(8, entity.getT1());
        statement.bindString(9, entity.getT2());
        statement.bindString(10, entity.getT3());
        statement.bindString(11, entity.getScoreCard());
        statement.bindString(12, entity.getPinProva());
        statement.bindString(13, entity.getOptsRx());
        statement.bindLong(14, entity.getT0());
        statement.bindLong(15, entity.getDesvioRelogio());
        statement.bindLong(16, entity.getPrepSegs());
        statement.bindLong(17, entity.getDuracaoSegs());
        statement.bindLong(18, entity.getTbRep());
        // SQLite has no boolean type, so autoStop is stored as the integer 1 or 0. The readers
        // turn it back with != 0, so any nonzero stored value reads as true.
        final int _tmp = entity.getAutoStop() ? 1 : 0;
        statement.bindLong(19, _tmp);
        statement.bindString(20, entity.getDir());
        statement.bindString(21, entity.getEscalao());
        statement.bindString(22, entity.getCadeia());
        // fechado is stored as 1 or 0 in the same way. This is the column that fechar and reabrir
        // overwrite directly.
        final int _tmp_1 = entity.getFechado() ? 1 : 0;
        statement.bindLong(23, _tmp_1);
      }
    };
    // The placeholders are ordered t0, desvioRelogio, idRegisto. marcarArranque binds its
    // arguments in that order, not in its own parameter order of id, t0, desvio.
    this.__preparedStmtOfMarcarArranque = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE registos SET t0 = ?, desvioRelogio = ? WHERE idRegisto = ?";
        return _query;
      }
    };
    this.__preparedStmtOfFechar = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The value 1 is written into the SQL, so only the row id is bound. Running it twice on
        // the same row leaves the same result.
        final String _query = "UPDATE registos SET fechado = 1 WHERE idRegisto = ?";
        return _query;
      }
    };
    this.__preparedStmtOfReabrir = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Mirror of the fechar statement with the value 0. Reopening a row that is already open
        // changes nothing.
        final String _query = "UPDATE registos SET fechado = 0 WHERE idRegisto = ?";
        return _query;
      }
    };
  }

  /**
   * Suspends while CoroutinesRoom.execute runs the insert on a database thread. The true flag
   * marks the work as a transaction, and the callable then opens its own transaction around the
   * single insert.
   */
  @Override
  public Object guardar(final Registo registo, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // setTransactionSuccessful is reached only if insert returns normally. If insert throws,
        // endTransaction in the finally block rolls the insert back and the exception reaches the
        // caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfRegisto.insert(registo);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * Records the start time and the clock offset for one row. The values are written as given, with
   * no conversion. If no row has this id, nothing is written and the call still completes
   * normally.
   */
  @Override
  public Object marcarArranque(final long id, final long t0, final long desvio,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Borrows the shared statement. The outer finally gives it back after the transaction
        // ends, so the next caller can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarcarArranque.acquire();
        int _argIndex = 1;
        // Argument 1 is t0, 2 is desvio, 3 is id, matching the SET and WHERE order in the query
        // text.
        _stmt.bindLong(_argIndex, t0);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, desvio);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count returned here is discarded. Callers cannot tell an update of
            // an existing row from an id that matched nothing.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarcarArranque.release(_stmt);
        }
      }
    }, continuation);
  }

  /**
   * Marks one row as closed by setting fechado to 1 inside a transaction. Like the other updates,
   * a missing id is a silent no-op.
   */
  @Override
  public Object fechar(final long id, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Acquire and release follow the same pattern as marcarArranque. Here only the id is
        // bound, because the new value is fixed in the SQL.
        final SupportSQLiteStatement _stmt = __preparedStmtOfFechar.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfFechar.release(_stmt);
        }
      }
    }, continuation);
  }

  /**
   * Inverse of fechar: sets fechado to 0 for one row. Because the value is constant, calling it on
   * an open row leaves the row unchanged.
   */
  @Override
  public Object reabrir(final long id, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfReabrir.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfReabrir.release(_stmt);
        }
      }
    }, continuation);
  }

  /**
   * One-shot read of a single row by id. It suspends until the query finishes and resumes with the
   * mapped Registo, or with null when no row has that id.
   */
  @Override
  public Object porId(final long id, final Continuation<? super Registo> continuation) {
    final String _sql = "SELECT * FROM registos WHERE idRegisto = ?";
    // Takes a query object with one argument slot. The finally block releases it after the cursor
    // is closed, so each call of porId acquires and releases its own.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Lets cancellation of the calling coroutine be passed on to the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag runs the read outside a transaction, since it is a single SELECT.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Registo>() {
      @Override
      public Registo call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before any row is read.
          // getColumnIndexOrThrow throws if a name is absent, so a schema missing any of these
          // columns fails at once instead of reading a wrong column.
          final int _cursorIndexOfIdRegisto = CursorUtil.getColumnIndexOrThrow(_cursor, "idRegisto");
          final int _cursorIndexOfIdTor = CursorUtil.getColumnIndexOrThrow(_cursor, "idTor");
          final int _cursorIndexOfIdWod = CursorUtil.getColumnIndexOrThrow(_cursor, "idWod");
          final int _cursorIndexOfHeat = CursorUtil.getColumnIndexOrThrow(_cursor, "heat");
          final int _cursorIndexOfLane = CursorUtil.getColumnIndexOrThrow(_cursor, "lane");
          final int _cursorIndexOfNome = CursorUtil.getColumnIndexOrThrow(_cursor, "nome");
          final int _cursorIndexOfWod = CursorUtil.getColumnIndexOrThrow(_cursor, "wod");
          final int _cursorIndexOfT1 = CursorUtil.getColumnIndexOrThrow(_cursor, "t1");
          final int _cursorIndexOfT2 = CursorUtil.getColumnIndexOrThrow(_cursor, "t2");
          final int _cursorIndexOfT3 = CursorUtil.getColumnIndexOrThrow(_cursor, "t3");
          final int _cursorIndexOfScoreCard = CursorUtil.getColumnIndexOrThrow(_cursor, "scoreCard");
          final int _cursorIndexOfPinProva = CursorUtil.getColumnIndexOrThrow(_cursor, "pinProva");
          final int _cursorIndexOfOptsRx = CursorUtil.getColumnIndexOrThrow(_cursor, "optsRx");
          final int _cursorIndexOfT0 = CursorUtil.getColumnIndexOrThrow(_cursor, "t0");
          final int _cursorIndexOfDesvioRelogio = CursorUtil.getColumnIndexOrThrow(_cursor, "desvioRelogio");
          final int _cursorIndexOfPrepSegs = CursorUtil.getColumnIndexOrThrow(_cursor, "prepSegs");
          final int _cursorIndexOfDuracaoSegs = CursorUtil.getColumnIndexOrThrow(_cursor, "duracaoSegs");
          final int _cursorIndexOfTbRep = CursorUtil.getColumnIndexOrThrow(_cursor, "tbRep");
          final int _cursorIndexOfAutoStop = CursorUtil.getColumnIndexOrThrow(_cursor, "autoStop");
          final int _cursorIndexOfDir = CursorUtil.getColumnIndexOrThrow(_cursor, "dir");
          final int _cursorIndexOfEscalao = CursorUtil.getColumnIndexOrThrow(_cursor, "escalao");
          final int _cursorIndexOfCadeia = CursorUtil.getColumnIndexOrThrow(_cursor, "cadeia");
          final int _cursorIndexOfFechado = CursorUtil.getColumnIndexOrThrow(_cursor, "fechado");
          final Registo _result;
          // moveToFirst returns false on an empty result, which gives the null branch. If more
          // than one row matched, only the first is mapped.
          if (_cursor.moveToFirst()) {
            final long _tmpIdRegisto;
            _tmpIdRegisto = _cursor.getLong(_cursorIndexOfIdRegisto);
            final long _tmpIdTor;
            _tmpIdTor = _cursor.getLong(_cursorIndexOfIdTor);
            final long _tmpIdWod;
            _tmpIdWod = _cursor.getLong(_cursorIndexOfIdWod);
            final String _tmpHeat;
            _tmpHeat = _cursor.getString(_cursorIndexOfHeat);
            final String _tmpLane;
            _tmpLane = _cursor.getString(_cursorIndexOfLane);
            final String _tmpNome;
            _tmpNome = _cursor.getString(_cursorIndexOfNome);
            final String _tmpWod;
            _tmpWod = _cursor.getString(_cursorIndexOfWod);
            final String _tmpT1;
            _tmpT1 = _cursor.getString(_cursorIndexOfT1);
            final String _tmpT2;
            _tmpT2 = _cursor.getString(_cursorIndexOfT2);
            final String _tmpT3;
            _tmpT3 = _cursor.getString(_cursorIndexOfT3);
            final String _tmpScoreCard;
            _tmpScoreCard = _cursor.getString(_cursorIndexOfScoreCard);
            final String _tmpPinProva;
            _tmpPinProva = _cursor.getString(_cursorIndexOfPinProva);
            final String _tmpOptsRx;
            _tmpOptsRx = _cursor.getString(_cursorIndexOfOptsRx);
            final long _tmpT0;
            // t0 and desvioRelogio are read as long, while prepSegs, duracaoSegs and tbRep are
            // read as int, matching the types of the Registo constructor parameters they feed.
            _tmpT0 = _cursor.getLong(_cursorIndexOfT0);
            final long _tmpDesvioRelogio;
            _tmpDesvioRelogio = _cursor.getLong(_cursorIndexOfDesvioRelogio);
            final int _tmpPrepSegs;
            _tmpPrepSegs = _cursor.getInt(_cursorIndexOfPrepSegs);
            final int _tmpDuracaoSegs;
            _tmpDuracaoSegs = _cursor.getInt(_cursorIndexOfDuracaoSegs);
            final int _tmpTbRep;
            _tmpTbRep = _cursor.getInt(_cursorIndexOfTbRep);
            final boolean _tmpAutoStop;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAutoStop);
            // Example: a stored 1 gives true and a stored 0 gives false, reversing the 1/0
            // encoding used by the insert adapter.
            _tmpAutoStop = _tmp != 0;
            final String _tmpDir;
            _tmpDir = _cursor.getString(_cursorIndexOfDir);
            final String _tmpEscalao;
            _tmpEscalao = _cursor.getString(_cursorIndexOfEscalao);
            final String _tmpCadeia;
            _tmpCadeia = _cursor.getString(_cursorIndexOfCadeia);
            final boolean _tmpFechado;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfFechado);
            _tmpFechado = _tmp_1 != 0;
            // Arguments are passed in the same order as the INSERT column list. Reordering either
            // side would silently put values into the wrong fields.
            _result = new Registo(_tmpIdRegisto,_tmpIdTor,_tmpIdWod,_tmpHeat,_tmpLane,_tmpNome,_tmpWod,_tmpT1,_tmpT2,_tmpT3,_tmpScoreCard,_tmpPinProva,_tmpOptsRx,_tmpT0,_tmpDesvioRelogio,_tmpPrepSegs,_tmpDuracaoSegs,_tmpTbRep,_tmpAutoStop,_tmpDir,_tmpEscalao,_tmpCadeia,_tmpFechado);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the query object is released, so the query is not handed
          // back while its results are still open.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Returns a cold Flow that emits the current row for this id, or null when it does not exist. It
   * emits again after each change Room reports for the registos table.
   */
  @Override
  public Flow<Registo> observa(final long id) {
    final String _sql = "SELECT * FROM registos WHERE idRegisto = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The table-name array tells Room which invalidations re-run the callable. A write to any row
    // of registos, not only this id, triggers a fresh read and emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"registos"}, new Callable<Registo>() {
      @Override
      public Registo call() throws Exception {
        // Runs once per emission. Each run closes its own cursor, but the bound query object stays
        // alive because later emissions execute it again.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfIdRegisto = CursorUtil.getColumnIndexOrThrow(_cursor, "idRegisto");
          final int _cursorIndexOfIdTor = CursorUtil.getColumnIndexOrThrow(_cursor, "idTor");
          final int _cursorIndexOfIdWod = CursorUtil.getColumnIndexOrThrow(_cursor, "idWod");
          final int _cursorIndexOfHeat = CursorUtil.getColumnIndexOrThrow(_cursor, "heat");
          final int _cursorIndexOfLane = CursorUtil.getColumnIndexOrThrow(_cursor, "lane");
          final int _cursorIndexOfNome = CursorUtil.getColumnIndexOrThrow(_cursor, "nome");
          final int _cursorIndexOfWod = CursorUtil.getColumnIndexOrThrow(_cursor, "wod");
          final int _cursorIndexOfT1 = CursorUtil.getColumnIndexOrThrow(_cursor, "t1");
          final int _cursorIndexOfT2 = CursorUtil.getColumnIndexOrThrow(_cursor, "t2");
          final int _cursorIndexOfT3 = CursorUtil.getColumnIndexOrThrow(_cursor, "t3");
          final int _cursorIndexOfScoreCard = CursorUtil.getColumnIndexOrThrow(_cursor, "scoreCard");
          final int _cursorIndexOfPinProva = CursorUtil.getColumnIndexOrThrow(_cursor, "pinProva");
          final int _cursorIndexOfOptsRx = CursorUtil.getColumnIndexOrThrow(_cursor, "optsRx");
          final int _cursorIndexOfT0 = CursorUtil.getColumnIndexOrThrow(_cursor, "t0");
          final int _cursorIndexOfDesvioRelogio = CursorUtil.getColumnIndexOrThrow(_cursor, "desvioRelogio");
          final int _cursorIndexOfPrepSegs = CursorUtil.getColumnIndexOrThrow(_cursor, "prepSegs");
          final int _cursorIndexOfDuracaoSegs = CursorUtil.getColumnIndexOrThrow(_cursor, "duracaoSegs");
          final int _cursorIndexOfTbRep = CursorUtil.getColumnIndexOrThrow(_cursor, "tbRep");
          final int _cursorIndexOfAutoStop = CursorUtil.getColumnIndexOrThrow(_cursor, "autoStop");
          final int _cursorIndexOfDir = CursorUtil.getColumnIndexOrThrow(_cursor, "dir");
          final int _cursorIndexOfEscalao = CursorUtil.getColumnIndexOrThrow(_cursor, "escalao");
          final int _cursorIndexOfCadeia = CursorUtil.getColumnIndexOrThrow(_cursor, "cadeia");
          final int _cursorIndexOfFechado = CursorUtil.getColumnIndexOrThrow(_cursor, "fechado");
          final Registo _result;
          if (_cursor.moveToFirst()) {
            final long _tmpIdRegisto;
            _tmpIdRegisto = _cursor.getLong(_cursorIndexOfIdRegisto);
            final long _tmpIdTor;
            _tmpIdTor = _cursor.getLong(_cursorIndexOfIdTor);
            final long _tmpIdWod;
            _tmpIdWod = _cursor.getLong(_cursorIndexOfIdWod);
            final String _tmpHeat;
            _tmpHeat = _cursor.getString(_cursorIndexOfHeat);
            final String _tmpLane;
            _tmpLane = _cursor.getString(_cursorIndexOfLane);
            final String _tmpNome;
            _tmpNome = _cursor.getString(_cursorIndexOfNome);
            final String _tmpWod;
            _tmpWod = _cursor.getString(_cursorIndexOfWod);
            final String _tmpT1;
            _tmpT1 = _cursor.getString(_cursorIndexOfT1);
            final String _tmpT2;
            _tmpT2 = _cursor.getString(_cursorIndexOfT2);
            final String _tmpT3;
            _tmpT3 = _cursor.getString(_cursorIndexOfT3);
            final String _tmpScoreCard;
            _tmpScoreCard = _cursor.getString(_cursorIndexOfScoreCard);
            final String _tmpPinProva;
            _tmpPinProva = _cursor.getString(_cursorIndexOfPinProva);
            final String _tmpOptsRx;
            _tmpOptsRx = _cursor.getString(_cursorIndexOfOptsRx);
            final long _tmpT0;
            _tmpT0 = _cursor.getLong(_cursorIndexOfT0);
            final long _tmpDesvioRelogio;
            _tmpDesvioRelogio = _cursor.getLong(_cursorIndexOfDesvioRelogio);
            final int _tmpPrepSegs;
            _tmpPrepSegs = _cursor.getInt(_cursorIndexOfPrepSegs);
            final int _tmpDuracaoSegs;
            _tmpDuracaoSegs = _cursor.getInt(_cursorIndexOfDuracaoSegs);
            final int _tmpTbRep;
            _tmpTbRep = _cursor.getInt(_cursorIndexOfTbRep);
            final boolean _tmpAutoStop;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAutoStop);
            _tmpAutoStop = _tmp != 0;
            final String _tmpDir;
            _tmpDir = _cursor.getString(_cursorIndexOfDir);
            final String _tmpEscalao;
            _tmpEscalao = _cursor.getString(_cursorIndexOfEscalao);
            final String _tmpCadeia;
            _tmpCadeia = _cursor.getString(_cursorIndexOfCadeia);
            final boolean _tmpFechado;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfFechado);
            _tmpFechado = _tmp_1 != 0;
            _result = new Registo(_tmpIdRegisto,_tmpIdTor,_tmpIdWod,_tmpHeat,_tmpLane,_tmpNome,_tmpWod,_tmpT1,_tmpT2,_tmpT3,_tmpScoreCard,_tmpPinProva,_tmpOptsRx,_tmpT0,_tmpDesvioRelogio,_tmpPrepSegs,_tmpDuracaoSegs,_tmpTbRep,_tmpAutoStop,_tmpDir,_tmpEscalao,_tmpCadeia,_tmpFechado);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query object is shared by every re-run of this Flow, so it is released only when the
      // callable itself is finalized, not after any single read.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * One-shot read of every row with the given idWod, sorted by heat and then by lane within the
   * same heat. It resumes with an empty list when nothing matches.
   */
  @Override
  public Object porWod(final long idWod,
      final Continuation<? super List<Registo>> continuation) {
    final String _sql = "SELECT * FROM registos WHERE idWod = ? ORDER BY heat ASC, lane ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // idWod is the only argument; it fills the single placeholder in the WHERE clause.
    _statement.bindLong(_argIndex, idWod);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Registo>>() {
      @Override
      public List<Registo> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfIdRegisto = CursorUtil.getColumnIndexOrThrow(_cursor, "idRegisto");
          final int _cursorIndexOfIdTor = CursorUtil.getColumnIndexOrThrow(_cursor, "idTor");
          final int _cursorIndexOfIdWod = CursorUtil.getColumnIndexOrThrow(_cursor, "idWod");
          final int _cursorIndexOfHeat = CursorUtil.getColumnIndexOrThrow(_cursor, "heat");
          final int _cursorIndexOfLane = CursorUtil.getColumnIndexOrThrow(_cursor, "lane");
          final int _cursorIndexOfNome = CursorUtil.getColumnIndexOrThrow(_cursor, "nome");
          final int _cursorIndexOfWod = CursorUtil.getColumnIndexOrThrow(_cursor, "wod");
          final int _cursorIndexOfT1 = CursorUtil.getColumnIndexOrThrow(_cursor, "t1");
          final int _cursorIndexOfT2 = CursorUtil.getColumnIndexOrThrow(_cursor, "t2");
          final int _cursorIndexOfT3 = CursorUtil.getColumnIndexOrThrow(_cursor, "t3");
          final int _cursorIndexOfScoreCard = CursorUtil.getColumnIndexOrThrow(_cursor, "scoreCard");
          final int _cursorIndexOfPinProva = CursorUtil.getColumnIndexOrThrow(_cursor, "pinProva");
          final int _cursorIndexOfOptsRx = CursorUtil.getColumnIndexOrThrow(_cursor, "optsRx");
          final int _cursorIndexOfT0 = CursorUtil.getColumnIndexOrThrow(_cursor, "t0");
          final int _cursorIndexOfDesvioRelogio = CursorUtil.getColumnIndexOrThrow(_cursor, "desvioRelogio");
          final int _cursorIndexOfPrepSegs = CursorUtil.getColumnIndexOrThrow(_cursor, "prepSegs");
          final int _cursorIndexOfDuracaoSegs = CursorUtil.getColumnIndexOrThrow(_cursor, "duracaoSegs");
          final int _cursorIndexOfTbRep = CursorUtil.getColumnIndexOrThrow(_cursor, "tbRep");
          final int _cursorIndexOfAutoStop = CursorUtil.getColumnIndexOrThrow(_cursor, "autoStop");
          final int _cursorIndexOfDir = CursorUtil.getColumnIndexOrThrow(_cursor, "dir");
          final int _cursorIndexOfEscalao = CursorUtil.getColumnIndexOrThrow(_cursor, "escalao");
          final int _cursorIndexOfCadeia = CursorUtil.getColumnIndexOrThrow(_cursor, "cadeia");
          final int _cursorIndexOfFechado = CursorUtil.getColumnIndexOrThrow(_cursor, "fechado");
          // The list is presized to the cursor row count. A query with no matches returns an empty
          // list, never null.
          final List<Registo> _result = new ArrayList<Registo>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits each row exactly once, in
          // the ORDER BY order. For example, three matching rows give three iterations and a list
          // of size 3.
          while (_cursor.moveToNext()) {
            final Registo _item;
            final long _tmpIdRegisto;
            _tmpIdRegisto = _cursor.getLong(_cursorIndexOfIdRegisto);
            final long _tmpIdTor;
            _tmpIdTor = _cursor.getLong(_cursorIndexOfIdTor);
            final long _tmpIdWod;
            _tmpIdWod = _cursor.getLong(_cursorIndexOfIdWod);
            final String _tmpHeat;
            _tmpHeat = _cursor.getString(_cursorIndexOfHeat);
            final String _tmpLane;
            _tmpLane = _cursor.getString(_cursorIndexOfLane);
            final String _tmpNome;
            _tmpNome = _cursor.getString(_cursorIndexOfNome);
            final String _tmpWod;
            _tmpWod = _cursor.getString(_cursorIndexOfWod);
            final String _tmpT1;
            _tmpT1 = _cursor.getString(_cursorIndexOfT1);
            final String _tmpT2;
            _tmpT2 = _cursor.getString(_cursorIndexOfT2);
            final String _tmpT3;
            _tmpT3 = _cursor.getString(_cursorIndexOfT3);
            final String _tmpScoreCard;
            _tmpScoreCard = _cursor.getString(_cursorIndexOfScoreCard);
            final String _tmpPinProva;
            _tmpPinProva = _cursor.getString(_cursorIndexOfPinProva);
            final String _tmpOptsRx;
            _tmpOptsRx = _cursor.getString(_cursorIndexOfOptsRx);
            final long _tmpT0;
            _tmpT0 = _cursor.getLong(_cursorIndexOfT0);
            final long _tmpDesvioRelogio;
            _tmpDesvioRelogio = _cursor.getLong(_cursorIndexOfDesvioRelogio);
            final int _tmpPrepSegs;
            _tmpPrepSegs = _cursor.getInt(_cursorIndexOfPrepSegs);
            final int _tmpDuracaoSegs;
            _tmpDuracaoSegs = _cursor.getInt(_cursorIndexOfDuracaoSegs);
            final int _tmpTbRep;
            _tmpTbRep = _cursor.getInt(_cursorIndexOfTbRep);
            final boolean _tmpAutoStop;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAutoStop);
            _tmpAutoStop = _tmp != 0;
            final String _tmpDir;
            _tmpDir = _cursor.getString(_cursorIndexOfDir);
            final String _tmpEscalao;
            _tmpEscalao = _cursor.getString(_cursorIndexOfEscalao);
            final String _tmpCadeia;
            _tmpCadeia = _cursor.getString(_cursorIndexOfCadeia);
            final boolean _tmpFechado;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfFechado);
            _tmpFechado = _tmp_1 != 0;
            // Each row becomes a new Registo, added in cursor order, so the sort from the SQL is
            // kept in the returned list.
            _item = new Registo(_tmpIdRegisto,_tmpIdTor,_tmpIdWod,_tmpHeat,_tmpLane,_tmpNome,_tmpWod,_tmpT1,_tmpT2,_tmpT3,_tmpScoreCard,_tmpPinProva,_tmpOptsRx,_tmpT0,_tmpDesvioRelogio,_tmpPrepSegs,_tmpDuracaoSegs,_tmpTbRep,_tmpAutoStop,_tmpDir,_tmpEscalao,_tmpCadeia,_tmpFechado);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the query object is released on both the normal path and the
          // exception path.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Flow over the whole table, newest first by descending idRegisto. It emits a fresh list after
   * every reported change to registos.
   */
  @Override
  public Flow<List<Registo>> todos() {
    final String _sql = "SELECT * FROM registos ORDER BY idRegisto DESC";
    // The query takes no arguments, so it is acquired with zero slots and nothing is bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"registos"}, new Callable<List<Registo>>() {
      @Override
      public List<Registo> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfIdRegisto = CursorUtil.getColumnIndexOrThrow(_cursor, "idRegisto");
          final int _cursorIndexOfIdTor = CursorUtil.getColumnIndexOrThrow(_cursor, "idTor");
          final int _cursorIndexOfIdWod = CursorUtil.getColumnIndexOrThrow(_cursor, "idWod");
          final int _cursorIndexOfHeat = CursorUtil.getColumnIndexOrThrow(_cursor, "heat");
          final int _cursorIndexOfLane = CursorUtil.getColumnIndexOrThrow(_cursor, "lane");
          final int _cursorIndexOfNome = CursorUtil.getColumnIndexOrThrow(_cursor, "nome");
          final int _cursorIndexOfWod = CursorUtil.getColumnIndexOrThrow(_cursor, "wod");
          final int _cursorIndexOfT1 = CursorUtil.getColumnIndexOrThrow(_cursor, "t1");
          final int _cursorIndexOfT2 = CursorUtil.getColumnIndexOrThrow(_cursor, "t2");
          final int _cursorIndexOfT3 = CursorUtil.getColumnIndexOrThrow(_cursor, "t3");
          final int _cursorIndexOfScoreCard = CursorUtil.getColumnIndexOrThrow(_cursor, "scoreCard");
          final int _cursorIndexOfPinProva = CursorUtil.getColumnIndexOrThrow(_cursor, "pinProva");
          final int _cursorIndexOfOptsRx = CursorUtil.getColumnIndexOrThrow(_cursor, "optsRx");
          final int _cursorIndexOfT0 = CursorUtil.getColumnIndexOrThrow(_cursor, "t0");
          final int _cursorIndexOfDesvioRelogio = CursorUtil.getColumnIndexOrThrow(_cursor, "desvioRelogio");
          final int _cursorIndexOfPrepSegs = CursorUtil.getColumnIndexOrThrow(_cursor, "prepSegs");
          final int _cursorIndexOfDuracaoSegs = CursorUtil.getColumnIndexOrThrow(_cursor, "duracaoSegs");
          final int _cursorIndexOfTbRep = CursorUtil.getColumnIndexOrThrow(_cursor, "tbRep");
          final int _cursorIndexOfAutoStop = CursorUtil.getColumnIndexOrThrow(_cursor, "autoStop");
          final int _cursorIndexOfDir = CursorUtil.getColumnIndexOrThrow(_cursor, "dir");
          final int _cursorIndexOfEscalao = CursorUtil.getColumnIndexOrThrow(_cursor, "escalao");
          final int _cursorIndexOfCadeia = CursorUtil.getColumnIndexOrThrow(_cursor, "cadeia");
          final int _cursorIndexOfFechado = CursorUtil.getColumnIndexOrThrow(_cursor, "fechado");
          // On an empty table this emits an empty list. Subscribers always receive a list, never
          // null.
          final List<Registo> _result = new ArrayList<Registo>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Registo _item;
            final long _tmpIdRegisto;
            _tmpIdRegisto = _cursor.getLong(_cursorIndexOfIdRegisto);
            final long _tmpIdTor;
            _tmpIdTor = _cursor.getLong(_cursorIndexOfIdTor);
            final long _tmpIdWod;
            _tmpIdWod = _cursor.getLong(_cursorIndexOfIdWod);
            final String _tmpHeat;
            _tmpHeat = _cursor.getString(_cursorIndexOfHeat);
            final String _tmpLane;
            _tmpLane = _cursor.getString(_cursorIndexOfLane);
            final String _tmpNome;
            _tmpNome = _cursor.getString(_cursorIndexOfNome);
            final String _tmpWod;
            _tmpWod = _cursor.getString(_cursorIndexOfWod);
            final String _tmpT1;
            _tmpT1 = _cursor.getString(_cursorIndexOfT1);
            final String _tmpT2;
            _tmpT2 = _cursor.getString(_cursorIndexOfT2);
            final String _tmpT3;
            _tmpT3 = _cursor.getString(_cursorIndexOfT3);
            final String _tmpScoreCard;
            _tmpScoreCard = _cursor.getString(_cursorIndexOfScoreCard);
            final String _tmpPinProva;
            _tmpPinProva = _cursor.getString(_cursorIndexOfPinProva);
            final String _tmpOptsRx;
            _tmpOptsRx = _cursor.getString(_cursorIndexOfOptsRx);
            final long _tmpT0;
            _tmpT0 = _cursor.getLong(_cursorIndexOfT0);
            final long _tmpDesvioRelogio;
            _tmpDesvioRelogio = _cursor.getLong(_cursorIndexOfDesvioRelogio);
            final int _tmpPrepSegs;
            _tmpPrepSegs = _cursor.getInt(_cursorIndexOfPrepSegs);
            final int _tmpDuracaoSegs;
            _tmpDuracaoSegs = _cursor.getInt(_cursorIndexOfDuracaoSegs);
            final int _tmpTbRep;
            _tmpTbRep = _cursor.getInt(_cursorIndexOfTbRep);
            final boolean _tmpAutoStop;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAutoStop);
            _tmpAutoStop = _tmp != 0;
            final String _tmpDir;
            _tmpDir = _cursor.getString(_cursorIndexOfDir);
            final String _tmpEscalao;
            _tmpEscalao = _cursor.getString(_cursorIndexOfEscalao);
            final String _tmpCadeia;
            _tmpCadeia = _cursor.getString(_cursorIndexOfCadeia);
            final boolean _tmpFechado;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfFechado);
            _tmpFechado = _tmp_1 != 0;
            // Mapping follows the same column-to-argument order as the other readers, so all four
            // read paths build identical Registo objects from the same row.
            _item = new Registo(_tmpIdRegisto,_tmpIdTor,_tmpIdWod,_tmpHeat,_tmpLane,_tmpNome,_tmpWod,_tmpT1,_tmpT2,_tmpT3,_tmpScoreCard,_tmpPinProva,_tmpOptsRx,_tmpT0,_tmpDesvioRelogio,_tmpPrepSegs,_tmpDuracaoSegs,_tmpTbRep,_tmpAutoStop,_tmpDir,_tmpEscalao,_tmpCadeia,_tmpFechado);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Released when this callable is finalized, for the same reason as in observa: the query
      // must survive every re-run while the Flow is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns an empty list because every column maps directly to long, int, String or boolean
   * (stored as 1/0), so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

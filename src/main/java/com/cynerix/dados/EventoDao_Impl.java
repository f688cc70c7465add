/*
 * Room DAO implementation for the eventos table. Each suspend method hands a Callable to
 * CoroutinesRoom.execute, which runs it on Room's executors, while the two Flow methods use
 * createFlow, which re-runs the query after every write to eventos. The writes, inserir,
 * anularTentativa and marcarSincronizados, each run inside a transaction; reads bind their
 * arguments into a pooled query, map each cursor row to an Evento by column name, and release the
 * query afterwards. Every per-registo read except ultimoSeq skips rows with anula set, and
 * temFinal, eventosMovimento, atosDoJuiz and anularTentativa look only at rows whose seq is above
 * the newest GJ or BX row of that registo, or at every row with seq 0 or more when there is none.
 * All list results are ordered by seq.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class EventoDao_Impl implements EventoDao {
  /**
   * Database that every call runs through; its executors, transactions and invalidation tracker
   * serve all methods below.
   */
  private final RoomDatabase __db;

  /**
   * Built once and reused for every inserir call; createQuery and bind below define the SQL and
   * how an Evento fills its ten placeholders.
   */
  private final EntityInsertionAdapter<Evento> __insertionAdapterOfEvento;

  /**
   * Shared compiled UPDATE for anularTentativa; acquire hands out the cached statement when it is
   * free and a new one otherwise, and release returns it.
   */
  private final SharedSQLiteStatement __preparedStmtOfAnularTentativa;

  /**
   * Builds the insertion adapter and the shared UPDATE once per DAO; BaseDados_Impl creates a
   * single instance of this class per database.
   */
  public EventoDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEvento = new EntityInsertionAdapter<Evento>(__db) {
      @Override
      protected String createQuery() {
        // OR IGNORE: a row whose uuid is already stored is skipped without an error, so inserting
        // the same event twice keeps the first copy.
        return "INSERT OR IGNORE INTO `eventos` (`uuid`,`idRegisto`,`tipo`,`seq`,`valor`,`ms`,`payload`,`ts`,`sincronizado`,`anula`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder numbers follow the column list in createQuery: uuid is 1, anula is 10.
      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final Evento entity) {
        // uuid is the primary key, which is the constraint OR IGNORE checks for a duplicate.
        statement.bindString(1, entity.getUuid());
        statement.bindLong(2, entity.getIdRegisto());
        statement.bindString(3, entity.getTipo());
        statement.bindLong(4, entity.getSeq());
        // valor, ms and payload are nullable columns, so a null field is stored as NULL.
        if (entity.getValor() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getValor());
        }
        if (entity.getMs() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getMs());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPayload());
        }
        statement.bindLong(8, entity.getTs());
        // Booleans are stored as 1 or 0; the readers below turn any non-zero value back into true.
        final int _tmp = entity.getSincronizado() ? 1 : 0;
        statement.bindLong(9, _tmp);
        final int _tmp_1 = entity.getAnula() ? 1 : 0;
        statement.bindLong(10, _tmp_1);
      }
    };
    this.__preparedStmtOfAnularTentativa = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Example for one registo with rows at seq 0 to 5 and a GJ row at seq 3: the subquery
        // gives 3 and rows 4 and 5 get anula = 1, while the GJ row itself, not being above 3,
        // stays. With no GJ or BX row the subquery gives -1 and every row with seq 0 or more is
        // marked.
        final String _query = "UPDATE eventos SET anula = 1 WHERE idRegisto = ? AND seq > (SELECT COALESCE(MAX(seq), -1) FROM eventos WHERE idRegisto = ? AND tipo IN ('GJ','BX'))";
        return _query;
      }
    };
  }

  /**
   * A single insert wrapped in its own transaction; when the uuid is already stored, OR IGNORE
   * drops the row and the call still returns normally, so callers cannot tell a duplicate from a
   * new event.
   */
  @Override
  public Object inserir(final Evento e, final Continuation<? super Unit> continuation) {
    // The true flag picks Room's transaction dispatcher; when the calling thread is already in a
    // Room transaction the callable runs directly inside it.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfEvento.insert(e);
          // Marking success before the finally lets endTransaction commit; an exception from
          // insert skips it and the insert is rolled back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * Marks every event of the registo above its newest GJ or BX row as annulled, so the reads below
   * that filter on anula stop returning them; rows are updated, never deleted.
   */
  @Override
  public Object anularTentativa(final long idRegisto,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The query names idRegisto twice, once per placeholder, so the same id is bound to both.
        final SupportSQLiteStatement _stmt = __preparedStmtOfAnularTentativa.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, idRegisto);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, idRegisto);
        // The outer finally returns the shared statement even when the update or the transaction
        // throws, so later calls can reuse it.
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
          __preparedStmtOfAnularTentativa.release(_stmt);
        }
      }
    }, continuation);
  }

  /**
   * Returns the highest seq stored for the registo, counting annulled rows too: rows at seq 0, 1
   * and 2 give 2, and a registo with no rows gives -1 from COALESCE.
   */
  @Override
  public Object ultimoSeq(final long idRegisto, final Continuation<? super Long> continuation) {
    final String _sql = "SELECT COALESCE(MAX(seq), -1) FROM eventos WHERE idRegisto = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idRegisto);
    // Lets cancellation of the calling coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false marks a plain read, dispatched to Room's query executor rather than run in a
    // transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // An aggregate without GROUP BY always yields one row, and COALESCE keeps it non-null.
          final Long _result;
          if (_cursor.moveToFirst()) {
            final long _tmp;
            _tmp = _cursor.getLong(0);
            _result = _tmp;
          } else {
            _result = 0L;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released in finally so the pooled query object goes back even when reading the cursor
          // throws.
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Unsynced events across all registos, at most limite of them, in seq order; two rows with equal
   * seq from different registos come back in no fixed order relative to each other. SQLite treats
   * a negative LIMIT as no limit, and 0 returns an empty list.
   */
  @Override
  public Object porSincronizar(final int limite,
      final Continuation<? super List<Evento>> continuation) {
    final String _sql = "SELECT * FROM eventos WHERE sincronizado = 0 ORDER BY seq LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limite);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Evento>>() {
      @Override
      public List<Evento> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, so the column order of SELECT * does not matter; a missing
          // column throws IllegalArgumentException.
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfIdRegisto = CursorUtil.getColumnIndexOrThrow(_cursor, "idRegisto");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfValor = CursorUtil.getColumnIndexOrThrow(_cursor, "valor");
          final int _cursorIndexOfMs = CursorUtil.getColumnIndexOrThrow(_cursor, "ms");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
          final int _cursorIndexOfSincronizado = CursorUtil.getColumnIndexOrThrow(_cursor, "sincronizado");
          final int _cursorIndexOfAnula = CursorUtil.getColumnIndexOrThrow(_cursor, "anula");
          // Capacity comes from the cursor's row count, which is at most limite when limite is
          // positive.
          final List<Evento> _result = new ArrayList<Evento>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Evento _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final long _tmpIdRegisto;
            _tmpIdRegisto = _cursor.getLong(_cursorIndexOfIdRegisto);
            final String _tmpTipo;
            _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            final long _tmpSeq;
            _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
            final String _tmpValor;
            // Only valor, ms and payload can be NULL, so only they are checked before reading.
            if (_cursor.isNull(_cursorIndexOfValor)) {
              _tmpValor = null;
            } else {
              _tmpValor = _cursor.getString(_cursorIndexOfValor);
            }
            final Long _tmpMs;
            if (_cursor.isNull(_cursorIndexOfMs)) {
              _tmpMs = null;
            } else {
              _tmpMs = _cursor.getLong(_cursorIndexOfMs);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final long _tmpTs;
            _tmpTs = _cursor.getLong(_cursorIndexOfTs);
            final boolean _tmpSincronizado;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSincronizado);
            // Any non-zero stored value reads as true.
            _tmpSincronizado = _tmp != 0;
            final boolean _tmpAnula;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfAnula);
            _tmpAnula = _tmp_1 != 0;
            // One Evento per row; the list keeps the query's seq order.
            _item = new Evento(_tmpUuid,_tmpIdRegisto,_tmpTipo,_tmpSeq,_tmpValor,_tmpMs,_tmpPayload,_tmpTs,_tmpSincronizado,_tmpAnula);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Count of events not yet synced, across every registo; COUNT(*) always yields one row, so each
   * emission is a number, 0 when everything is synced.
   */
  @Override
  public Flow<Integer> contaPorSincronizar() {
    final String _sql = "SELECT COUNT(*) FROM eventos WHERE sincronizado = 0";
    // Acquired once for the flow's whole life and reused on every re-run; it has no arguments to
    // bind.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The flow re-runs the count after every write to eventos and emits the new value.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"eventos"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Release waits for the callable to be garbage-collected, not for the collector to stop.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Non-annulled B and S rows of the registo in seq order. Unlike eventosMovimento and atosDoJuiz
   * there is no cut at the newest GJ or BX row, so earlier rows are returned unless
   * anularTentativa marked them.
   */
  @Override
  public Object eventosRep(final long idRegisto,
      final Continuation<? super List<Evento>> continuation) {
    // anula is declared NOT NULL, so COALESCE(anula,0)=0 matches exactly the rows with anula 0.
    final String _sql = "SELECT * FROM eventos WHERE idRegisto = ? AND tipo IN ('B','S') AND COALESCE(anula,0)=0 ORDER BY seq";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idRegisto);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Evento>>() {
      @Override
      public List<Evento> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfIdRegisto = CursorUtil.getColumnIndexOrThrow(_cursor, "idRegisto");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfValor = CursorUtil.getColumnIndexOrThrow(_cursor, "valor");
          final int _cursorIndexOfMs = CursorUtil.getColumnIndexOrThrow(_cursor, "ms");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
          final int _cursorIndexOfSincronizado = CursorUtil.getColumnIndexOrThrow(_cursor, "sincronizado");
          final int _cursorIndexOfAnula = CursorUtil.getColumnIndexOrThrow(_cursor, "anula");
          final List<Evento> _result = new ArrayList<Evento>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Evento _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final long _tmpIdRegisto;
            _tmpIdRegisto = _cursor.getLong(_cursorIndexOfIdRegisto);
            final String _tmpTipo;
            _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            final long _tmpSeq;
            _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
            final String _tmpValor;
            if (_cursor.isNull(_cursorIndexOfValor)) {
              _tmpValor = null;
            } else {
              _tmpValor = _cursor.getString(_cursorIndexOfValor);
            }
            final Long _tmpMs;
            if (_cursor.isNull(_cursorIndexOfMs)) {
              _tmpMs = null;
            } else {
              _tmpMs = _cursor.getLong(_cursorIndexOfMs);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final long _tmpTs;
            _tmpTs = _cursor.getLong(_cursorIndexOfTs);
            final boolean _tmpSincronizado;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSincronizado);
            _tmpSincronizado = _tmp != 0;
            final boolean _tmpAnula;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfAnula);
            _tmpAnula = _tmp_1 != 0;
            _item = new Evento(_tmpUuid,_tmpIdRegisto,_tmpTipo,_tmpSeq,_tmpValor,_tmpMs,_tmpPayload,_tmpTs,_tmpSincronizado,_tmpAnula);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Same shape as eventosRep for PI and PL rows: non-annulled, the whole history of the registo,
   * in seq order.
   */
  @Override
  public Object eventosCarga(final long idRegisto,
      final Continuation<? super List<Evento>> continuation) {
    // Example: a PI row at seq 1 that was annulled and a PL row at seq 3 give only the PL row.
    final String _sql = "SELECT * FROM eventos WHERE idRegisto = ? AND tipo IN ('PI','PL') AND COALESCE(anula,0)=0 ORDER BY seq";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idRegisto);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Evento>>() {
      @Override
      public List<Evento> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfIdRegisto = CursorUtil.getColumnIndexOrThrow(_cursor, "idRegisto");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfValor = CursorUtil.getColumnIndexOrThrow(_cursor, "valor");
          final int _cursorIndexOfMs = CursorUtil.getColumnIndexOrThrow(_cursor, "ms");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
          final int _cursorIndexOfSincronizado = CursorUtil.getColumnIndexOrThrow(_cursor, "sincronizado");
          final int _cursorIndexOfAnula = CursorUtil.getColumnIndexOrThrow(_cursor, "anula");
          final List<Evento> _result = new ArrayList<Evento>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Evento _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final long _tmpIdRegisto;
            _tmpIdRegisto = _cursor.getLong(_cursorIndexOfIdRegisto);
            final String _tmpTipo;
            _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            final long _tmpSeq;
            _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
            final String _tmpValor;
            if (_cursor.isNull(_cursorIndexOfValor)) {
              _tmpValor = null;
            } else {
              _tmpValor = _cursor.getString(_cursorIndexOfValor);
            }
            final Long _tmpMs;
            if (_cursor.isNull(_cursorIndexOfMs)) {
              _tmpMs = null;
            } else {
              _tmpMs = _cursor.getLong(_cursorIndexOfMs);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final long _tmpTs;
            _tmpTs = _cursor.getLong(_cursorIndexOfTs);
            final boolean _tmpSincronizado;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSincronizado);
            _tmpSincronizado = _tmp != 0;
            final boolean _tmpAnula;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfAnula);
            _tmpAnula = _tmp_1 != 0;
            _item = new Evento(_tmpUuid,_tmpIdRegisto,_tmpTipo,_tmpSeq,_tmpValor,_tmpMs,_tmpPayload,_tmpTs,_tmpSincronizado,_tmpAnula);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Valor of the single newest non-annulled T, M or TB row. Example: a T row at seq 4 with valor
   * set, then a TB row at seq 6 with null valor, gives null, because the newest row wins whatever
   * its valor.
   */
  @Override
  public Object ultimoValorReps(final long idRegisto,
      final Continuation<? super String> continuation) {
    // DESC with LIMIT 1 keeps only the row with the highest seq.
    final String _sql = "SELECT valor FROM eventos WHERE idRegisto = ? AND tipo IN ('T','M','TB') AND COALESCE(anula,0)=0 ORDER BY seq DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idRegisto);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Null both when no row matches and when the matching row has no valor.
          final String _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Counts non-annulled T and M rows above the newest GJ or BX row. Example: T at seq 2, GJ at seq
   * 5 and M at seq 8 give 1, since only seq 8 lies above 5; with no GJ or BX row every such row
   * counts.
   */
  @Override
  public Object temFinal(final long idRegisto, final Continuation<? super Integer> continuation) {
    final String _sql = "SELECT COUNT(*) FROM eventos WHERE idRegisto = ? AND tipo IN ('T','M') AND COALESCE(anula,0)=0 AND seq > (SELECT COALESCE(MAX(seq), -1) FROM eventos WHERE idRegisto = ? AND tipo IN ('GJ','BX'))";
    // Two arguments because idRegisto appears in both the outer query and the subquery; both get
    // the same value.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idRegisto);
    _argIndex = 2;
    _statement.bindLong(_argIndex, idRegisto);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Flow of the newest non-annulled B or S valor for the registo, null while there is none. It
   * re-runs after any write to eventos, including writes for other registos, so collectors may see
   * the same value repeated.
   */
  @Override
  public Flow<String> observaReps(final long idRegisto) {
    final String _sql = "SELECT valor FROM eventos WHERE idRegisto = ? AND tipo IN ('B','S') AND COALESCE(anula,0)=0 ORDER BY seq DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // idRegisto is bound once here and stays fixed for the flow's life; another registo needs
    // another call.
    _statement.bindLong(_argIndex, idRegisto);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"eventos"}, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The flow reuses this query object on every re-run, so it is released only with the
        // callable.
        _statement.release();
      }
    });
  }

  /**
   * Non-annulled JV rows of the registo above its newest GJ or BX row, in seq order; events before
   * that marker are left out even if not annulled.
   */
  @Override
  public Object eventosMovimento(final long idRegisto,
      final Continuation<? super List<Evento>> continuation) {
    // Example: with a BX row at seq 10, a JV row at seq 9 is excluded and one at seq 11 is
    // included.
    final String _sql = "SELECT * FROM eventos WHERE idRegisto = ? AND tipo = 'JV' AND COALESCE(anula,0)=0 AND seq > (SELECT COALESCE(MAX(seq), -1) FROM eventos WHERE idRegisto = ? AND tipo IN ('GJ','BX')) ORDER BY seq";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idRegisto);
    _argIndex = 2;
    _statement.bindLong(_argIndex, idRegisto);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Evento>>() {
      @Override
      public List<Evento> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfIdRegisto = CursorUtil.getColumnIndexOrThrow(_cursor, "idRegisto");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfValor = CursorUtil.getColumnIndexOrThrow(_cursor, "valor");
          final int _cursorIndexOfMs = CursorUtil.getColumnIndexOrThrow(_cursor, "ms");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
          final int _cursorIndexOfSincronizado = CursorUtil.getColumnIndexOrThrow(_cursor, "sincronizado");
          final int _cursorIndexOfAnula = CursorUtil.getColumnIndexOrThrow(_cursor, "anula");
          final List<Evento> _result = new ArrayList<Evento>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Evento _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final long _tmpIdRegisto;
            _tmpIdRegisto = _cursor.getLong(_cursorIndexOfIdRegisto);
            final String _tmpTipo;
            _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            final long _tmpSeq;
            _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
            final String _tmpValor;
            if (_cursor.isNull(_cursorIndexOfValor)) {
              _tmpValor = null;
            } else {
              _tmpValor = _cursor.getString(_cursorIndexOfValor);
            }
            final Long _tmpMs;
            if (_cursor.isNull(_cursorIndexOfMs)) {
              _tmpMs = null;
            } else {
              _tmpMs = _cursor.getLong(_cursorIndexOfMs);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final long _tmpTs;
            _tmpTs = _cursor.getLong(_cursorIndexOfTs);
            final boolean _tmpSincronizado;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSincronizado);
            _tmpSincronizado = _tmp != 0;
            final boolean _tmpAnula;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfAnula);
            _tmpAnula = _tmp_1 != 0;
            _item = new Evento(_tmpUuid,_tmpIdRegisto,_tmpTipo,_tmpSeq,_tmpValor,_tmpMs,_tmpPayload,_tmpTs,_tmpSincronizado,_tmpAnula);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Same cut as eventosMovimento for G, R and A rows: only non-annulled rows above the newest GJ
   * or BX row, in seq order.
   */
  @Override
  public Object atosDoJuiz(final long idRegisto,
      final Continuation<? super List<Evento>> continuation) {
    // Example: A at seq 2, GJ at seq 4, G at seq 6 and an annulled R at seq 7 give just the G row.
    final String _sql = "SELECT * FROM eventos WHERE idRegisto = ? AND tipo IN ('G','R','A') AND COALESCE(anula,0)=0 AND seq > (SELECT COALESCE(MAX(seq), -1) FROM eventos WHERE idRegisto = ? AND tipo IN ('GJ','BX')) ORDER BY seq";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idRegisto);
    _argIndex = 2;
    _statement.bindLong(_argIndex, idRegisto);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Evento>>() {
      @Override
      public List<Evento> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfIdRegisto = CursorUtil.getColumnIndexOrThrow(_cursor, "idRegisto");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfValor = CursorUtil.getColumnIndexOrThrow(_cursor, "valor");
          final int _cursorIndexOfMs = CursorUtil.getColumnIndexOrThrow(_cursor, "ms");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
          final int _cursorIndexOfSincronizado = CursorUtil.getColumnIndexOrThrow(_cursor, "sincronizado");
          final int _cursorIndexOfAnula = CursorUtil.getColumnIndexOrThrow(_cursor, "anula");
          final List<Evento> _result = new ArrayList<Evento>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Evento _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final long _tmpIdRegisto;
            _tmpIdRegisto = _cursor.getLong(_cursorIndexOfIdRegisto);
            final String _tmpTipo;
            _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            final long _tmpSeq;
            _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
            final String _tmpValor;
            if (_cursor.isNull(_cursorIndexOfValor)) {
              _tmpValor = null;
            } else {
              _tmpValor = _cursor.getString(_cursorIndexOfValor);
            }
            final Long _tmpMs;
            if (_cursor.isNull(_cursorIndexOfMs)) {
              _tmpMs = null;
            } else {
              _tmpMs = _cursor.getLong(_cursorIndexOfMs);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final long _tmpTs;
            _tmpTs = _cursor.getLong(_cursorIndexOfTs);
            final boolean _tmpSincronizado;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSincronizado);
            _tmpSincronizado = _tmp != 0;
            final boolean _tmpAnula;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfAnula);
            _tmpAnula = _tmp_1 != 0;
            _item = new Evento(_tmpUuid,_tmpIdRegisto,_tmpTipo,_tmpSeq,_tmpValor,_tmpMs,_tmpPayload,_tmpTs,_tmpSincronizado,_tmpAnula);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Sets sincronizado to 1 for every stored event whose uuid is listed; uuids with no matching row
   * change nothing, and a uuid listed twice is simply bound twice.
   */
  @Override
  public Object marcarSincronizados(final List<String> uuids,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is built for each call because the number of placeholders follows the
        // size of uuids.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE eventos SET sincronizado = 1 WHERE uuid IN (");
        // Example: three uuids give IN (?,?,?), bound from 1 to 3 in list order; an empty list
        // gives IN (), which SQLite accepts and which matches no row.
        final int _inputSize = uuids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled for this call only, not pooled; the list size is bounded by SQLite's maximum
        // number of host parameters, past which compiling throws.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (String _item : uuids) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        // The statement is compiled and bound before the transaction begins; only the update runs
        // inside it.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * Empty: every Evento field maps directly to a SQLite type, so this DAO needs no type
   * converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

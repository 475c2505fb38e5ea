/*
 * Tracks the download and apply state of each theme in the ThemeState table, addressed either by
 * themeId or by downloadId. The constructor builds an insert adapter and five shared update
 * statements; each write method acquires its statement, binds, executes inside its own transaction
 * and releases it. observe returns an RxJava Flowable built by RxRoom over the themeState table,
 * so writes made here feed into its observers. Status values are stored as strings produced by
 * EnumConverters, and clearApplied relies on those strings equalling the literals in its SQL.
 */
package de.mellavo.theme_store.data.local;

import android.database.Cursor;

import de.mellavo.theme_store.data.models.ThemeState;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ThemeStateDaoImpl implements ThemeStateDao {
	private final android.arch.persistence.room.RoomDatabase __db;
	private final android.arch.persistence.room.EntityInsertionAdapter __insertionAdapterOfThemeState;
	private final android.arch.persistence.room.SharedSQLiteStatement __preparedStmtOfUpdateStatusByThemeId;
	private final android.arch.persistence.room.SharedSQLiteStatement __preparedStmtOfUpdateStatusByDownloadId;
	private final android.arch.persistence.room.SharedSQLiteStatement __preparedStmtOfUpdateDownloadId;
	private final android.arch.persistence.room.SharedSQLiteStatement __preparedStmtOfUpdateAllStatus;
	private final android.arch.persistence.room.SharedSQLiteStatement __preparedStmtOfMarkAppliedAsDownloaded;
	/**
	 * Single converter for the status enum, used both when binding and when reading, so stored
	 * strings and enum values stay in step.
	 */
	private final EnumConverters __enumConverters = new EnumConverters();
	
	public ThemeStateDaoImpl(android.arch.persistence.room.RoomDatabase database) {
		this.__db = database;
		this.__insertionAdapterOfThemeState = new android.arch.persistence.room.EntityInsertionAdapter<ThemeState>(database) {
			@Override
			public String createQuery() {
				// INSERT OR IGNORE: a new row that hits a uniqueness constraint is skipped
				// silently instead of replacing the old one, so an existing status and downloadId
				// survive a repeated insert; setStatus or update change them.
				return "INSERT OR IGNORE INTO `ThemeState`(`themeId`,`downloadId`,`status`) VALUES (?,?,?)";
			}
			
			@Override
			public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, ThemeState value) {
				stmt.bindLong(1, value.getThemeId());
				stmt.bindLong(2, value.getDownloadId());
				// A null status from the converter is stored as SQL NULL.
				final String _tmp = __enumConverters.fromThemeStatus(value.getStatus());
				if(_tmp == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindString(3, _tmp);
				}
			}
		};
		this.__preparedStmtOfUpdateStatusByThemeId = new android.arch.persistence.room.SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				final String _query = "UPDATE themeState SET status = ? WHERE themeId = ?";
				return _query;
			}
		};
		this.__preparedStmtOfUpdateStatusByDownloadId = new android.arch.persistence.room.SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				final String _query = "UPDATE themeState SET status = ? WHERE downloadId = ?";
				return _query;
			}
		};
		this.__preparedStmtOfUpdateDownloadId = new android.arch.persistence.room.SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				final String _query = "UPDATE themeState SET downloadId = ? WHERE themeId = ?";
				return _query;
			}
		};
		this.__preparedStmtOfUpdateAllStatus = new android.arch.persistence.room.SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				final String _query = "UPDATE themeState SET status = ?";
				return _query;
			}
		};
		this.__preparedStmtOfMarkAppliedAsDownloaded = new android.arch.persistence.room.SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				// The two status values are written here as string literals, so they must equal
				// what fromThemeStatus produces for those states; otherwise no rows match and
				// nothing changes.
				final String _query = "UPDATE themeState SET status = 'DOWNLOADED' WHERE status = 'APPLIED'";
				return _query;
			}
		};
	}
	
	@Override
	public void insert(final ThemeState state) {
		__db.beginTransaction();
		try {
			__insertionAdapterOfThemeState.insert(state);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}
	
	@Override
	public void setStatus(final long themeId, final ThemeState.Status status) {
		// Matches by themeId, unlike updateStatus, which matches by downloadId. Both bind the
		// status string first and the key second, following the placeholder order.
		final android.arch.persistence.db.SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatusByThemeId.acquire();
		__db.beginTransaction();
		try {
			int _argIndex = 1;
			final String _tmp = __enumConverters.fromThemeStatus(status);
			if(_tmp == null) {
				_stmt.bindNull(_argIndex);
			} else {
				_stmt.bindString(_argIndex, _tmp);
			}
			_argIndex = 2;
			_stmt.bindLong(_argIndex, themeId);
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			__preparedStmtOfUpdateStatusByThemeId.release(_stmt);
		}
	}
	
	@Override
	public void updateStatus(final long downloadId, final ThemeState.Status status) {
		// Every row carrying this downloadId gets the new status; zero rows change if none match.
		final android.arch.persistence.db.SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatusByDownloadId.acquire();
		__db.beginTransaction();
		try {
			int _argIndex = 1;
			final String _tmp = __enumConverters.fromThemeStatus(status);
			if(_tmp == null) {
				_stmt.bindNull(_argIndex);
			} else {
				_stmt.bindString(_argIndex, _tmp);
			}
			_argIndex = 2;
			_stmt.bindLong(_argIndex, downloadId);
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			__preparedStmtOfUpdateStatusByDownloadId.release(_stmt);
		}
	}
	
	@Override
	public void update(final long themeId, final long downloadId) {
		final android.arch.persistence.db.SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDownloadId.acquire();
		__db.beginTransaction();
		try {
			int _argIndex = 1;
			// The SQL sets downloadId and filters on themeId, so downloadId is bound first even
			// though it is the second parameter, e.g. update(5, 900) runs SET downloadId = 900
			// WHERE themeId = 5.
			_stmt.bindLong(_argIndex, downloadId);
			_argIndex = 2;
			_stmt.bindLong(_argIndex, themeId);
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			__preparedStmtOfUpdateDownloadId.release(_stmt);
		}
	}
	
	@Override
	public void clearApplied() {
		// Moves every APPLIED row back to DOWNLOADED in one statement, so afterward no row is
		// APPLIED; rows in other states are left alone.
		final android.arch.persistence.db.SupportSQLiteStatement _stmt = __preparedStmtOfMarkAppliedAsDownloaded.acquire();
		__db.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			__preparedStmtOfMarkAppliedAsDownloaded.release(_stmt);
		}
	}
	
	@Override
	public Flowable<ThemeState> observe(final long themeId) {
		final String _sql = "SELECT * FROM themeState WHERE themeId = ?";
		final android.arch.persistence.room.RoomSQLiteQuery _statement = android.arch.persistence.room.RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, themeId);
		// createFlowable watches the themeState table: the callable runs on subscription and again
		// after writes to that table, including the ones made by this class, re-reading the
		// current row.
		return android.arch.persistence.room.RxRoom.createFlowable(__db, new String[]{"themeState"}, new Callable<ThemeState>() {
			@Override
			public ThemeState call() throws Exception {
				final Cursor _cursor = __db.query(_statement);
				try {
					final int _cursorIndexOfThemeId = _cursor.getColumnIndexOrThrow("themeId");
					final int _cursorIndexOfDownloadId = _cursor.getColumnIndexOrThrow("downloadId");
					final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
					final ThemeState _result;
					// Only the first matching row is mapped; with no row for this themeId the
					// callable returns null.
					if(_cursor.moveToFirst()) {
						_result = new ThemeState();
						final long _tmpThemeId;
						_tmpThemeId = _cursor.getLong(_cursorIndexOfThemeId);
						_result.setThemeId(_tmpThemeId);
						final long _tmpDownloadId;
						_tmpDownloadId = _cursor.getLong(_cursorIndexOfDownloadId);
						_result.setDownloadId(_tmpDownloadId);
						final ThemeState.Status _tmpStatus;
						final String _tmp;
						_tmp = _cursor.getString(_cursorIndexOfStatus);
						_tmpStatus = __enumConverters.toThemeStatus(_tmp);
						_result.setStatus(_tmpStatus);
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
				_statement.release();
			}
		});
	}
	
	@Override
	public List<ThemeState> getByIds(final List<Long> themeIds) {
		// The IN list gets one placeholder per element, e.g. three ids give IN (?,?,?) and three
		// bind slots; an empty list gives IN (), which SQLite accepts and which matches nothing.
		final StringBuilder _stringBuilder = android.arch.persistence.room.util.StringUtil.newStringBuilder();
		_stringBuilder.append("SELECT * FROM themeState WHERE themeId IN (");
		final int _inputSize = themeIds.size();
		android.arch.persistence.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
		_stringBuilder.append(")");
		final String _sql = _stringBuilder.toString();
		final int _argCount = 0 + _inputSize;
		final android.arch.persistence.room.RoomSQLiteQuery _statement = android.arch.persistence.room.RoomSQLiteQuery.acquire(_sql, _argCount);
		int _argIndex = 1;
		for(Long _item :themeIds) {
			// Null elements are bound as SQL NULL, which equals no themeId, so they match no row.
			if(_item == null) {
				_statement.bindNull(_argIndex);
			} else {
				_statement.bindLong(_argIndex, _item);
			}
			_argIndex++;
		}
		// Runs synchronously on the calling thread. Result order follows SQLite's scan and not the
		// order of themeIds, and duplicate ids in the input do not produce duplicate rows.
		final Cursor _cursor = __db.query(_statement);
		try {
			final int _cursorIndexOfThemeId = _cursor.getColumnIndexOrThrow("themeId");
			final int _cursorIndexOfDownloadId = _cursor.getColumnIndexOrThrow("downloadId");
			final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
			final List<ThemeState> _result = new ArrayList<ThemeState>(_cursor.getCount());
			while(_cursor.moveToNext()) {
				final ThemeState _item_1;
				_item_1 = new ThemeState();
				final long _tmpThemeId;
				_tmpThemeId = _cursor.getLong(_cursorIndexOfThemeId);
				_item_1.setThemeId(_tmpThemeId);
				final long _tmpDownloadId;
				_tmpDownloadId = _cursor.getLong(_cursorIndexOfDownloadId);
				_item_1.setDownloadId(_tmpDownloadId);
				final ThemeState.Status _tmpStatus;
				final String _tmp;
				_tmp = _cursor.getString(_cursorIndexOfStatus);
				_tmpStatus = __enumConverters.toThemeStatus(_tmp);
				_item_1.setStatus(_tmpStatus);
				_result.add(_item_1);
			}
			return _result;
		} finally {
			// Cursor and pooled query are both released in finally, including when a column lookup
			// throws.
			_cursor.close();
			_statement.release();
		}
	}
	
}

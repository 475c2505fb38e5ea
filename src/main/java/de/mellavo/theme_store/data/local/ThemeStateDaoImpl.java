package de.mellavo.theme_store.data.local;

import android.database.Cursor;

import de.mellavo.theme_store.data.models.ThemeState;

import io.reactivex.h_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * There is one state row per themeId. Status values are stored as strings through the enum
 * converter.
 */
public class ThemeStateDaoImpl implements ThemeStateDao {
	private final android.arch.persistence.room.e __db;
	private final android.arch.persistence.room.b_2 __insertionAdapterOfThemeState;
	private final android.arch.persistence.room.j __preparedStmtOfUpdateStatusByThemeId;
	private final android.arch.persistence.room.j __preparedStmtOfUpdateStatusByDownloadId;
	private final android.arch.persistence.room.j __preparedStmtOfUpdateDownloadId;
	private final android.arch.persistence.room.j __preparedStmtOfUpdateAllStatus;
	private final android.arch.persistence.room.j __preparedStmtOfMarkAppliedAsDownloaded;
	private final EnumConverters __enumConverters = new EnumConverters();
	
	public ThemeStateDaoImpl(android.arch.persistence.room.e database) {
		this.__db = database;
		this.__insertionAdapterOfThemeState = new android.arch.persistence.room.b_2<ThemeState>(database) {
			@Override
			public String a() {
				// INSERT OR IGNORE keeps an existing row for the same key. Saving a state again
				// does not overwrite status or downloadId; use the UPDATE methods for that.
				return "INSERT OR IGNORE INTO `ThemeState`(`themeId`,`downloadId`,`status`) VALUES (?,?,?)";
			}
			
			@Override
			public void a(android.arch.persistence.a.f stmt, ThemeState value) {
				stmt.a(1, value.getThemeId());
				stmt.a(2, value.getDownloadId());
				final String _tmp = __enumConverters.fromThemeStatus(value.getStatus());
				if(_tmp == null) {
					stmt.a(3);
				} else {
					stmt.a(3, _tmp);
				}
			}
		};
		this.__preparedStmtOfUpdateStatusByThemeId = new android.arch.persistence.room.j(database) {
			@Override
			public String a() {
				final String _query = "UPDATE themeState SET status = ? WHERE themeId = ?";
				return _query;
			}
		};
		this.__preparedStmtOfUpdateStatusByDownloadId = new android.arch.persistence.room.j(database) {
			@Override
			public String a() {
				final String _query = "UPDATE themeState SET status = ? WHERE downloadId = ?";
				return _query;
			}
		};
		this.__preparedStmtOfUpdateDownloadId = new android.arch.persistence.room.j(database) {
			@Override
			public String a() {
				final String _query = "UPDATE themeState SET downloadId = ? WHERE themeId = ?";
				return _query;
			}
		};
		this.__preparedStmtOfUpdateAllStatus = new android.arch.persistence.room.j(database) {
			@Override
			public String a() {
				// This statement has no WHERE clause, so it would change every row.
				final String _query = "UPDATE themeState SET status = ?";
				return _query;
			}
		};
		this.__preparedStmtOfMarkAppliedAsDownloaded = new android.arch.persistence.room.j(database) {
			@Override
			public String a() {
				// The literal status strings here must match the strings the enum converter
				// writes, or no rows will match.
				final String _query = "UPDATE themeState SET status = 'DOWNLOADED' WHERE status = 'APPLIED'";
				return _query;
			}
		};
	}
	
	@Override
	public void save(final ThemeState theme) {
		__db.f();
		try {
			__insertionAdapterOfThemeState.a(theme);
			__db.h();
		} finally {
			__db.g();
		}
	}
	
	@Override
	public void updateStatus(final long themeId, final ThemeState.Status status) {
		final android.arch.persistence.a.f _stmt = __preparedStmtOfUpdateStatusByThemeId.c();
		__db.f();
		try {
			int _argIndex = 1;
			// The status is converted to its string form before binding. A null conversion stores
			// NULL in the column.
			final String _tmp = __enumConverters.fromThemeStatus(status);
			if(_tmp == null) {
				_stmt.a(_argIndex);
			} else {
				_stmt.a(_argIndex, _tmp);
			}
			_argIndex = 2;
			_stmt.a(_argIndex, themeId);
			_stmt.a();
			__db.h();
		} finally {
			__db.g();
			__preparedStmtOfUpdateStatusByThemeId.a(_stmt);
		}
	}
	
	@Override
	public void forceStatus(final long downloadId, final ThemeState.Status status) {
		final android.arch.persistence.a.f _stmt = __preparedStmtOfUpdateStatusByDownloadId.c();
		__db.f();
		try {
			int _argIndex = 1;
			final String _tmp = __enumConverters.fromThemeStatus(status);
			if(_tmp == null) {
				_stmt.a(_argIndex);
			} else {
				_stmt.a(_argIndex, _tmp);
			}
			_argIndex = 2;
			_stmt.a(_argIndex, downloadId);
			_stmt.a();
			__db.h();
		} finally {
			__db.g();
			__preparedStmtOfUpdateStatusByDownloadId.a(_stmt);
		}
	}
	
	@Override
	public void setLastUsed(final long themeId, final long downloadId) {
		final android.arch.persistence.a.f _stmt = __preparedStmtOfUpdateDownloadId.c();
		__db.f();
		try {
			int _argIndex = 1;
			// Placeholder 1 takes the new downloadId and placeholder 2 takes themeId, matching the
			// UPDATE text.
			_stmt.a(_argIndex, downloadId);
			_argIndex = 2;
			_stmt.a(_argIndex, themeId);
			_stmt.a();
			__db.h();
		} finally {
			__db.g();
			__preparedStmtOfUpdateDownloadId.a(_stmt);
		}
	}
	
	@Override
	public void deleteAll() {
		// This runs the statement that moves APPLIED rows to DOWNLOADED. It deletes no rows.
		final android.arch.persistence.a.f _stmt = __preparedStmtOfMarkAppliedAsDownloaded.c();
		__db.f();
		try {
			_stmt.a();
			__db.h();
		} finally {
			__db.g();
			__preparedStmtOfMarkAppliedAsDownloaded.a(_stmt);
		}
	}
	
	@Override
	public h_2<ThemeState> observeState(final long themeId) {
		final String _sql = "SELECT * FROM themeState WHERE themeId = ?";
		final android.arch.persistence.room.h _statement = android.arch.persistence.room.h.a(_sql, 1);
		int _argIndex = 1;
		_statement.a(_argIndex, themeId);
		// The query runs again whenever the themeState table changes, so the statement cannot be
		// released after each run.
		return android.arch.persistence.room.i.a(__db, new String[]{"themeState"}, new Callable<ThemeState>() {
			@Override
			public ThemeState call() throws Exception {
				final Cursor _cursor = __db.a(_statement);
				try {
					final int _cursorIndexOfThemeId = _cursor.getColumnIndexOrThrow("themeId");
					final int _cursorIndexOfDownloadId = _cursor.getColumnIndexOrThrow("downloadId");
					final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
					final ThemeState _result;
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
					// Only the cursor is closed per run. The statement stays bound to themeId for
					// later runs.
					_cursor.close();
				}
			}
			
			@Override
			protected void finalize() {
				// The statement is released only when this callable is finalized.
				_statement.b();
			}
		});
	}
	
	@Override
	public List<ThemeState> getStates(final List<Long> themeIds) {
		final StringBuilder _stringBuilder = android.arch.persistence.room.b.a_2.a();
		_stringBuilder.append("SELECT * FROM themeState WHERE themeId IN (");
		final int _inputSize = themeIds.size();
		// One placeholder is added per id. For example, three ids give "IN (?,?,?)" and three
		// arguments.
		android.arch.persistence.room.b.a_2.a(_stringBuilder, _inputSize);
		_stringBuilder.append(")");
		final String _sql = _stringBuilder.toString();
		// An empty list gives "IN ()" with no arguments.
		final int _argCount = 0 + _inputSize;
		final android.arch.persistence.room.h _statement = android.arch.persistence.room.h.a(_sql, _argCount);
		int _argIndex = 1;
		for(Long _item :themeIds) {
			// Null ids are bound as NULL. NULL never equals a themeId in IN, so those entries
			// match nothing.
			if(_item == null) {
				_statement.a(_argIndex);
			} else {
				_statement.a(_argIndex, _item);
			}
			_argIndex++;
		}
		final Cursor _cursor = __db.a(_statement);
		try {
			final int _cursorIndexOfThemeId = _cursor.getColumnIndexOrThrow("themeId");
			final int _cursorIndexOfDownloadId = _cursor.getColumnIndexOrThrow("downloadId");
			final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
			// The result holds one entry per matching row. Ids without a state row are left out,
			// and the order is not tied to the input list.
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
			_cursor.close();
			_statement.b();
		}
	}
	
}

/*
 * Stores and reads partner records in the PartnerStruct table through a Room database. The
 * constructor builds one insert adapter and one shared delete statement bound to the database.
 * insertAll and deleteAll each run inside their own transaction. getAll wraps a select sorted by
 * id in an RxJava Single, so the query runs when a subscriber triggers the callable and not when
 * getAll is called.
 */
package de.mellavo.theme_store.data.local;

import android.arch.persistence.room.EmptyResultSetException;
import android.database.Cursor;

import de.mellavo.theme_store.data.models.PartnerStruct;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class PartnerDaoImpl implements PartnerDao {
	/**
	 * Database handle used by the insert adapter, the delete statement and the select; every
	 * transaction here is begun and ended through it.
	 */
	private final android.arch.persistence.room.RoomDatabase __db;
	private final android.arch.persistence.room.EntityInsertionAdapter __insertionAdapterOfPartnerStruct;
	private final android.arch.persistence.room.SharedSQLiteStatement __preparedStmtOfDeleteAll;
	
	public PartnerDaoImpl(android.arch.persistence.room.RoomDatabase database) {
		this.__db = database;
		this.__insertionAdapterOfPartnerStruct = new android.arch.persistence.room.EntityInsertionAdapter<PartnerStruct>(database) {
			@Override
			public String createQuery() {
				// INSERT OR REPLACE means a partner whose id already exists overwrites the stored
				// row instead of failing, so inserting the same list twice leaves one row per id.
				return "INSERT OR REPLACE INTO `PartnerStruct`(`id`,`name`,`imageUrl`,`motto`) VALUES (?,?,?,?)";
			}
			
			@Override
			public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, PartnerStruct value) {
				// Placeholders are 1-based and follow the column order in the INSERT text: 1 id, 2
				// name, 3 imageUrl, 4 motto. A null string is bound as SQL NULL instead of being
				// passed to bindString.
				stmt.bindLong(1, value.getId());
				if(value.getName() == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.getName());
				}
				if(value.getImageUrl() == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindString(3, value.getImageUrl());
				}
				if(value.getMotto() == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindString(4, value.getMotto());
				}
			}
		};
		// One compiled delete statement is shared across calls; acquire hands it out and release
		// returns it, so each acquire must be paired with a release.
		this.__preparedStmtOfDeleteAll = new android.arch.persistence.room.SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				final String _query = "DELETE FROM partnerStruct";
				return _query;
			}
		};
	}
	
	@Override
	public void insertAll(final List<PartnerStruct> items) {
		// One transaction around the whole list makes the batch all-or-nothing: if any row throws,
		// setTransactionSuccessful is skipped and endTransaction rolls back the rows already
		// written. An empty list commits nothing.
		__db.beginTransaction();
		try {
			__insertionAdapterOfPartnerStruct.insert(items);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}
	
	@Override
	public void deleteAll() {
		// The statement is acquired before the transaction and released in finally after
		// endTransaction, so it returns to the pool even when the delete throws.
		final android.arch.persistence.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
		__db.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			__preparedStmtOfDeleteAll.release(_stmt);
		}
	}
	
	@Override
	public Single<List<PartnerStruct>> getAll() {
		final String _sql = "SELECT * FROM partnerStruct ORDER BY id ASC";
		// Zero bind arguments, since this query has no placeholders.
		final android.arch.persistence.room.RoomSQLiteQuery _statement = android.arch.persistence.room.RoomSQLiteQuery.acquire(_sql, 0);
		return Single.fromCallable(new Callable<List<PartnerStruct>>() {
			@Override
			public List<PartnerStruct> call() throws Exception {
				final Cursor _cursor = __db.query(_statement);
				try {
					final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
					final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
					final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow("imageUrl");
					final int _cursorIndexOfMotto = _cursor.getColumnIndexOrThrow("motto");
					// The list is sized from the cursor's row count; an empty table yields an
					// empty list, not an error.
					final List<PartnerStruct> _result = new ArrayList<PartnerStruct>(_cursor.getCount());
					while(_cursor.moveToNext()) {
						final PartnerStruct _item;
						_item = new PartnerStruct();
						final long _tmpId;
						_tmpId = _cursor.getLong(_cursorIndexOfId);
						_item.setId(_tmpId);
						final String _tmpName;
						_tmpName = _cursor.getString(_cursorIndexOfName);
						_item.setName(_tmpName);
						final String _tmpImageUrl;
						_tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
						_item.setImageUrl(_tmpImageUrl);
						final String _tmpMotto;
						_tmpMotto = _cursor.getString(_cursorIndexOfMotto);
						_item.setMotto(_tmpMotto);
						_result.add(_item);
					}
					if(_result == null) {
						throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
					}
					return _result;
				} finally {
					// Cursor and pooled query are freed in finally, so they are released even when
					// a column lookup throws for a missing column.
					_cursor.close();
					_statement.release();
				}
			}
		});
	}
}

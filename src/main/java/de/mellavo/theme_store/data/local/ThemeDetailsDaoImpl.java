/*
 * Persists the detail record of a single store theme in the ThemeDetails table and reads it back,
 * purchase flag and rating fields included. The constructor prepares one insert adapter and four
 * shared update or delete statements; each write method acquires its statement, binds arguments,
 * executes in its own transaction and releases the statement afterward. getById returns an RxJava
 * Maybe whose callable maps at most one row into a ThemeDetails, converting the stored type string
 * through EnumConverters, while isPurchased runs synchronously on the caller's thread. The boolean
 * and enum encodings used on write must match the decoding used on read.
 */
package de.mellavo.theme_store.data.local;

import android.database.Cursor;

import de.mellavo.theme_store.data.models.ThemeDetails;

import java.util.concurrent.Callable;

public class ThemeDetailsDaoImpl implements ThemeDetailsDao {
	/**
	 * Database used for every transaction and query in this class.
	 */
	private final android.arch.persistence.room.RoomDatabase __db;
	private final android.arch.persistence.room.EntityInsertionAdapter __insertionAdapterOfThemeDetails;
	private final android.arch.persistence.room.SharedSQLiteStatement __preparedStmtOfSetInstalled;
	private final android.arch.persistence.room.SharedSQLiteStatement __preparedStmtOfUpdateRating;
	private final android.arch.persistence.room.SharedSQLiteStatement __preparedStmtOfDeleteById;
	private final android.arch.persistence.room.SharedSQLiteStatement __preparedStmtOfDeleteAll;
	/**
	 * Converts the item type enum to and from its stored string; the same instance serves both the
	 * insert binding and the getById mapping, so the two directions stay paired.
	 */
	private final EnumConverters __enumConverters = new EnumConverters();
	
	public ThemeDetailsDaoImpl(android.arch.persistence.room.RoomDatabase database) {
		this.__db = database;
		// INSERT OR REPLACE: inserting a theme whose id already exists overwrites the whole row,
		// including purchased and the rating columns, with the values on the object passed in.
		this.__insertionAdapterOfThemeDetails = new android.arch.persistence.room.EntityInsertionAdapter<ThemeDetails>(database) {
			@Override
			public String createQuery() {
				// There are 22 columns and 22 placeholders. Adding a column means extending this
				// list, the bind code below and the read code in getById together.
				return "INSERT OR REPLACE INTO `ThemeDetails`(`id`,`name`,`description`,`copyright`,`homeScreenWallpaperImageUrl`,`lockScreenImageUrl`,`homeScreenImageUrl`,`iconPackImageUrl`,`logoImageUrl`,`currency`,`googleIabSku`,`samsungThemePackage`,`samsungContentId`,`partnerId`,`numberOfDownloads`,`numberOfRatings`,`userRating`,`averageRating`,`price`,`purchased`,`useSamsungThemeStore`,`type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			}
			
			@Override
			public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, ThemeDetails value) {
				// Index 1 is the id. String columns 2 through 13 bind SQL NULL when their getter
				// returns null, since bindString is never handed a null.
				stmt.bindLong(1, value.getId());
				if(value.getName() == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.getName());
				}
				if(value.getDescription() == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindString(3, value.getDescription());
				}
				if(value.getCopyright() == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindString(4, value.getCopyright());
				}
				if(value.getHomeScreenWallpaperImageUrl() == null) {
					stmt.bindNull(5);
				} else {
					stmt.bindString(5, value.getHomeScreenWallpaperImageUrl());
				}
				if(value.getLockScreenImageUrl() == null) {
					stmt.bindNull(6);
				} else {
					stmt.bindString(6, value.getLockScreenImageUrl());
				}
				if(value.getHomeScreenImageUrl() == null) {
					stmt.bindNull(7);
				} else {
					stmt.bindString(7, value.getHomeScreenImageUrl());
				}
				if(value.getIconPackImageUrl() == null) {
					stmt.bindNull(8);
				} else {
					stmt.bindString(8, value.getIconPackImageUrl());
				}
				if(value.getLogoImageUrl() == null) {
					stmt.bindNull(9);
				} else {
					stmt.bindString(9, value.getLogoImageUrl());
				}
				if(value.getCurrency() == null) {
					stmt.bindNull(10);
				} else {
					stmt.bindString(10, value.getCurrency());
				}
				if(value.getGoogleIabSku() == null) {
					stmt.bindNull(11);
				} else {
					stmt.bindString(11, value.getGoogleIabSku());
				}
				if(value.getSamsungThemePackage() == null) {
					stmt.bindNull(12);
				} else {
					stmt.bindString(12, value.getSamsungThemePackage());
				}
				if(value.getSamsungContentId() == null) {
					stmt.bindNull(13);
				} else {
					stmt.bindString(13, value.getSamsungContentId());
				}
				// Numeric columns 14 to 19 are bound directly. averageRating is the only one bound
				// as a double, and getById reads it back through getFloat.
				stmt.bindLong(14, value.getPartnerId());
				stmt.bindLong(15, value.getNumberOfDownloads());
				stmt.bindLong(16, value.getNumberOfRatings());
				stmt.bindLong(17, value.getUserRating());
				stmt.bindDouble(18, value.getAverageRating());
				stmt.bindLong(19, value.getPrice());
				final int _tmp;
				// SQLite has no boolean type, so purchased is stored as 1 or 0. getById turns any
				// non-zero value back into true, and isPurchased matches on purchased = 1.
				_tmp = value.getPurchased() ? 1 : 0;
				stmt.bindLong(20, _tmp);
				final int _tmp_1;
				_tmp_1 = value.getUseSamsungThemeStore() ? 1 : 0;
				stmt.bindLong(21, _tmp_1);
				// The type enum goes through EnumConverters; if that yields null the column is
				// stored as NULL, and getById later passes that null string back into
				// toStoreItemType.
				final String _tmp_2 = __enumConverters.fromStoreItemType(value.getType());
				if(_tmp_2 == null) {
					stmt.bindNull(22);
				} else {
					stmt.bindString(22, _tmp_2);
				}
			}
		};
		// Writes the purchased column for one id; setDownloaded is the method that acquires this
		// statement.
		this.__preparedStmtOfSetInstalled = new android.arch.persistence.room.SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				final String _query = "UPDATE themeDetails SET purchased = ? WHERE id = ?";
				return _query;
			}
		};
		// Sets the user rating, the rating count and the average for one id in a single statement,
		// so the three columns change together.
		this.__preparedStmtOfUpdateRating = new android.arch.persistence.room.SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				final String _query = "UPDATE themeDetails SET userRating = ?, numberOfRatings = ?, averageRating = ? WHERE id = ?";
				return _query;
			}
		};
		this.__preparedStmtOfDeleteById = new android.arch.persistence.room.SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				final String _query = "DELETE FROM themeDetails WHERE id = ?";
				return _query;
			}
		};
		this.__preparedStmtOfDeleteAll = new android.arch.persistence.room.SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				final String _query = "DELETE FROM themeDetails";
				return _query;
			}
		};
	}
	
	@Override
	public void insert(final ThemeDetails theme) {
		// A single transaction around the insert means a failure while binding or executing leaves
		// the table unchanged.
		__db.beginTransaction();
		try {
			__insertionAdapterOfThemeDetails.insert(theme);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}
	
	@Override
	public void setDownloaded(final long themeId, final boolean installed) {
		// Acquire and release bracket the transaction, so the shared statement is returned in
		// finally even if executeUpdateDelete throws.
		final android.arch.persistence.db.SupportSQLiteStatement _stmt = __preparedStmtOfSetInstalled.acquire();
		__db.beginTransaction();
		try {
			int _argIndex = 1;
			final int _tmp;
			// The installed flag becomes 1 or 0 in the purchased column, e.g. setDownloaded(42,
			// true) runs SET purchased = 1 WHERE id = 42. If no row has that id, zero rows change
			// and no error is raised.
			_tmp = installed ? 1 : 0;
			_stmt.bindLong(_argIndex, _tmp);
			_argIndex = 2;
			_stmt.bindLong(_argIndex, themeId);
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			__preparedStmtOfSetInstalled.release(_stmt);
		}
	}
	
	@Override
	public void updateRating(final long themeId, final int rating, final int numberOfRatings, final float averageRating) {
		final android.arch.persistence.db.SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRating.acquire();
		__db.beginTransaction();
		try {
			// Bind order follows the placeholders in the UPDATE text: rating, count, average, then
			// the id in the WHERE clause. Example: updateRating(7, 4, 10, 3.5f) sets userRating 4,
			// numberOfRatings 10 and averageRating 3.5 on row 7.
			int _argIndex = 1;
			_stmt.bindLong(_argIndex, rating);
			_argIndex = 2;
			_stmt.bindLong(_argIndex, numberOfRatings);
			_argIndex = 3;
			// The float is widened to double for binding; a float widened to double and read back
			// with getFloat comes out unchanged.
			_stmt.bindDouble(_argIndex, averageRating);
			_argIndex = 4;
			_stmt.bindLong(_argIndex, themeId);
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			__preparedStmtOfUpdateRating.release(_stmt);
		}
	}
	
	@Override
	public void deleteAll() {
		// Removes every row with one statement in one transaction; an empty table just changes
		// zero rows.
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
	public io.reactivex.Maybe<ThemeDetails> getById(final long id) {
		final String _sql = "SELECT * FROM themeDetails WHERE id = ?";
		// One bind slot for the id. Binding happens here, when getById is called, so the callable
		// only reads.
		final android.arch.persistence.room.RoomSQLiteQuery _statement = android.arch.persistence.room.RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, id);
		return io.reactivex.Maybe.fromCallable(new Callable<ThemeDetails>() {
			@Override
			public ThemeDetails call() throws Exception {
				// The query runs when a subscriber triggers the callable, not when getById is
				// called.
				final Cursor _cursor = __db.query(_statement);
				try {
					// Column positions are looked up by name on every run, so the mapping does not
					// depend on the table's column order; a missing column throws before any row
					// is read.
					final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
					final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
					final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
					final int _cursorIndexOfCopyright = _cursor.getColumnIndexOrThrow("copyright");
					final int _cursorIndexOfHomeScreenWallpaperImageUrl = _cursor.getColumnIndexOrThrow("homeScreenWallpaperImageUrl");
					final int _cursorIndexOfLockScreenImageUrl = _cursor.getColumnIndexOrThrow("lockScreenImageUrl");
					final int _cursorIndexOfHomeScreenImageUrl = _cursor.getColumnIndexOrThrow("homeScreenImageUrl");
					final int _cursorIndexOfIconPackImageUrl = _cursor.getColumnIndexOrThrow("iconPackImageUrl");
					final int _cursorIndexOfLogoImageUrl = _cursor.getColumnIndexOrThrow("logoImageUrl");
					final int _cursorIndexOfCurrency = _cursor.getColumnIndexOrThrow("currency");
					final int _cursorIndexOfGoogleIabSku = _cursor.getColumnIndexOrThrow("googleIabSku");
					final int _cursorIndexOfSamsungThemePackage = _cursor.getColumnIndexOrThrow("samsungThemePackage");
					final int _cursorIndexOfSamsungContentId = _cursor.getColumnIndexOrThrow("samsungContentId");
					final int _cursorIndexOfPartnerId = _cursor.getColumnIndexOrThrow("partnerId");
					final int _cursorIndexOfNumberOfDownloads = _cursor.getColumnIndexOrThrow("numberOfDownloads");
					final int _cursorIndexOfNumberOfRatings = _cursor.getColumnIndexOrThrow("numberOfRatings");
					final int _cursorIndexOfUserRating = _cursor.getColumnIndexOrThrow("userRating");
					final int _cursorIndexOfAverageRating = _cursor.getColumnIndexOrThrow("averageRating");
					final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("price");
					final int _cursorIndexOfPurchased = _cursor.getColumnIndexOrThrow("purchased");
					final int _cursorIndexOfUseSamsungThemeStore = _cursor.getColumnIndexOrThrow("useSamsungThemeStore");
					final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
					final ThemeDetails _result;
					// Only the first row is mapped. With no matching id the callable returns null,
					// which Maybe.fromCallable turns into an empty completion instead of an error.
					if(_cursor.moveToFirst()) {
						_result = new ThemeDetails();
						final long _tmpId;
						_tmpId = _cursor.getLong(_cursorIndexOfId);
						_result.setId(_tmpId);
						final String _tmpName;
						_tmpName = _cursor.getString(_cursorIndexOfName);
						_result.setName(_tmpName);
						final String _tmpDescription;
						_tmpDescription = _cursor.getString(_cursorIndexOfDescription);
						_result.setDescription(_tmpDescription);
						final String _tmpCopyright;
						_tmpCopyright = _cursor.getString(_cursorIndexOfCopyright);
						_result.setCopyright(_tmpCopyright);
						final String _tmpHomeScreenWallpaperImageUrl;
						_tmpHomeScreenWallpaperImageUrl = _cursor.getString(_cursorIndexOfHomeScreenWallpaperImageUrl);
						_result.setHomeScreenWallpaperImageUrl(_tmpHomeScreenWallpaperImageUrl);
						final String _tmpLockScreenImageUrl;
						_tmpLockScreenImageUrl = _cursor.getString(_cursorIndexOfLockScreenImageUrl);
						_result.setLockScreenImageUrl(_tmpLockScreenImageUrl);
						final String _tmpHomeScreenImageUrl;
						_tmpHomeScreenImageUrl = _cursor.getString(_cursorIndexOfHomeScreenImageUrl);
						_result.setHomeScreenImageUrl(_tmpHomeScreenImageUrl);
						final String _tmpIconPackImageUrl;
						_tmpIconPackImageUrl = _cursor.getString(_cursorIndexOfIconPackImageUrl);
						_result.setIconPackImageUrl(_tmpIconPackImageUrl);
						final String _tmpLogoImageUrl;
						_tmpLogoImageUrl = _cursor.getString(_cursorIndexOfLogoImageUrl);
						_result.setLogoImageUrl(_tmpLogoImageUrl);
						final String _tmpCurrency;
						_tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
						_result.setCurrency(_tmpCurrency);
						final String _tmpGoogleIabSku;
						_tmpGoogleIabSku = _cursor.getString(_cursorIndexOfGoogleIabSku);
						_result.setGoogleIabSku(_tmpGoogleIabSku);
						final String _tmpSamsungThemePackage;
						_tmpSamsungThemePackage = _cursor.getString(_cursorIndexOfSamsungThemePackage);
						_result.setSamsungThemePackage(_tmpSamsungThemePackage);
						final String _tmpSamsungContentId;
						_tmpSamsungContentId = _cursor.getString(_cursorIndexOfSamsungContentId);
						_result.setSamsungContentId(_tmpSamsungContentId);
						final long _tmpPartnerId;
						// id and partnerId are read with getLong to match their long setters,
						// while the counts, user rating and price use getInt.
						_tmpPartnerId = _cursor.getLong(_cursorIndexOfPartnerId);
						_result.setPartnerId(_tmpPartnerId);
						final int _tmpNumberOfDownloads;
						_tmpNumberOfDownloads = _cursor.getInt(_cursorIndexOfNumberOfDownloads);
						_result.setNumberOfDownloads(_tmpNumberOfDownloads);
						final int _tmpNumberOfRatings;
						_tmpNumberOfRatings = _cursor.getInt(_cursorIndexOfNumberOfRatings);
						_result.setNumberOfRatings(_tmpNumberOfRatings);
						final int _tmpUserRating;
						_tmpUserRating = _cursor.getInt(_cursorIndexOfUserRating);
						_result.setUserRating(_tmpUserRating);
						final float _tmpAverageRating;
						_tmpAverageRating = _cursor.getFloat(_cursorIndexOfAverageRating);
						_result.setAverageRating(_tmpAverageRating);
						final int _tmpPrice;
						_tmpPrice = _cursor.getInt(_cursorIndexOfPrice);
						_result.setPrice(_tmpPrice);
						final boolean _tmpPurchased;
						final int _tmp;
						_tmp = _cursor.getInt(_cursorIndexOfPurchased);
						// Any non-zero stored value counts as true, matching the 1 or 0 written on
						// insert.
						_tmpPurchased = _tmp != 0;
						_result.setPurchased(_tmpPurchased);
						final boolean _tmpUseSamsungThemeStore;
						final int _tmp_1;
						_tmp_1 = _cursor.getInt(_cursorIndexOfUseSamsungThemeStore);
						_tmpUseSamsungThemeStore = _tmp_1 != 0;
						_result.setUseSamsungThemeStore(_tmpUseSamsungThemeStore);
						final String _tmp_2;
						_tmp_2 = _cursor.getString(_cursorIndexOfType);
						// Decoding uses the same converter instance as binding, so a stored string
						// maps back to the enum value it came from.
						_result.setType(__enumConverters.toStoreItemType(_tmp_2));
					} else {
						_result = null;
					}
					return _result;
				} finally {
					// Only the cursor is closed per run, so a second subscription runs the same query.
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
	public boolean isPurchased(final long theme) {
		// Counts rows with this id and purchased = 1, so the answer is true for a count of one or
		// more. An id whose row has purchased = 0, or an id with no row, yields a count of 0 and
		// false.
		final String _sql = "SELECT count() FROM themeDetails WHERE id = ? AND purchased = 1";
		final android.arch.persistence.room.RoomSQLiteQuery _statement = android.arch.persistence.room.RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, theme);
		final Cursor _cursor = __db.query(_statement);
		try {
			final boolean _result;
			// An aggregate count returns one row; the false fallback covers a cursor with no rows.
			if(_cursor.moveToFirst()) {
				final int _tmp;
				_tmp = _cursor.getInt(0);
				_result = _tmp != 0;
			} else {
				_result = false;
			}
			return _result;
		} finally {
			// Cursor and statement are both freed in finally, as this query runs once per call on
			// the caller's thread.
			_cursor.close();
			_statement.release();
		}
	}
	
}

/*
 * Implements the mapping DAO with Room's statement helpers: an insertion adapter for batches and
 * two shared statements for the deletes. Each public method runs its statement inside a database
 * transaction, marks it successful only after the statement returns, and ends it in finally, so an
 * exception rolls the change back. The shared delete statements are acquired before the
 * transaction and released after it ends, so one compiled statement serves every call. Types are
 * written as text through EnumConverters, on both insert and delete, so a delete matches only rows
 * whose type converts to the same text.
 */
package de.mellavo.theme_store.data.local;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.SharedSQLiteStatement;

import de.mellavo.theme_store.data.models.StoreItemToTypeMapping;

import java.util.List;

/**
 * One row per store item and type; saving a mapping twice keeps one row.
 */
public class StoreItemToTypeMappingDaoImpl implements StoreItemToTypeMappingDao {
	/**
	 * The database whose transactions wrap every write below.
	 */
	private final RoomDatabase __db;
	private final EntityInsertionAdapter __insertionAdapterOfMapping;
	private final SharedSQLiteStatement __preparedStmtOfDeleteByType;
	private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
	/**
	 * Turns a DownloadedViaType into the text stored in the type column; the same instance binds
	 * inserts and deletes.
	 */
	private final EnumConverters __enumConverters = new EnumConverters();

	public StoreItemToTypeMappingDaoImpl(RoomDatabase database) {
		this.__db = database;
		this.__insertionAdapterOfMapping = new EntityInsertionAdapter<StoreItemToTypeMapping>(database) {
			@Override
			public String createQuery() {
				// OR REPLACE makes a unique-key conflict replace the old row instead of failing
				// the whole batch.
				return "INSERT OR REPLACE INTO `store_items_to_type_mapping`(`storeItemId`,`type`) VALUES (?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, StoreItemToTypeMapping value) {
				// Placeholders are 1-based and follow the column list: 1 is storeItemId, 2 is
				// type.
				stmt.bindLong(1, value.getStoreItemId());
				stmt.bindString(2, __enumConverters.fromDownloadedVia(value.getType()));
			}
		};
		// Prepared once and reused by every deleteByType call through acquire and release.
		this.__preparedStmtOfDeleteByType = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM store_items_to_type_mapping WHERE type = ?";
			}
		};
		this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM store_items_to_type_mapping";
			}
		};
	}

	@Override
	public void deleteByType(final StoreItemToTypeMapping.DownloadedViaType type) {
		final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByType.acquire();
		__db.beginTransaction();
		try {
			// Example: deleteByType(PARTNER) binds the converted PARTNER text, so only rows
			// inserted with PARTNER are removed.
			_stmt.bindString(1, __enumConverters.fromDownloadedVia(type));
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			// Released in finally even when the delete throws, so the shared statement is free for
			// the next call.
			__preparedStmtOfDeleteByType.release(_stmt);
		}
	}

	@Override
	public void insertAll(final List<StoreItemToTypeMapping> mappings) {
		__db.beginTransaction();
		try {
			// Binds and runs the insert once per element; an empty list writes nothing, and the
			// transaction still commits.
			__insertionAdapterOfMapping.insert(mappings);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void deleteAll() {
		final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
		__db.beginTransaction();
		try {
			// No arguments to bind; every row of the table is removed in one statement.
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			__preparedStmtOfDeleteAll.release(_stmt);
		}
	}
}

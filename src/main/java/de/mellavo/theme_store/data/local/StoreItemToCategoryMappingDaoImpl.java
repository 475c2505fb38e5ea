/*
 * Writes the store_items_to_category_mapping table that the category queries of StoreItemDaoImpl
 * join through: deleteByCategory empties one category, deleteAll empties the table, insertAll
 * saves a batch. Each method runs in its own transaction, so a delete followed by an insert is two
 * commits, and a reader between them can find the category empty.
 */
package de.mellavo.theme_store.data.local;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.SharedSQLiteStatement;

import de.mellavo.theme_store.data.models.StoreItemToCategoryMapping;

import java.util.List;

/**
 * One row per store item and categoryId; saving a mapping twice keeps one row.
 */
public class StoreItemToCategoryMappingDaoImpl implements StoreItemToCategoryMappingDao {
	private final RoomDatabase __db;
	private final EntityInsertionAdapter __insertionAdapterOfMapping;
	private final SharedSQLiteStatement __preparedStmtOfDeleteByCategory;
	private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

	public StoreItemToCategoryMappingDaoImpl(RoomDatabase database) {
		this.__db = database;
		this.__insertionAdapterOfMapping = new EntityInsertionAdapter<StoreItemToCategoryMapping>(database) {
			@Override
			public String createQuery() {
				// Since the key is the pair, one item may belong to several categories, each as
				// its own row.
				return "INSERT OR REPLACE INTO `store_items_to_category_mapping`(`storeItemId`,`categoryId`) VALUES (?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, StoreItemToCategoryMapping value) {
				stmt.bindLong(1, value.getStoreItemId());
				stmt.bindLong(2, value.getCategoryId());
			}
		};
		this.__preparedStmtOfDeleteByCategory = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM store_items_to_category_mapping WHERE categoryId = ?";
			}
		};
		this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM store_items_to_category_mapping";
			}
		};
	}

	@Override
	public void deleteByCategory(final long categoryId) {
		// The statement is shared and compiled once; the category id is bound on each call, and
		// release in finally hands the statement back even when the delete fails.
		final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByCategory.acquire();
		__db.beginTransaction();
		try {
			_stmt.bindLong(1, categoryId);
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			__preparedStmtOfDeleteByCategory.release(_stmt);
		}
	}

	@Override
	public void insertAll(final List<StoreItemToCategoryMapping> mappings) {
		// A failure partway through rolls back the whole batch.
		__db.beginTransaction();
		try {
			__insertionAdapterOfMapping.insert(mappings);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void deleteAll() {
		// Removes every mapping but no store items, so category queries find nothing until
		// mappings are saved again.
		final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
		__db.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			__preparedStmtOfDeleteAll.release(_stmt);
		}
	}
}

/*
 * Reads and writes the categories table for Room: getAll returns every category in id order as a
 * Maybe that runs its query when subscribed, and insertAll saves a batch in one transaction.
 */
package de.mellavo.theme_store.data.local;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import de.mellavo.theme_store.data.models.Category;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Category rows hold id and name; a category's items are cached through the category mappings.
 */
public class CategoryDaoImpl implements CategoryDao {
	private final RoomDatabase __db;
	private final EntityInsertionAdapter __insertionAdapterOfCategory;

	public CategoryDaoImpl(RoomDatabase database) {
		this.__db = database;
		this.__insertionAdapterOfCategory = new EntityInsertionAdapter<Category>(database) {
			@Override
			public String createQuery() {
				// OR REPLACE makes a saved category with an existing id overwrite that row, so
				// saving the list again updates names without duplicating rows.
				return "INSERT OR REPLACE INTO `categories`(`id`,`name`) VALUES (?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, Category value) {
				stmt.bindLong(1, value.getId());
				// The name column is NOT NULL and bindString takes no null, so each category needs
				// a name.
				stmt.bindString(2, value.getName());
			}
		};
	}

	@Override
	public Maybe<List<Category>> getAll() {
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM categories ORDER BY id ASC", 0);
		return Maybe.fromCallable(new Callable<List<Category>>() {
			@Override
			public List<Category> call() throws Exception {
				// Column indexes are looked up once before the loop; the cursor and statement are
				// released in finally even when reading fails.
				final Cursor _cursor = __db.query(_statement);
				try {
					final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
					final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
					final List<Category> _result = new ArrayList<Category>(_cursor.getCount());
					while(_cursor.moveToNext()) {
						final Category _item = new Category();
						_item.setId(_cursor.getLong(_cursorIndexOfId));
						_item.setName(_cursor.getString(_cursorIndexOfName));
						_result.add(_item);
					}
					return _result;
				} finally {
					_cursor.close();
					_statement.release();
				}
			}
		});
	}

	@Override
	public void insertAll(final List<Category> categories) {
		// One transaction for the batch: a failure partway rolls back every row of it.
		__db.beginTransaction();
		try {
			__insertionAdapterOfCategory.insert(categories);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}
}

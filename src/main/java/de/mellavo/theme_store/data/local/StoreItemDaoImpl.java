/*
 * Serves the theme store's cached items from store_items, as StoreItem or as LocalStoreItem, which
 * also carries a category id. Every list query is built from a few SQL pieces, its arguments bound
 * in placeholder order by __acquire, and read by __items or __localItems through __readItem. Most
 * methods return a Maybe that runs the query when subscribed; getLocalByPartnerNow and
 * getCategoryPreview run it at once on the calling thread. Paged queries work by keyset: a page
 * holds the lowest ids above the last id the caller saw, up to count rows.
 */
package de.mellavo.theme_store.data.local;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import de.mellavo.theme_store.data.models.LocalStoreItem;
import de.mellavo.theme_store.data.models.StoreItem;
import de.mellavo.theme_store.data.models.StoreItemToTypeMapping;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Store item rows are keyed by id; pages are in id order, and a page after an item holds the ids
 * above it. Category pages go through the category mappings, the purchased and featured lists
 * through the type mappings.
 */
public class StoreItemDaoImpl implements StoreItemDao {
	private static final String SELECT_ITEMS = "SELECT * FROM store_items";
	/**
	 * Joins each item with its category mappings and keeps one category's rows; the mapping's
	 * categoryId is selected under that name so __readItem can fill it in.
	 */
	private static final String SELECT_CATEGORY_ITEMS = "SELECT store_items.*, store_items_to_category_mapping.categoryId AS categoryId FROM store_items INNER JOIN store_items_to_category_mapping ON store_items_to_category_mapping.storeItemId = store_items.id WHERE store_items_to_category_mapping.categoryId = ?";
	/**
	 * Starts with AND, so it must follow a WHERE clause; WHERE 1 serves when there is no other
	 * condition.
	 */
	private static final String TYPE_FILTER = " AND id IN (SELECT storeItemId FROM store_items_to_type_mapping WHERE type = ?)";
	/**
	 * Ordering and limit come last, so every query built with it takes count as its final
	 * argument.
	 */
	private static final String PAGE = " ORDER BY store_items.id ASC LIMIT ?";

	private final RoomDatabase __db;
	private final EntityInsertionAdapter __insertionAdapterOfStoreItem;
	private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
	private final EnumConverters __enumConverters = new EnumConverters();

	public StoreItemDaoImpl(RoomDatabase database) {
		this.__db = database;
		this.__insertionAdapterOfStoreItem = new EntityInsertionAdapter<StoreItem>(database) {
			@Override
			public String createQuery() {
				return "INSERT OR REPLACE INTO `store_items`(`id`,`name`,`type`,`partnerId`,`homeScreenImageUrl`,`bannerImageUrl`,`rating`,`purchased`,`currency`,`price`) VALUES (?,?,?,?,?,?,?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, StoreItem value) {
				stmt.bindLong(1, value.getId());
				bindNullable(stmt, 2, value.getName());
				stmt.bindString(3, __enumConverters.fromStoreItemType(value.getType()));
				stmt.bindLong(4, value.getPartnerId());
				bindNullable(stmt, 5, value.getHomeScreenImageUrl());
				bindNullable(stmt, 6, value.getBannerImageUrl());
				stmt.bindDouble(7, value.getRating());
				// purchased is stored as 1 or 0 in its INTEGER column, and __readItem turns any
				// non-zero value back into true.
				stmt.bindLong(8, value.getPurchased() ? 1 : 0);
				bindNullable(stmt, 9, value.getCurrency());
				stmt.bindLong(10, value.getPrice());
			}
		};
		this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM store_items";
			}
		};
	}

	/**
	 * Nullable text columns get an explicit NULL, since bindString takes no null value.
	 */
	private static void bindNullable(SupportSQLiteStatement stmt, int index, String value) {
		if(value == null) {
			stmt.bindNull(index);
		} else {
			stmt.bindString(index, value);
		}
	}

	@Override
	public Maybe<List<StoreItem>> getAll() {
		// getAll is the first page of 20 items by id, not the whole table.
		return getTop(20);
	}

	@Override
	public Maybe<List<StoreItem>> getTop(int count) {
		return __maybe(__items(SELECT_ITEMS + " WHERE 1" + PAGE, count));
	}

	@Override
	public Maybe<List<LocalStoreItem>> getByCategory(long category, int count) {
		return __maybe(__localItems(SELECT_CATEGORY_ITEMS + PAGE, category, count));
	}

	@Override
	public Maybe<List<StoreItem>> getStoreItemsAfter(long categoryId, long lastItemId, int count) {
		// Returns plain StoreItem though the rows come from the category join; the category id is
		// read and then dropped by __items. Example: category 3, last item 40, count 20 gives the
		// 20 lowest ids above 40 in category 3.
		return __maybe(__items(SELECT_CATEGORY_ITEMS + " AND store_items.id > ?" + PAGE, categoryId, lastItemId, count));
	}

	@Override
	public Maybe<List<LocalStoreItem>> getByCategoryAfter(long categoryId, long lastItemId, int count) {
		return __maybe(__localItems(SELECT_CATEGORY_ITEMS + " AND store_items.id > ?" + PAGE, categoryId, lastItemId, count));
	}

	@Override
	public Maybe<List<StoreItem>> getByPartner(long partner, int count) {
		return __maybe(__items(SELECT_ITEMS + " WHERE partnerId = ?" + PAGE, partner, count));
	}

	@Override
	public Maybe<List<StoreItem>> getByPartnerAfter(long partner, long lastItem, int count) {
		return __maybe(__items(SELECT_ITEMS + " WHERE partnerId = ? AND id > ?" + PAGE, partner, lastItem, count));
	}

	@Override
	public Maybe<List<LocalStoreItem>> getLocalByPartner(long partner, int count) {
		return __maybe(__localItems(SELECT_ITEMS + " WHERE partnerId = ?" + PAGE, partner, count));
	}

	@Override
	public Maybe<List<LocalStoreItem>> getLocalByPartnerAfter(long partner, long lastItem, int count) {
		return __maybe(__localItems(SELECT_ITEMS + " WHERE partnerId = ? AND id > ?" + PAGE, partner, lastItem, count));
	}

	@Override
	public List<LocalStoreItem> getLocalByPartnerNow(long partner, int count) {
		// Runs on the calling thread and blocks until the rows are read; checked exceptions come
		// back wrapped by __run.
		return __run(__localItems(SELECT_ITEMS + " WHERE partnerId = ?" + PAGE, partner, count));
	}

	@Override
	public Maybe<List<StoreItem>> getPurchased(int count) {
		// The type constant is bound by its enum name to the type placeholder, and count fills
		// LIMIT.
		return __maybe(__items(SELECT_ITEMS + " WHERE 1" + TYPE_FILTER + PAGE, StoreItemToTypeMapping.DownloadedViaType.PURCHASED, count));
	}

	@Override
	public Maybe<List<StoreItem>> getPurchasedAfter(long lastItemId, int count) {
		// Arguments in SQL order: lastItemId for id > ?, then the type, then count.
		return __maybe(__items(SELECT_ITEMS + " WHERE id > ?" + TYPE_FILTER + PAGE, lastItemId, StoreItemToTypeMapping.DownloadedViaType.PURCHASED, count));
	}

	@Override
	public Maybe<List<StoreItem>> getFeatured() {
		// No LIMIT: every item mapped as featured is returned, in id order.
		return __maybe(__items(SELECT_ITEMS + " WHERE 1" + TYPE_FILTER + " ORDER BY id ASC", StoreItemToTypeMapping.DownloadedViaType.FEATURED));
	}

	@Override
	public List<LocalStoreItem> getCategoryPreview(long categoryId, int count) {
		return __run(__localItems(SELECT_CATEGORY_ITEMS + PAGE, categoryId, count));
	}

	@Override
	public Maybe<List<StoreItem>> getRelatedByCategory(long themeId, long categoryId, int count) {
		// Arguments follow the placeholders: category, the excluded theme id, then count, so the
		// theme itself is left out of its related items.
		return __maybe(__items(SELECT_CATEGORY_ITEMS + " AND store_items.id != ?" + PAGE, categoryId, themeId, count));
	}

	@Override
	public Maybe<List<LocalStoreItem>> getRelatedByPartner(long themeId, long partnerId, int count) {
		// Here the partner comes first and the theme to exclude second, again matching the order
		// of the placeholders.
		return __maybe(__localItems(SELECT_ITEMS + " WHERE partnerId = ? AND id != ?" + PAGE, partnerId, themeId, count));
	}

	@Override
	public void insertAll(final List<StoreItem> items) {
		// All items go in one transaction; an item with an existing id replaces the cached row.
		__db.beginTransaction();
		try {
			__insertionAdapterOfStoreItem.insert(items);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void deleteAll() {
		// The shared statement is compiled once and reused, and it is released in finally so the
		// next deleteAll can acquire it. Deleting store_items leaves the mapping tables' rows as
		// they are.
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

	/** An empty result completes the Maybe with an empty list, as Room does for list queries. */
	private static <T> Maybe<List<T>> __maybe(Callable<List<T>> query) {
		return Maybe.fromCallable(query);
	}

	private static <T> List<T> __run(Callable<List<T>> query) {
		try {
			// Checked exceptions from the query are wrapped in RuntimeException, since this
			// returns a plain list; unchecked ones pass through unchanged.
			return query.call();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Binds longs as longs and enums through the converter, in placeholder order. */
	private static RoomSQLiteQuery __acquire(String sql, Object... args) {
		// Each argument must be a Number or an Enum; anything else fails the Enum cast. Example:
		// (3L, 40L, 20) binds 3, 40 and 20 to placeholders 1 to 3.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, args.length);
		for (int _argIndex = 1; _argIndex <= args.length; _argIndex++) {
			final Object _arg = args[_argIndex - 1];
			if (_arg instanceof Number) {
				_statement.bindLong(_argIndex, ((Number) _arg).longValue());
			} else {
				_statement.bindString(_argIndex, ((Enum<?>) _arg).name());
			}
		}
		return _statement;
	}

	private Callable<List<StoreItem>> __items(final String sql, final Object... args) {
		return new Callable<List<StoreItem>>() {
			@Override
			public List<StoreItem> call() {
				final RoomSQLiteQuery _statement = __acquire(sql, args);
				final Cursor _cursor = __db.query(_statement);
				try {
					// The list is sized from the cursor's row count; the cursor and statement are
					// released in finally whatever happens while reading.
					final List<StoreItem> _result = new ArrayList<StoreItem>(_cursor.getCount());
					while(_cursor.moveToNext()) {
						final LocalStoreItem _item = __readItem(_cursor);
						// Each row is read as LocalStoreItem and copied into a StoreItem field by
						// field, leaving out the category id.
						_result.add(new StoreItem(_item.getId(), _item.getName(), _item.getType(), _item.getPartnerId(),
								_item.getHomeScreenImageUrl(), _item.getBannerImageUrl(), _item.getRating(),
								_item.getPurchased(), _item.getCurrency(), _item.getPrice()));
					}
					return _result;
				} finally {
					_cursor.close();
					_statement.release();
				}
			}
		};
	}

	private Callable<List<LocalStoreItem>> __localItems(final String sql, final Object... args) {
		return new Callable<List<LocalStoreItem>>() {
			@Override
			public List<LocalStoreItem> call() {
				final RoomSQLiteQuery _statement = __acquire(sql, args);
				final Cursor _cursor = __db.query(_statement);
				try {
					final List<LocalStoreItem> _result = new ArrayList<LocalStoreItem>(_cursor.getCount());
					while(_cursor.moveToNext()) {
						_result.add(__readItem(_cursor));
					}
					return _result;
				} finally {
					_cursor.close();
					_statement.release();
				}
			}
		};
	}

	/** Rows read outside a category carry the category id -1. */
	private LocalStoreItem __readItem(Cursor _cursor) {
		// getColumnIndex gives -1 rather than throwing when the column is absent, which tells
		// joined rows from plain ones.
		final int _cursorIndexOfCategoryId = _cursor.getColumnIndex("categoryId");
		return new LocalStoreItem(
				_cursor.getLong(_cursor.getColumnIndexOrThrow("id")),
				_cursor.getString(_cursor.getColumnIndexOrThrow("name")),
				__enumConverters.toStoreItemType(_cursor.getString(_cursor.getColumnIndexOrThrow("type"))),
				_cursor.getLong(_cursor.getColumnIndexOrThrow("partnerId")),
				_cursorIndexOfCategoryId == -1 ? -1L : _cursor.getLong(_cursorIndexOfCategoryId),
				_cursor.getString(_cursor.getColumnIndexOrThrow("homeScreenImageUrl")),
				_cursor.getString(_cursor.getColumnIndexOrThrow("bannerImageUrl")),
				_cursor.getFloat(_cursor.getColumnIndexOrThrow("rating")),
				_cursor.getInt(_cursor.getColumnIndexOrThrow("purchased")) != 0,
				_cursor.getString(_cursor.getColumnIndexOrThrow("currency")),
				_cursor.getInt(_cursor.getColumnIndexOrThrow("price")));
	}
}

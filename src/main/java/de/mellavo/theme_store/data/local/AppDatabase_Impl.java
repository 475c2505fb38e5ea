/*
 * Supplies Room with the open helper, invalidation tracker and DAOs for AppDatabase. The open
 * helper's delegate creates the seven tables on a new database file, drops them when asked, and on
 * open hands the database to the invalidation tracker. TABLES is the one list that dropping,
 * clearing and change tracking all walk, so a table added to createAllTables must be added to it
 * too. Each DAO getter creates its DAO on first call and returns the stored one afterwards.
 */
package de.mellavo.theme_store.data.local;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;

/**
 * The implementation Room's builder looks up for AppDatabase: it creates the tables the DAOs' SQL
 * names and hands out one instance of each DAO.
 */
public class AppDatabase_Impl extends AppDatabase {
	/**
	 * Table names as the CREATE statements spell them; their order is the order in which rows are
	 * cleared and tables dropped.
	 */
	private static final String[] TABLES = {"store_items", "store_items_to_type_mapping",
			"store_items_to_category_mapping", "categories", "PartnerStruct", "ThemeState", "ThemeDetails"};

	private volatile PartnerDao _partnerDao;
	private volatile ThemeDetailsDao _themeDetailsDao;
	private volatile ThemeStateDao _themeStateDao;
	private volatile StoreItemDao _storeItemDao;
	private volatile StoreItemToTypeMappingDao _storeItemToTypeMappingDao;
	private volatile StoreItemToCategoryMappingDao _storeItemToCategoryMappingDao;
	private volatile CategoryDao _categoryDao;

	@Override
	protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
		// Schema version 1; the identity string passed below is stored with the database by
		// RoomOpenHelper and compared with it when the file is opened again.
		final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
			@Override
			public void createAllTables(SupportSQLiteDatabase _db) {
				// IF NOT EXISTS lets these run on a file that already holds the tables; an
				// existing table keeps its old columns, so a changed column list here does not
				// reach such a file.
				_db.execSQL("CREATE TABLE IF NOT EXISTS `store_items` (`id` INTEGER NOT NULL, `name` TEXT, `type` TEXT NOT NULL, `partnerId` INTEGER NOT NULL, `homeScreenImageUrl` TEXT, `bannerImageUrl` TEXT, `rating` REAL NOT NULL, `purchased` INTEGER NOT NULL, `currency` TEXT, `price` INTEGER NOT NULL, PRIMARY KEY(`id`))");
				_db.execSQL("CREATE TABLE IF NOT EXISTS `store_items_to_type_mapping` (`storeItemId` INTEGER NOT NULL, `type` TEXT NOT NULL, PRIMARY KEY(`storeItemId`, `type`))");
				_db.execSQL("CREATE TABLE IF NOT EXISTS `store_items_to_category_mapping` (`storeItemId` INTEGER NOT NULL, `categoryId` INTEGER NOT NULL, PRIMARY KEY(`storeItemId`, `categoryId`))");
				_db.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`id`))");
				_db.execSQL("CREATE TABLE IF NOT EXISTS `PartnerStruct` (`id` INTEGER NOT NULL, `name` TEXT, `imageUrl` TEXT, `motto` TEXT, PRIMARY KEY(`id`))");
				_db.execSQL("CREATE TABLE IF NOT EXISTS `ThemeState` (`themeId` INTEGER NOT NULL, `downloadId` INTEGER NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`themeId`))");
				_db.execSQL("CREATE TABLE IF NOT EXISTS `ThemeDetails` (`id` INTEGER NOT NULL, `name` TEXT, `description` TEXT, `copyright` TEXT, `homeScreenWallpaperImageUrl` TEXT, `lockScreenImageUrl` TEXT, `homeScreenImageUrl` TEXT, `iconPackImageUrl` TEXT, `logoImageUrl` TEXT, `currency` TEXT, `googleIabSku` TEXT, `samsungThemePackage` TEXT, `samsungContentId` TEXT, `partnerId` INTEGER NOT NULL, `numberOfDownloads` INTEGER NOT NULL, `numberOfRatings` INTEGER NOT NULL, `userRating` INTEGER NOT NULL, `averageRating` REAL NOT NULL, `price` INTEGER NOT NULL, `purchased` INTEGER NOT NULL, `useSamsungThemeStore` INTEGER NOT NULL, `type` TEXT NOT NULL, PRIMARY KEY(`id`))");
			}

			@Override
			public void dropAllTables(SupportSQLiteDatabase _db) {
				for (String _table : TABLES) {
					_db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
				}
			}

			@Override
			protected void onCreate(SupportSQLiteDatabase _db) {
			}

			@Override
			public void onOpen(SupportSQLiteDatabase _db) {
				// internalInitInvalidationTracker needs the open database, so it follows the
				// assignment here and runs on every open.
				mDatabase = _db;
				internalInitInvalidationTracker(_db);
			}

			@Override
			protected void validateMigration(SupportSQLiteDatabase _db) {
			}
		}, "theme_store_schema_1");
		final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
				.name(configuration.name)
				.callback(_openCallback)
				.build();
		return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
	}

	@Override
	protected InvalidationTracker createInvalidationTracker() {
		// Tracks changes to every table in TABLES, so observers of any of them are told after
		// writes to it.
		return new InvalidationTracker(this, TABLES);
	}

	@Override
	public void clearAllTables() {
		// Deletes rows but keeps the tables; the whole clear is one transaction, so on failure no
		// table is left half emptied.
		final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
		try {
			super.beginTransaction();
			for (String _table : TABLES) {
				_db.execSQL("DELETE FROM `" + _table + "`");
			}
			super.setTransactionSuccessful();
		} finally {
			super.endTransaction();
		}
	}

	@Override
	public PartnerDao partnerStructDao() {
		// Built on first call and stored in a volatile field, so later calls from any thread get
		// the stored DAO.
		if (_partnerDao == null) _partnerDao = new PartnerDaoImpl(this);
		return _partnerDao;
	}

	@Override
	public ThemeDetailsDao themeDetailsDao() {
		if (_themeDetailsDao == null) _themeDetailsDao = new ThemeDetailsDaoImpl(this);
		return _themeDetailsDao;
	}

	@Override
	public ThemeStateDao themeStateDao() {
		if (_themeStateDao == null) _themeStateDao = new ThemeStateDaoImpl(this);
		return _themeStateDao;
	}

	@Override
	public StoreItemDao storeItemDao() {
		if (_storeItemDao == null) _storeItemDao = new StoreItemDaoImpl(this);
		return _storeItemDao;
	}

	@Override
	public StoreItemToTypeMappingDao storeItemToTypeMappingDao() {
		if (_storeItemToTypeMappingDao == null) _storeItemToTypeMappingDao = new StoreItemToTypeMappingDaoImpl(this);
		return _storeItemToTypeMappingDao;
	}

	@Override
	public StoreItemToCategoryMappingDao storeItemToCategoryMappingDao() {
		if (_storeItemToCategoryMappingDao == null) _storeItemToCategoryMappingDao = new StoreItemToCategoryMappingDaoImpl(this);
		return _storeItemToCategoryMappingDao;
	}

	@Override
	public CategoryDao categoryDao() {
		if (_categoryDao == null) _categoryDao = new CategoryDaoImpl(this);
		return _categoryDao;
	}
}

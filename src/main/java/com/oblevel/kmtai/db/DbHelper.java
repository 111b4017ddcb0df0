/*
 * Creates and upgrades the app's SQLite database and hands out one shared connection to it. A
 * single helper instance is kept per process, and an open counter lets many callers share one
 * writable database: it is opened on the first openDatabase call and closed when the matching
 * number of closeDatabase calls brings the count back to zero. On first creation it builds six
 * tables and then runs the SQL statements read from the RawSql.txt asset. On upgrade it runs the
 * statements from RawSql_U.txt.
 */
package com.oblevel.kmtai.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicInteger;

public class DbHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "csubkmtai.db";
	/**
	 * The framework calls onUpgrade when an existing database file has a version lower than this
	 * number, so raising it is what makes RawSql_U.txt run.
	 */
	private static final int DATABASE_VERSION = 2;

	public static final String TABLE_SOURCE = "T_SOURCE";
	public static final String TABLE_LINKS = "T_LINKS";
	public static final String TABLE_CATEGORY = "T_CATEGORY";
	public static final String TABLE_NEWS_CATEGORY = "T_NEWS_CATEGORY";
	public static final String TABLE_SUB_CATEGORY = "T_SUB_CATEGORY";
	public static final String TABLE_SOURCE_VERSION = "T_SOURCE_VERSION";

	public static final String CD_SOURCE = "CD_SOURCE";
	public static final String CD_ACTIVE = "CD_ACTIVE";
	public static final String NM_SOURCE = "NM_SOURCE";

	public static final String ID = "ID";
	public static final String ID_LINK = "ID_LINK";
	public static final String DTTM_LAST_UPDATE = "DTTM_LAST_UPDATE";
	public static final String CD_TYPE = "CD_TYPE";
	public static final String CD_CATEGORY = "CD_CATEGORY";
	public static final String CD_NEWS_CATEGORY = "CD_NEWS_CATEGORY";
	public static final String CD_SUB_CATEGORY = "CD_SUB_CATEGORY";
	public static final String CD_FEED = "CD_FEED";
	public static final String LINK = "LINK";

	public static final String SOURCE_VERSION_NUMBER = "SOURCE_VERSION_NUMBER";
	public static final String DT_LAST_UPDATE = "DT_LAST_UPDATE";

	public static final String NM_CATEGORY = "NM_CATEGORY";

	public static final String NM_NEWS_CATEGORY = "NM_NEWS_CATEGORY";
	
	public static final String NM_SUB_CATEGORY = "NM_SUB_CATEGORY";

	/**
	 * Connection shared by every caller of openDatabase; it is only valid while mOpenCounter is
	 * above zero.
	 */
	private SQLiteDatabase mDatabase;
	/**
	 * Counts outstanding openDatabase calls that have no matching closeDatabase yet.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();

	private Context context;
	/**
	 * Sole instance; the constructor is private, so it is only created through getCwSqlLiteHelper.
	 */
	private static DbHelper instance;

	private DbHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = ctx;
	}

	/**
	 * Only the context passed on the first call is kept; contexts passed on later calls are
	 * ignored.
	 */
	public static synchronized DbHelper getCwSqlLiteHelper(Context ctx) {
		if (instance == null) {
			instance = new DbHelper(ctx);
		}
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		// Only the transition from 0 to 1 opens the database. Later callers get the same mDatabase
		// object back.
		if (mOpenCounter.incrementAndGet() == 1) {
			// Opening new database
			mDatabase = instance.getWritableDatabase();
		}
		return mDatabase;
	}

	public synchronized void closeDatabase() {
		// Each openDatabase must be paired with exactly one closeDatabase. For example, with two
		// open calls, the first close leaves the count at 1 and the connection open, and the
		// second close brings it to 0 and closes it.
		if (mOpenCounter.decrementAndGet() == 0) {
			// Closing database
			mDatabase.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The tables are created before the asset script runs, so the script's statements can
		// insert into or alter them.
		db.execSQL(T_SOURCE_CREATE);
		db.execSQL(T_SUB_CATEGORY_CREATE);
		db.execSQL(T_NEWS_CATEGORY_CREATE);
		db.execSQL(T_CATEGORY_CREATE);
		db.execSQL(T_LINKS_CREATE);
		db.execSQL(T_SOURCE_VERSION_CREATE);

		String[] stringTokens = getInstallationSql("RawSql.txt");
		// the first token is not a statement and is skipped
		boolean first = true;
		for (String token : stringTokens) {
			if (!first) {
				try {
					// Each statement runs on its own, so one that fails is only logged and the
					// remaining statements still run.
					db.execSQL(token.trim());
				} catch (Exception e) {
					Log.d("KMTAI", e.getMessage());
				}
			}
			else {
				first = false;
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The old and new version numbers are not consulted; the whole RawSql_U.txt script runs on
		// any upgrade.
		String[] stringTokens = getInstallationSql("RawSql_U.txt");
		// the first token is not a statement and is skipped
		boolean first = true;
		for (String token : stringTokens) {
			if (!first) {
				try {
					db.execSQL(token.trim());
				} catch (Exception e) {
					Log.d("KMTAI", e.getMessage());
				}
			}
			else {
				first = false;
			}
		}
	}

	/**
	 * Reads an asset and returns its text split on semicolons. Lines are appended with no
	 * separator between them before splitting. If the asset cannot be read, the content stays
	 * empty and the split gives a single empty token, which the callers skip as the first token,
	 * so no SQL runs.
	 */
	private String[] getInstallationSql(String instFileName) {
		String fileContent = "";
		AssetManager am = context.getAssets();
		try (InputStream is = am.open(instFileName)) {
			InputStreamReader inputStreamReader = new InputStreamReader(is);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			StringBuffer stringBuffer = new StringBuffer();

			while (true) {
				String line = bufferedReader.readLine();
				if (line == null)
					break;
				stringBuffer.append(line);
			}
			fileContent = stringBuffer.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// String.split drops trailing empty strings, so a script ending in ";" does not produce a
		// final empty statement.
		return fileContent.split(";");
	}

	// Database creation sql statement
	private static final String T_SOURCE_CREATE = "create table " + TABLE_SOURCE + "(" + CD_SOURCE
			+ " integer primary key, " + CD_ACTIVE + " integer null, " + NM_SOURCE + " text not null " + ");";

	private static final String T_SUB_CATEGORY_CREATE = "create table " + TABLE_SUB_CATEGORY + "(" + CD_SUB_CATEGORY
			+ " integer primary key, " + NM_SUB_CATEGORY + " text not null " + ");";
	
	private static final String T_NEWS_CATEGORY_CREATE = "create table " + TABLE_NEWS_CATEGORY + "(" + CD_NEWS_CATEGORY
			+ " integer primary key, " + NM_NEWS_CATEGORY + " text not null " + ");";

	private static final String T_CATEGORY_CREATE = "create table " + TABLE_CATEGORY + "(" + CD_CATEGORY
			+ " integer primary key, " + NM_CATEGORY + " text not null " + ");";

	/**
	 * Holds one row per link. The CD_* columns hold codes that the DAO joins against the code
	 * columns of the lookup tables above.
	 */
	private static final String T_LINKS_CREATE = "create table " + TABLE_LINKS + "(" + ID
			+ " integer primary key autoincrement, " + ID_LINK + " integer not null," + DTTM_LAST_UPDATE
			+ " integer not null," + CD_TYPE + " integer null, " + CD_SOURCE + " integer null, " + CD_CATEGORY
			+ " integer null, " + CD_SUB_CATEGORY + " integer null, " + CD_NEWS_CATEGORY + " integer null, " + CD_FEED + " integer null, " + LINK
			+ " text not null " + ");";

	/**
	 * The DAO keeps a single row here with ID 1 that records the date of the last applied source
	 * update.
	 */
	private static final String T_SOURCE_VERSION_CREATE = "create table " + TABLE_SOURCE_VERSION + "(" + ID + " integer primary key, "
			+ DT_LAST_UPDATE + " integer not null);";

}

/*
 * Provides the app's queries and updates over the tables that DbHelper creates, using the
 * connection that DbHelper shares among callers. A caller must call open() before any other
 * method, because the database field is only set there, and must call close() once afterwards to
 * release its share of the connection. Most reads join T_LINKS to the source and category lookup
 * tables, filter on the link type code, and turn each result row into a DTO by column position.
 * The sync method applies semicolon-separated SQL payloads, each headed by a date, and records the
 * newest applied date in T_SOURCE_VERSION so that older payloads are skipped.
 */
package com.oblevel.kmtai.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.oblevel.kmtai.FeedCatDTO;
import com.oblevel.kmtai.FeedLinkDTO;
import com.oblevel.kmtai.FeedSourceDTO;

import java.util.ArrayList;
import java.util.List;

public class KmtaiDAO {
	// Database fields
	private SQLiteDatabase database;
	private DbHelper dbHelper;
	/**
	 * The column order matters because cursorToLinkColumnsDTO reads indexes 0 to 3 in exactly this
	 * order.
	 */
	private String[] allLiksColumns = { DbHelper.CD_TYPE, DbHelper.CD_SOURCE, DbHelper.CD_CATEGORY, DbHelper.LINK };

	/**
	 * Only looks up the shared helper; no database is opened until open() is called.
	 */
	public KmtaiDAO(Context context) {
		dbHelper = DbHelper.getCwSqlLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.openDatabase();
	}

	public void close() {
		dbHelper.closeDatabase();
	}

	/**
	 * Despite the parameter name, cat is matched against CD_SUB_CATEGORY, and the type is fixed at
	 * 1. Because these are inner joins, a link whose source or subcategory code has no row in its
	 * lookup table is left out. No CD_ACTIVE filter is applied. The select order matches the
	 * positions read by cursorToFeedLinkDTO.
	 */
	public List<FeedLinkDTO> retrieveNewsLinksByCat(int cat) {
		int type = 1;
		String sql = "SELECT L." + DbHelper.CD_TYPE + ", L." + DbHelper.CD_SOURCE + ", L." + DbHelper.CD_SUB_CATEGORY + ", L." + DbHelper.LINK +
				", SC." + DbHelper.NM_SUB_CATEGORY +
				", S." + DbHelper.NM_SOURCE + ", L." + DbHelper.CD_FEED + 
				"  FROM " + DbHelper.TABLE_LINKS + " L, "
				+ DbHelper.TABLE_SOURCE + " S, " + DbHelper.TABLE_SUB_CATEGORY + " SC " +
				" WHERE L." + DbHelper.CD_SUB_CATEGORY + " = SC." + DbHelper.CD_SUB_CATEGORY + " AND L." + DbHelper.CD_SOURCE + " = S." + DbHelper.CD_SOURCE + 
				" AND L." + DbHelper.CD_SUB_CATEGORY + " = ? " + " AND L." + DbHelper.CD_TYPE + " = ? ";

		List<FeedLinkDTO> listSourceDTO = new ArrayList<FeedLinkDTO>();
		// The bind values follow the order of the placeholders: subcategory first, then type.
		Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(cat), String.valueOf(type)});

		// On an empty result the cursor is already past the end after moveToFirst, so the loop
		// body never runs and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			FeedLinkDTO sourceDTO = cursorToFeedLinkDTO(cursor);
			listSourceDTO.add(sourceDTO);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return listSourceDTO;
	}
	
	/**
	 * Puts the news category code and name in positions 2 and 4, so cursorToFeedLinkDTO stores
	 * them through the subcategory setters of the DTO.
	 */
	public List<FeedLinkDTO> retrieveNewsLinksBySource(int cdSource) {
		int type = 1;
		
		String sql = "SELECT L." + DbHelper.CD_TYPE + ", L." + DbHelper.CD_SOURCE + ", L." + DbHelper.CD_NEWS_CATEGORY + ", L." + DbHelper.LINK +
				", SC." + DbHelper.NM_NEWS_CATEGORY +
				", S." + DbHelper.NM_SOURCE + ", L." + DbHelper.CD_FEED + 
				"  FROM " + DbHelper.TABLE_LINKS + " L, "
				+ DbHelper.TABLE_SOURCE + " S, " + DbHelper.TABLE_NEWS_CATEGORY + " SC " +
				" WHERE L." + DbHelper.CD_NEWS_CATEGORY + " = SC." + DbHelper.CD_NEWS_CATEGORY + " AND L." + DbHelper.CD_SOURCE + " = S." + DbHelper.CD_SOURCE + 
				" AND L." + DbHelper.CD_SOURCE + " = ? "  + " AND L." + DbHelper.CD_TYPE + " = ? ";

		List<FeedLinkDTO> listSourceDTO = new ArrayList<FeedLinkDTO>();
		Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(cdSource), String.valueOf(type)});

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			FeedLinkDTO sourceDTO = cursorToFeedLinkDTO(cursor);
			listSourceDTO.add(sourceDTO);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return listSourceDTO;
	}

	/**
	 * Maps a row by position, so it requires the seven-column order used by both news-link
	 * queries: type, source, category code, link, category name, source name, feed.
	 */
	private FeedLinkDTO cursorToFeedLinkDTO(Cursor cursor) {
		FeedLinkDTO sourceDTO = new FeedLinkDTO();
		sourceDTO.setCdType(cursor.getInt(0));
		sourceDTO.setCdSource(cursor.getInt(1));
		sourceDTO.setCdSubCategory(cursor.getInt(2));
		sourceDTO.setFeedUrl(cursor.getString(3));
		sourceDTO.setNameSubCategory(cursor.getString(4));
		sourceDTO.setNameSource(cursor.getString(5));
		sourceDTO.setCdFeed(cursor.getInt(6));
		return sourceDTO;
	}

	/**
	 * DISTINCT reduces the links to unique category and subcategory pairs, taking only links from
	 * sources with CD_ACTIVE = 1. The source table is joined only for that filter. Rows come
	 * sorted by category and then subcategory, for example (1,2), (1,5), (3,1).
	 */
	public List<FeedCatDTO> retrieveByType(int type) {
		String sql = "SELECT DISTINCT L." + DbHelper.CD_CATEGORY + ", C." + DbHelper.NM_CATEGORY + ", L."
				+ DbHelper.CD_SUB_CATEGORY + ", SC." + DbHelper.NM_SUB_CATEGORY + " " + " FROM " + DbHelper.TABLE_LINKS
				+ " L, " + DbHelper.TABLE_CATEGORY + " C, " + DbHelper.TABLE_SUB_CATEGORY + " SC, " + DbHelper.TABLE_SOURCE + " S " +
				" WHERE L." + DbHelper.CD_CATEGORY + " = C." + DbHelper.CD_CATEGORY +
				" AND L." + DbHelper.CD_SUB_CATEGORY + " = SC." + DbHelper.CD_SUB_CATEGORY + 
				" AND L." + DbHelper.CD_SOURCE + " = S." + DbHelper.CD_SOURCE + 
				" AND S." + DbHelper.CD_ACTIVE + " = 1" +
				" AND L." + DbHelper.CD_TYPE + " = ? " + "ORDER BY L." + DbHelper.CD_CATEGORY
				+ ", L." + DbHelper.CD_SUB_CATEGORY + " ";

		List<FeedCatDTO> listCatDTO = new ArrayList<FeedCatDTO>();
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(type) });

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			FeedCatDTO catDTO = cursorToFeedCatDTO(cursor);
			listCatDTO.add(catDTO);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return listCatDTO;
	}
	
	/**
	 * The bind order is type first, then source, matching the placeholder order rather than the
	 * meaning of the arguments.
	 */
	public List<FeedCatDTO> retrieveBySourceAndType(int type, int cdSource) {
		
		String sql = "SELECT DISTINCT L." + DbHelper.CD_NEWS_CATEGORY + ", NC." + DbHelper.NM_NEWS_CATEGORY + " " +
				" FROM " + DbHelper.TABLE_LINKS + " L, " + DbHelper.TABLE_NEWS_CATEGORY + " NC, " + DbHelper.TABLE_SOURCE + " S " +
				" WHERE L." + DbHelper.CD_NEWS_CATEGORY + " = NC." + DbHelper.CD_NEWS_CATEGORY + 
				" AND L." + DbHelper.CD_SOURCE + " = S." + DbHelper.CD_SOURCE + 
				" AND S." + DbHelper.CD_ACTIVE + " = 1" +
				" AND L." + DbHelper.CD_TYPE + " = ? " +
				" AND L." + DbHelper.CD_SOURCE + " = ? " +
				"ORDER BY L." + DbHelper.CD_NEWS_CATEGORY + " ";

		List<FeedCatDTO> listCatDTO = new ArrayList<FeedCatDTO>();
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(type), String.valueOf(cdSource) });

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// The news-category mapper fills only the subcategory fields of FeedCatDTO; the
			// category fields are left unset.
			FeedCatDTO catDTO = cursorToFeedCatDTOForNewsCat(cursor);
			listCatDTO.add(catDTO);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return listCatDTO;
	}
	
	/**
	 * Returns each active source that has at least one link of the given type, one row per source
	 * because of DISTINCT.
	 */
	public List<FeedSourceDTO> retrieveSourcesByType(int type) {
		
		String sql = "SELECT DISTINCT L." + DbHelper.CD_SOURCE + ", S." + DbHelper.NM_SOURCE +  ", S." + DbHelper.CD_ACTIVE +
				" FROM " + DbHelper.TABLE_LINKS + " L, " + DbHelper.TABLE_SOURCE + " S " +
				" WHERE L." + DbHelper.CD_SOURCE + " = S." + DbHelper.CD_SOURCE + 
				" AND S." + DbHelper.CD_ACTIVE + " = 1" +
				" AND L." + DbHelper.CD_TYPE + " = ? " +
				" ORDER BY L."+ DbHelper.CD_SOURCE + ", S." + DbHelper.NM_SOURCE + " ";
		

		List<FeedSourceDTO> listFeedSourceDTO = new ArrayList<FeedSourceDTO>();
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(type) });

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			FeedSourceDTO sourceDTO = cursorToFeedSourceDTO(cursor);
			listFeedSourceDTO.add(sourceDTO);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return listFeedSourceDTO;
	}

	/**
	 * Same as retrieveSourcesByType but without the CD_ACTIVE = 1 filter, so inactive sources are
	 * included and their flag is carried into the DTO.
	 */
	public List<FeedSourceDTO> retrieveAllSourcesByType(int type) {
		
		String sql = "SELECT DISTINCT L." + DbHelper.CD_SOURCE + ", S." + DbHelper.NM_SOURCE +  ", S." + DbHelper.CD_ACTIVE +
				" FROM " + DbHelper.TABLE_LINKS + " L, " + DbHelper.TABLE_SOURCE + " S " +
				" WHERE L." + DbHelper.CD_SOURCE + " = S." + DbHelper.CD_SOURCE + 
				" AND L." + DbHelper.CD_TYPE + " = ? " +
				" ORDER BY L."+ DbHelper.CD_SOURCE + ", S." + DbHelper.NM_SOURCE + " ";
		

		List<FeedSourceDTO> listFeedSourceDTO = new ArrayList<FeedSourceDTO>();
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(type) });

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			FeedSourceDTO sourceDTO = cursorToFeedSourceDTO(cursor);
			listFeedSourceDTO.add(sourceDTO);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return listFeedSourceDTO;
	}
	

	/**
	 * Without DISTINCT, each matching link produces its own row, ordered by category code.
	 */
	public List<FeedLinkDTO> retrieveFbSources(int type) {
		String sql = "SELECT L." + DbHelper.CD_TYPE + ", L." + DbHelper.CD_SOURCE + ", L." + DbHelper.CD_CATEGORY + ", C." + DbHelper.NM_CATEGORY +
					", L." + DbHelper.LINK + ", S." + DbHelper.NM_SOURCE + " " + " FROM " + DbHelper.TABLE_LINKS + " L, " + 
					DbHelper.TABLE_SOURCE + " S, " + DbHelper.TABLE_CATEGORY + " C" +
					" WHERE L." + DbHelper.CD_CATEGORY + " = C." + DbHelper.CD_CATEGORY + " AND L." + DbHelper.CD_SOURCE + " = S." + DbHelper.CD_SOURCE +
					" AND S." + DbHelper.CD_ACTIVE + " = 1 " +
					" AND L." + DbHelper.CD_TYPE + " = ? " + 
					" ORDER BY L." + DbHelper.CD_CATEGORY + " ";

		List<FeedLinkDTO> listSourceDTO = new ArrayList<FeedLinkDTO>();
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(type) });

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			FeedLinkDTO sourceDTO = cursorToFeedSourceDTOForFb(cursor);
			listSourceDTO.add(sourceDTO);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return listSourceDTO;
	}

	/**
	 * Same query as retrieveFbSources but with DISTINCT, so rows that are identical in all six
	 * selected columns collapse into one.
	 */
	public List<FeedLinkDTO> retrieveBlogSources(int type) {
		String sql = "SELECT DISTINCT L." + DbHelper.CD_TYPE + ", L." + DbHelper.CD_SOURCE + ", L." + DbHelper.CD_CATEGORY + ", C." + DbHelper.NM_CATEGORY +
					", L." + DbHelper.LINK + ", S." + DbHelper.NM_SOURCE + " " + " FROM " + DbHelper.TABLE_LINKS + " L, " + 
					DbHelper.TABLE_SOURCE + " S, " + DbHelper.TABLE_CATEGORY + " C" +
					" WHERE L." + DbHelper.CD_CATEGORY + " = C." + DbHelper.CD_CATEGORY + " AND L." + DbHelper.CD_SOURCE + " = S." + DbHelper.CD_SOURCE +
					" AND S." + DbHelper.CD_ACTIVE + " = 1 " +
					" AND L." + DbHelper.CD_TYPE + " = ? " + 
					" ORDER BY L." + DbHelper.CD_CATEGORY + " ";

		List<FeedLinkDTO> listSourceDTO = new ArrayList<FeedLinkDTO>();
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(type) });

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			FeedLinkDTO sourceDTO = cursorToFeedSourceDTOForFb(cursor);
			listSourceDTO.add(sourceDTO);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return listSourceDTO;
	}

	/**
	 * Reads the six-column layout shared by retrieveFbSources and retrieveBlogSources; the feed
	 * and subcategory fields of the DTO are not set.
	 */
	private FeedLinkDTO cursorToFeedSourceDTOForFb(Cursor cursor) {
		FeedLinkDTO sourceDTO = new FeedLinkDTO();
		sourceDTO.setCdType(cursor.getInt(0));
		sourceDTO.setCdSource(cursor.getInt(1));
		sourceDTO.setCdCategory(cursor.getInt(2));
		sourceDTO.setNameCategory(cursor.getString(3));
		sourceDTO.setFeedUrl(cursor.getString(4));
		sourceDTO.setNameSource(cursor.getString(5));
		return sourceDTO;
	}

	// reads a row of allLiksColumns
	private FeedLinkDTO cursorToLinkColumnsDTO(Cursor cursor) {
		FeedLinkDTO sourceDTO = new FeedLinkDTO();
		sourceDTO.setCdType(cursor.getInt(0));
		sourceDTO.setCdSource(cursor.getInt(1));
		sourceDTO.setCdCategory(cursor.getInt(2));
		sourceDTO.setFeedUrl(cursor.getString(3));
		return sourceDTO;
	}

	/**
	 * Expects category code, category name, subcategory code and subcategory name at positions 0
	 * to 3, as selected by retrieveByType.
	 */
	private FeedCatDTO cursorToFeedCatDTO(Cursor cursor) {
		FeedCatDTO catDTO = new FeedCatDTO();
		catDTO.setCatIndex(cursor.getInt(0));
		catDTO.setCatName(cursor.getString(1));
		catDTO.setSubCatIndex(cursor.getInt(2));
		catDTO.setSubCatName(cursor.getString(3));

		return catDTO;
	}
	
	private FeedCatDTO cursorToFeedCatDTOForNewsCat(Cursor cursor) {
		FeedCatDTO catDTO = new FeedCatDTO();
		catDTO.setSubCatIndex(cursor.getInt(0));
		catDTO.setSubCatName(cursor.getString(1));
		return catDTO;
	}
	
	private FeedSourceDTO cursorToFeedSourceDTO(Cursor cursor) {
		FeedSourceDTO sourceDTO = new FeedSourceDTO();
		sourceDTO.setSourceIndex(cursor.getInt(0));
		sourceDTO.setSourceName(cursor.getString(1));
		// Any nonzero code counts as active, for example 1 gives true and 0 gives false.
		sourceDTO.setActive(cursor.getInt(2) == 0 ? false : true);
		return sourceDTO;
	}

	/**
	 * Unlike retrieveNewsLinksByCat, this one filters on CD_CATEGORY, uses no joins, and sorts by
	 * source code. It returns only the four allLiksColumns fields.
	 */
	public List<FeedLinkDTO> retrieveNewsLinksByCategory(int cat) {
		int type = 1;
		List<FeedLinkDTO> listSourceDTO = new ArrayList<FeedLinkDTO>();
		Cursor cursor = database.query(DbHelper.TABLE_LINKS, allLiksColumns, DbHelper.CD_TYPE + " = ? AND "
				+ DbHelper.CD_CATEGORY + " = ? ", new String[] { String.valueOf(type), String.valueOf(cat) }, null,
				null, DbHelper.CD_SOURCE);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			FeedLinkDTO sourceDTO = cursorToLinkColumnsDTO(cursor);
			listSourceDTO.add(sourceDTO);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return listSourceDTO;
	}

	/**
	 * Returns every link with type 2 in the four allLiksColumns fields, sorted by source code.
	 */
	public List<FeedLinkDTO> retrieveFbLinks() {
		int type = 2;
		List<FeedLinkDTO> listSourceDTO = new ArrayList<FeedLinkDTO>();
		Cursor cursor = database.query(DbHelper.TABLE_LINKS, allLiksColumns, DbHelper.CD_TYPE + " = ? ",
				new String[] { String.valueOf(type) }, null, null, DbHelper.CD_SOURCE);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			FeedLinkDTO sourceDTO = cursorToLinkColumnsDTO(cursor);
			listSourceDTO.add(sourceDTO);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return listSourceDTO;
	}
	
	/**
	 * Writes only CD_ACTIVE. Returns false when no row has the DTO's source code, because update
	 * then reports zero rows changed.
	 */
	public boolean updateFeedSource(FeedSourceDTO feedSourceDTO) {
		ContentValues values = new ContentValues();
		  values.put(DbHelper.CD_ACTIVE, feedSourceDTO.isActive() ? 1 : 0);
		  return database.update(DbHelper.TABLE_SOURCE, values, DbHelper.CD_SOURCE + " = ?", new String[] {String.valueOf(feedSourceDTO.getSourceIndex())}) > 0;
		
	}
	
	/**
	 * The aggregate column is looked up by its expression text, which SQLite uses as the result
	 * column name. The result stays 0 if the cursor has no rows.
	 */
	public int getSourceLastUpdate() {
		int dtLastUpdate = 0;
	    Cursor c = database.rawQuery("SELECT MAX(" + DbHelper.DT_LAST_UPDATE + ") FROM " + DbHelper.TABLE_SOURCE_VERSION + ";", null);

	    if (c.getCount() > 0) {
	        c.moveToFirst();
	        dtLastUpdate = c.getInt(c.getColumnIndex("MAX(" + DbHelper.DT_LAST_UPDATE + ")"));
	    }
	    c.close();
	    return dtLastUpdate;
	}
	
	/**
	 * Keeps a single row with ID 1. While the stored date is 0, a row is inserted; otherwise that
	 * row is updated. For example, starting from an empty table, the first call inserts (1,
	 * lastUpdate) and every later call updates that row.
	 */
	public void updateSourceLastUpdate(int lastUpdate) {
		String sql = "";
		if (getSourceLastUpdate() > 0) {
			sql = "UPDATE " + DbHelper.TABLE_SOURCE_VERSION + " SET " + DbHelper.DT_LAST_UPDATE + " = " + lastUpdate + " WHERE " + DbHelper.ID + " = 1;";
		}
		else {
			sql = "INSERT INTO " + DbHelper.TABLE_SOURCE_VERSION +  " VALUES( " + 1 + ", " + lastUpdate + ");"; 
		}
		database.execSQL(sql);
	}
	
	
	/**
	 * The stored date is read once, so the add payload is compared against the date from before
	 * this call, not against a date just written for the remove payload.
	 */
	public void updateSourcesOnSynch(String contentToAdd, String contentToRemove) {
		int lastUpdate = getSourceLastUpdate();
		if (contentToRemove != null) {
			// Token 0 is the payload date; tokens 1 and on are statements, each run as its own
			// execSQL.
			String[] stringTokens = contentToRemove.split(";");

			// the first token holds the file date
			int fileDate = -99;
			try {
				// A non-numeric or empty first token leaves the -99 marker, which causes the whole
				// payload to be skipped.
				fileDate = Integer.parseInt(stringTokens[0]);
			} catch (Exception e) {
				fileDate = -99;
			}

			// A payload is applied only when it is strictly newer. For example, with a stored date
			// of 100, a payload dated 100 is ignored and one dated 101 is applied.
			if (fileDate != -99 && fileDate > lastUpdate) {
				for (int x = 1; x < stringTokens.length; x++) {
					try {
						// A failing statement is logged and skipped; the payload date is still
						// recorded once the loop finishes.
						database.execSQL(stringTokens[x].trim());
					} catch (Exception e) {
						Log.d("KMTAI", e.getMessage());
					}
				}
				updateSourceLastUpdate(fileDate);
			}
		}
		// The add payload is handled after the remove payload, so its statements run on the table
		// contents the removals left behind.
		if (contentToAdd != null) {
			

			String[] stringTokens = contentToAdd.split(";");
			
			// the first token holds the file date
			int fileDate = -99;
			try {
				// Same date check as for the remove payload: a missing or unparsable date skips
				// the whole add payload.
				fileDate = Integer.parseInt(stringTokens[0]);
			} catch (Exception e) {
				fileDate = -99;
			}

			if (fileDate != -99 && fileDate > lastUpdate) {
				for (int x = 1; x < stringTokens.length; x++) {
					try {
						database.execSQL(stringTokens[x].trim());
					} catch (Exception e) {
						Log.d("KMTAI", e.getMessage());
					}
				}
				// When both payloads are applied, this write comes last, so the add payload's date
				// is the one that remains stored.
				updateSourceLastUpdate(fileDate);
			}

			
		}
	}
}

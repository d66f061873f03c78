/*
 * Opens the local SQLite file that holds the single stations table, creating it from
 * DATABASE_CREATE the first time. The public column names are shared with other code for queries.
 * Any upgrade to a newer version drops the table and creates it again empty.
 */
package ru.aldenix.radio05.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBUtil extends SQLiteOpenHelper {

	/**
	 * The column names double as keys for the code that reads and writes rows, so a rename here
	 * must match the schema string below.
	 */
	private static final String COLUMN_ID = "_id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_POSITION = "position";
	public static final String COLUMN_PUBLISHED = "published";
	public static final String COLUMN_RETURN_SONG_INFO = "return_song_info";
	private static final String COLUMN_LINK = "link";
	public static final String COLUMN_LOW_LINK = "low_link";
	public static final String COLUMN_MEDIUM_LINK = "medium_link";
	public static final String COLUMN_HIGH_LINK = "high_link";
	public static final String COLUMN_OFFLINE_AT = "offline_at";
	private static final String COLUMN_NAME = "name";

	private static final String TABLE_STATIONS = "stations";
	private static final String COLUMN_IS_FAVORITE = "is_favorite";
	private static final String DATABASE_NAME = "stations.db";
	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs, which deletes
	 * every stored station and favourite.
	 */
	private static final int DATABASE_VERSION = 6;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_STATIONS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_NAME
			+ " text not null, "+ COLUMN_LINK
			+ " text not null, "
			+ COLUMN_LOW_LINK + " text not null, " + COLUMN_MEDIUM_LINK
			+ " text not null, " + COLUMN_HIGH_LINK + " text not null, " + COLUMN_TYPE
			+ " text not null, " + COLUMN_POSITION + " integer, "+COLUMN_PUBLISHED+" integer, "
			+ COLUMN_RETURN_SONG_INFO + " integer DEFAULT 1, "
			+ COLUMN_IS_FAVORITE + " integer DEFAULT 0, "
			+COLUMN_OFFLINE_AT+" text );";


    /**
     * The null passes no cursor factory, so the default cursors are used.
     */
    public DBUtil(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase database) {
		// New rows get return_song_info = 1 and is_favorite = 0 when not given. All name and link
		// columns, including the three quality links, must be non-null.
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No data is migrated: for example, going from version 5 to 6 discards all rows and
		// recreates the table from the current schema.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATIONS);
		onCreate(db);
	}
}

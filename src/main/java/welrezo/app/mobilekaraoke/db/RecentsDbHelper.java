/*
 * Creates and versions the recents.db file holding the recents table used by RecentsDao.
 * SQLiteOpenHelper calls onCreate on first open and onUpgrade when DATABASE_VERSION rises.
 */
package welrezo.app.mobilekaraoke.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecentsDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "recents.db";
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table recents (_id integer primary key autoincrement, "
			+ "videoid text not null, title text, description text, thumbnailurl text, favourite integer default 0);";

	public RecentsDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The upgrade drops the table and recreates it empty, discarding the whole history.
		db.execSQL("DROP TABLE IF EXISTS recents");
		onCreate(db);

	}

}

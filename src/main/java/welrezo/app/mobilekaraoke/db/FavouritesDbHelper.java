/*
 * Creates and versions the favourites.db file that holds the favouritestable table used by
 * FavouritesDao. SQLiteOpenHelper runs onCreate when the file is first opened and onUpgrade when
 * DATABASE_VERSION is raised.
 */
package welrezo.app.mobilekaraoke.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavouritesDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "favourites.db";
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table favouritestable (_id integer primary key autoincrement, "
			+ "videoid text not null, title text, description text, thumbnailurl text, favourite integer default 0);";

	public FavouritesDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops the table and rebuilds it empty, so every stored favourite is lost.
		db.execSQL("DROP TABLE IF EXISTS favouritestable");
		onCreate(db);

	}

}

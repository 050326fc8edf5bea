/*
 * Stores and looks up favourite videos in the favouritestable SQLite table, turning rows into
 * VideoItem objects and back. open() must run before any other method, since each one uses the
 * database field that open() sets; close() releases it. Rows are keyed by the item's thumbnail
 * value, which is written to the videoid column. Listing and counting consider only rows whose
 * favourite column is 1, while lookup and removal by video id match any row.
 */
package welrezo.app.mobilekaraoke.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import welrezo.app.mobilekaraoke.youtubehelper.VideoItem;

public class FavouritesDao {

	private SQLiteDatabase database;
	private FavouritesDbHelper helper;
	/**
	 * The order matters: readItem reads by index and insertItem writes columns 1 to 5 by index, so
	 * reordering this array changes which value lands in which field.
	 */
	private String[] columns = { "_id", "videoid", "title", "description", "thumbnailurl", "favourite" };

	public FavouritesDao(Context context) {
		helper = new FavouritesDbHelper(context);
	}

	public void open() {
		database = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/**
	 * Expects a cursor already on a row with the six columns in the columns order; _id goes into
	 * duration, videoid into thumbnail, description into author and thumbnailurl into url, and
	 * favourite is parsed from text, so a null there throws NumberFormatException.
	 */
	private VideoItem readItem(Cursor cursor) {
		VideoItem item = new VideoItem();
		item.setDuration(cursor.getLong(0));
		item.setThumbnail(cursor.getString(1));
		item.setTitle(cursor.getString(2));
		item.setAuthor(cursor.getString(3));
		item.setUrl(cursor.getString(4));
		item.setStatus(Integer.parseInt(cursor.getString(5)));
		return item;
	}

	public boolean containsItem(VideoItem item) {
		String query = "Select * from favouritestable where videoid = ?";
		// String.valueOf turns a null thumbnail into the text "null", so the query still runs and
		// simply matches no row.
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(item.getThumbnail()) });
		if (cursor.getCount() <= 0) {
			cursor.close();
			return false;
		}
		cursor.close();
		return true;
	}

	public VideoItem findItem(VideoItem item) {
		String query = "Select * from favouritestable where videoid = ?";
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(item.getThumbnail()) });
		if (cursor.getCount() <= 0) {
			cursor.close();
			return null;
		}
		// Select * returns columns in table order, which matches the columns array, so readItem
		// can read this cursor; with duplicate video ids only the first row is returned.
		cursor.moveToFirst();
		VideoItem videoItem = readItem(cursor);
		cursor.close();
		return videoItem;
	}

	public List<VideoItem> getFavourites() {
		List<VideoItem> videoItems = new ArrayList<VideoItem>();
		// _id autoincrements, so descending order lists the newest favourites first.
		Cursor cursor = database.query("favouritestable", columns,
				"favourite = 1", null, null, null, "_id DESC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			VideoItem item = readItem(cursor);
			videoItems.add(item);
			cursor.moveToNext();
		}
		cursor.close();
		return videoItems;
	}

	public int countFavourites() {
		Cursor cursor = database.query("favouritestable", columns,
				"favourite = 1", null, null, null, "_id DESC");
		int numRows = cursor.getCount();
		cursor.close();
		return numRows;
	}

	public boolean removeItem(VideoItem item) {
		// True when at least one row was deleted; every row with that video id goes, whatever its
		// favourite flag.
		if (database.delete("favouritestable", "videoid = ?",
				new String[] { String.valueOf(item.getThumbnail()) }) > 0) {
			return true;
		}
		return false;
	}

	public VideoItem insertItem(VideoItem item) {
		ContentValues values = new ContentValues();
		values.put(columns[1], item.getThumbnail());
		values.put(columns[2], item.getTitle());
		values.put(columns[3], item.getAuthor());
		values.put(columns[4], item.getUrl());
		values.put(columns[5], item.getStatus());

		long insertId = database.insert("favouritestable", null, values);
		// Reading the row back returns the values as stored, with the generated _id in the
		// duration field.
		Cursor cursor = database.query("favouritestable", columns, "_id = " + insertId,
				null, null, null, null);
		cursor.moveToFirst();
		VideoItem newItem = readItem(cursor);
		cursor.close();
		return newItem;
	}

	/**
	 * Changes the list in place: an item is replaced by its stored copy only when a row exists and
	 * that row's status is 1. Example: with three items where only the second is stored as a
	 * favourite, just index 1 is swapped.
	 */
	public List<VideoItem> refreshItems(List<VideoItem> items) {
		for (int i = 0; i < items.size(); i++) {
			VideoItem item = findItem(items.get(i));
			if (item != null) {
				if (item.getStatus() == 1)
					items.set(i, item);
			}
		}
		return items;
	}

}

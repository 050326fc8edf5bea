/*
 * Keeps a history of played videos in the recents table, mapping rows to VideoItem objects the
 * same way FavouritesDao does. open() must run before any other method so that database is set,
 * and close() releases it. Inserting adds a row and then trims the table to at most 30 rows,
 * dropping the lowest _id values first; listings return newest first.
 */
package welrezo.app.mobilekaraoke.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import welrezo.app.mobilekaraoke.youtubehelper.VideoItem;

public class RecentsDao {

	private SQLiteDatabase database;
	private RecentsDbHelper helper;
	private String[] columns = { "_id", "videoid", "title", "description", "thumbnailurl", "favourite" };

	public RecentsDao(Context context) {
		helper = new RecentsDbHelper(context);
	}

	public void open() {
		database = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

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
		String query = "Select * from recents where videoid = ?";
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(item.getThumbnail()) });
		if (cursor.getCount() <= 0) {
			cursor.close();
			return false;
		}
		cursor.close();
		return true;
	}

	public VideoItem insertItem(VideoItem item) {
		ContentValues values = new ContentValues();
		values.put(columns[1], item.getThumbnail());
		values.put(columns[2], item.getTitle());
		values.put(columns[3], item.getAuthor());
		values.put(columns[4], item.getUrl());
		// No favourite value is written, so the column takes its default 0 and readItem parses it
		// back as status 0.
		long insertId = database.insert("recents", null, values);
		Cursor cursor = database.query("recents", columns, "_id = " + insertId,
				null, null, null, null);
		cursor.moveToFirst();
		VideoItem newItem = readItem(cursor);
		cursor.close();

		// Keep at most 30 entries, dropping the oldest ones
		cursor = database.query("recents", columns, null,
				null, null, null, "_id DESC");
		// Each pass deletes every row sharing the oldest row's video id, then re-queries because
		// the old cursor's count no longer matches the table. Example: with 31 rows where the
		// oldest video id appears twice, one pass removes both and leaves 29.
		while (cursor.getCount() > 30) {
			cursor.moveToLast();
			String thumbnail = cursor.getString(1);
			database.delete("recents", "videoid = ?", new String[] { thumbnail });
			cursor.close();
			cursor = database.query("recents", columns, null,
					null, null, null, "_id DESC");
		}
		cursor.close();
		return newItem;
	}

	public List<VideoItem> getRecents(int limit) {
		List<VideoItem> videoItems = new ArrayList<VideoItem>();
		Cursor cursor = database.query("recents", columns, null,
				null, null, null, "_id DESC LIMIT " + limit);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			VideoItem item = readItem(cursor);
			videoItems.add(item);
			cursor.moveToNext();
		}
		cursor.close();
		return videoItems;
	}

	public boolean removeItem(VideoItem item) {
		// Removes every row for the video id, so a video added several times disappears entirely.
		if (database.delete("recents", "videoid = ?",
				new String[] { String.valueOf(item.getThumbnail()) }) > 0) {
			return true;
		}
		return false;
	}

	public List<VideoItem> getFavourites() {
		List<VideoItem> videoItems = new ArrayList<VideoItem>();
		// Returns rows with favourite 1, newest first; insertItem leaves that flag at its default
		// 0.
		Cursor cursor = database.query("recents", columns,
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

}

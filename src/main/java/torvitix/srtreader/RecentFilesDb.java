package torvitix.srtreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import torvitix.common.CommonUtils;

/**
 * The stored subtitle files (their bytes live in the files dir under the stored name) and the
 * saved settings.
 */
public class RecentFilesDb extends SQLiteOpenHelper {
	private static RecentFilesDb instance;
	private final Context appContext;

	private RecentFilesDb(Context context) {
		super(context, "srtreader.db", null, 1);
		appContext = context;
	}

	public static synchronized RecentFilesDb getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.appContext != app) {
			if (instance != null) instance.close();
			instance = new RecentFilesDb(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE files (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type INTEGER,"
				+ " display TEXT, md5 TEXT, info TEXT)");
		db.execSQL("CREATE TABLE vals (name TEXT PRIMARY KEY, value TEXT, kind INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Newest first: text = stored name, index = file type, startTime = display name,
	 * endTime = MD5, remarks = info.
	 */
	public void loadAll(List<SubtitleLine> out) {
		try (Cursor c = getReadableDatabase().rawQuery(
				"SELECT name, type, display, md5, info FROM files ORDER BY id DESC", null)) {
			while (c.moveToNext()) {
				out.add(new SubtitleLine(c.getString(0), c.getInt(1), c.getString(2),
						c.getString(3), c.getString(4), ""));
			}
		}
	}

	/**
	 * Writes the bytes to the files dir under line.text and records the file; true when both
	 * worked.
	 */
	public boolean addFile(SubtitleLine line, byte[] bytes) {
		if (!CommonUtils.writeFile(bytes, AppGlobals.filesFile(line.text).getPath())) return false;
		ContentValues v = new ContentValues();
		v.put("name", line.text);
		v.put("type", line.index);
		v.put("display", line.startTime);
		v.put("md5", line.endTime);
		v.put("info", line.remarks);
		return getWritableDatabase().insert("files", null, v) != -1;
	}

	public void saveValue(String name, String value, int kind) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("value", value);
		v.put("kind", kind);
		getWritableDatabase().insertWithOnConflict("vals", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The saved value, or null when there is none. */
	public String loadValue(String name) {
		try (Cursor c = getReadableDatabase().rawQuery(
				"SELECT value FROM vals WHERE name = ?", new String[]{name})) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}

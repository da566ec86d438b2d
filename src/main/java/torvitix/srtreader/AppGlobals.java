package torvitix.srtreader;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * App-wide state: context and displayMetrics follow the activity in front, mainActivity stays the
 * MainAct.
 */
public class AppGlobals {
	public static MainAct mainActivity;
	public static Context context;
	public static String appName = "";
	public static RecentFilesDb database;
	public static DisplayMetrics displayMetrics;
	/** One character: SpacedText drops the first one when joining words. */
	public static String lineSeparator = "\n";
	public static File filesDir, cacheDir;

	public static void setActivity(Activity activity) {
		if (activity instanceof MainAct) mainActivity = (MainAct) activity;
		context = activity;
		displayMetrics = activity.getResources().getDisplayMetrics();
		appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
		filesDir = activity.getFilesDir();
		cacheDir = activity.getCacheDir();
	}

	public static File cacheFile(String name) {
		return new File(cacheDir, name);
	}

	public static File filesFile(String name) {
		return new File(filesDir, name);
	}
}

/*
 * Helpers shared by the screens: countdown text, a tram line's colour and icon, network checks and
 * dialogs, an app restart, and reading or deleting two plain-text files in the app's files
 * directory. loadDepartures turns the config file's lines into ranked Bookmarks. readLines is the
 * shared reader; it drops blank lines and swallows I/O errors. The news dialog's button records
 * the seen version through SettingsActivity and then resumes BookmarksActivity's dialog sequence.
 */
package app.schedule.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.widget.ImageView;

import com.quanora.faststras.Activity.BookmarksActivity;
import com.quanora.faststras.Activity.SettingsActivity;
import com.quanora.faststras.R;

import app.schedule.Bookmark;
import app.schedule.TimeOfDay;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class TransitUtils {

	/** The bookmarks of an earlier version: one a line, "title;code;type;number of departures". */
	private static final String CONFIG_FILE = "faststras_config.txt";
	/** The version started last by an earlier version. */
	private static final String LATEST_VERSION_FILE = "latest_version.txt";

	/**
	 * The colour for every route number that is not in tramColors.
	 */
	private static final String BUS_COLOR = "#E5007D";
	/** One colour per tram line. */
	private static final HashMap<String, String> tramColors = new HashMap<String, String>();
	static {
		// Keys must match the route number exactly, case included.
		tramColors.put("A", "#E3001B");
		tramColors.put("B", "#0099CC");
		tramColors.put("C", "#F29400");
		tramColors.put("D", "#007B3B");
		tramColors.put("E", "#6E5AA6");
		tramColors.put("F", "#6AB023");
	}

	/**
	 * The time left until the given time, "(M'SS\")" with brackets, "M'SS\"" without; a time
	 * already past gives "(0'00\")".
	 */
	public static String formatCountdown(TimeOfDay time, Calendar now, boolean brackets) {
		if (now == null)
			now = Calendar.getInstance();
		// Integer division drops the milliseconds, and Math.max turns a past time into zero.
		// Example: 125500 ms ahead gives 125 s, shown as 2'05"; minutes have no upper limit, so
		// 3700 s gives 61'40".
		long seconds = Math.max(0, (time.getCalendar().getTimeInMillis() - now.getTimeInMillis()) / 1000);
		String countdown = (seconds / 60) + "'" + String.format("%02d", seconds % 60) + "\"";
		return brackets ? "(" + countdown + ")" : countdown;
	}

	/**
	 * Linear scan; an empty array gives false.
	 */
	public static boolean containsInt(int[] values, int value) {
		for (int v : values) {
			if (v == value)
				return true;
		}
		return false;
	}

	public static boolean hasSavedConfig(Context context) {
		return new File(context.getFilesDir(), CONFIG_FILE).exists();
	}

	/**
	 * The bookmarks of the earlier version's file, ranked in the order of its lines. Lines that
	 * are not bookmarks are skipped.
	 */
	public static List<Bookmark> loadDepartures(Context context) {
		// Each line must split on ';' into at least four fields, with the third and fourth numeric
		// after trimming; any further fields are ignored.
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		for (String line : readLines(new File(context.getFilesDir(), CONFIG_FILE))) {
			String[] fields = line.split(";");
			try {
				Bookmark bookmark = new Bookmark(fields[0], fields[1], Integer.parseInt(fields[2].trim()),
						Integer.parseInt(fields[3].trim()));
				// The rank is the number of bookmarks kept so far, so skipped lines leave no gaps
				// and ranks run 0, 1, 2.
				bookmark.setRank(bookmarks.size());
				bookmarks.add(bookmark);
			} catch (RuntimeException e) {
				// not a bookmark line
			}
		}
		return bookmarks;
	}

	public static void deleteConfigFile(Context context) {
		new File(context.getFilesDir(), CONFIG_FILE).delete();
	}

	public static boolean hasLatestVersionFile(Context context) {
		return new File(context.getFilesDir(), LATEST_VERSION_FILE).exists();
	}

	public static String readLatestVersion(Context context) {
		List<String> lines = readLines(new File(context.getFilesDir(), LATEST_VERSION_FILE));
		// Only the first non-blank line counts, trimmed; a missing or unreadable file gives empty
		// text.
		return lines.isEmpty() ? "" : lines.get(0).trim();
	}

	public static void deleteLatestVersionFile(Context context) {
		new File(context.getFilesDir(), LATEST_VERSION_FILE).delete();
	}

	/**
	 * An I/O error, including a missing file, is printed, and the lines read up to that point are
	 * returned.
	 */
	private static List<String> readLines(File file) {
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.trim().length() > 0)
						lines.add(line);
				}
			} finally {
				// Closed in finally, so a readLine that fails still releases the file.
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lines;
	}

	/**
	 * The news dialog. Closing it records the running version as seen, then lets the tutorials
	 * that it held back show.
	 */
	public static void showInfoDialog(Context context, String title, String currentVersion, String currentContent,
			String previousVersion, String previousContent) {
		String message = currentVersion + "\n" + currentContent;
		// The previous version's block is appended only when its name is non-empty, after a blank
		// line.
		if (previousVersion.length() > 0)
			message += "\n\n" + previousVersion + "\n" + previousContent;

		final Context dialogContext = context;
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The version is recorded and showNews is cleared before processDialogs is
						// called, so it runs with the news already marked as seen.
						SettingsActivity.setLatestStartedVersion(dialogContext, BookmarksActivity.versionName);
						BookmarksActivity.showNews = false;
						BookmarksActivity.processDialogs();
					}
				})
				.show();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network returns null, which counts as offline.
		return info != null && info.isConnected();
	}

	public static boolean isMobileDataConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Checks the mobile network alone, so a Wi-Fi connection does not count here.
		return info != null && info.isConnected();
	}

	/**
	 * Offers to open the system's mobile data settings.
	 */
	public static void showMobileDataDialog(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.error_internet_client)
				.setMessage(R.string.mobile_data_text)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system's data roaming settings screen; the No button only
						// closes the dialog.
						context.startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
					}
				})
				.setNegativeButton(R.string.btn_no, null)
				.show();
	}

	/**
	 * Starts the app again on its launcher screen, as a new task, and closes the current one.
	 */
	public static void restartApp() {
		// Needs BookmarksActivity.instance to be set. The flags start a fresh task and clear the
		// old one, so the back stack is empty after the restart.
		Activity activity = BookmarksActivity.instance;
		Intent intent = new Intent(activity, BookmarksActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	/** "#RRGGBB": the tram line's colour, or the buses' one. */
	public static String getVehicleColor(Context context, String routeNumber) {
		// Example: route "B" gives "#0099CC", and a route number outside the table gives
		// BUS_COLOR.
		String color = tramColors.get(routeNumber);
		return color != null ? color : BUS_COLOR;
	}

	/**
	 * A tram line's sign in its colour: a disc for the line, a square for the vehicle type. Null
	 * for other lines, which show their name instead.
	 */
	public static Drawable getVehicleIcon(Context context, String routeNumber, boolean vehicleType) {
		String color = tramColors.get(routeNumber);
		if (color == null)
			return null;
		GradientDrawable icon = new GradientDrawable();
		// The drawable has no size of its own, so it fills the bounds of whatever view it is set
		// on.
		icon.setShape(vehicleType ? GradientDrawable.RECTANGLE : GradientDrawable.OVAL);
		icon.setColor(Color.parseColor(color));
		return icon;
	}

	@SuppressWarnings("deprecation")
	public static void setViewBackground(ImageView view, Drawable drawable) {
		// setBackground exists from API 16; older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			view.setBackground(drawable);
		else
			view.setBackgroundDrawable(drawable);
	}
}

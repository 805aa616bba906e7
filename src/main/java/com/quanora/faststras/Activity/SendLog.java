/*
 * Dumps the device's logcat output into a timestamped text file each time this activity is
 * created. The file starts with a header giving the SDK level, device model and app version code.
 * writeCrashLog is static, so it can also be called without the activity. It picks the app's
 * external files directory, or the internal one when that is missing, runs logcat as a separate
 * process and copies its output in chunks. It returns the file path, or null when nothing could be
 * written.
 */
package com.quanora.faststras.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import android.view.Window;

import com.quanora.faststras.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity that saves a crash log when it is shown
 *
 */
public class SendLog extends Activity {

	/**
	 * Directory belonging to the app in which crash logs are stored
	 *
	 * @param context
	 * @return the directory, or null if no context is available
	 */
	private static File getLogDirectory(Context context) {
		// Without a context there is no directory, so writeCrashLog returns null at its baseDir
		// check.
		if (context == null) {
			return null;
		}
		// getExternalFilesDir gives null when shared storage is not available, hence the fallback
		// to internal storage.
		File dir = context.getExternalFilesDir(null);
		return dir != null ? dir : context.getFilesDir();
	}

	/**
	 * Save crash log
	 *
	 * @param context
	 * @return path of the written log file, or null if it could not be written
	 */
	public static String writeCrashLog(Context context) {
		// Stays null when there is no context or the package is not found; the header then prints
		// "(null)" as the app version.
		PackageInfo packInfo = null;
		if (context != null) {
			PackageManager pm = context.getPackageManager();
			try {
				packInfo = pm.getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		String model = android.os.Build.MODEL;
		String manufacturer = android.os.Build.MANUFACTURER;
		// Avoids repeating the maker: manufacturer "Maker" with model "M10" gives "Maker M10",
		// while model "Maker M10" is kept as is.
		if (!model.startsWith(manufacturer)) {
			model = manufacturer + " " + model;
		}

		// Names resolve to the second; a second log in the same second reuses the name and
		// FileWriter replaces the earlier file.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String fileName = sdf.format(new Date());
		File baseDir = getLogDirectory(context);
		if (baseDir == null) {
			return null;
		}
		String logPath = baseDir + "/FastStras/" + fileName + "_faststras_crash_logs.txt";
		File file = new File(logPath);
		// Creates the FastStras subdirectory on first use; opening the FileWriter needs it to
		// exist.
		if (!file.getParentFile().exists()) {
			if (!file.getParentFile().mkdirs()) {
				file.getParentFile().mkdirs();
			}
		}
		InputStreamReader reader = null;
		FileWriter writer = null;
		try {
			int sdk = android.os.Build.VERSION.SDK_INT;
			// On API 15 and below the filter keeps only the listed tags and silences the rest;
			// later versions dump the whole buffer. With -d, logcat exits after dumping, so the
			// read loop reaches end of stream.
			String cmd = sdk <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? "logcat -d -v time MyApp:v dalvikvm:v System.err:v *:s" : "logcat -d -v time";

			// get input stream
			Process process = Runtime.getRuntime().exec(cmd);
			reader = new InputStreamReader(process.getInputStream());

			// write output stream
			writer = new FileWriter(file);
			writer.write("Android version: " + sdk + "\n");
			writer.write("Device: " + model + "\n");
			writer.write("App version: " + (packInfo == null ? "(null)" : packInfo.versionCode) + "\n");

			// Copies up to 10000 chars per read until read returns -1.
			char[] buffer = new char[10000];
			do {
				int n = reader.read(buffer, 0, buffer.length);
				if (n == -1)
					break;
				writer.write(buffer, 0, n);
			} while (true);

			reader.close();
			writer.close();
		} catch (IOException e) {
			// Closes whichever streams were opened before returning null, so callers take null to
			// mean no log was written.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e1) {
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}

			return null;
		}
		return logPath;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setFinishOnTouchOutside(false);
		setContentView(R.layout.send_log);

		// The returned path is ignored; the log is written on the main thread while the activity
		// is created.
		writeCrashLog(this);
	}
}

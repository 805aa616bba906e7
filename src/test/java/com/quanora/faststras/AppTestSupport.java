/*
 * Base class the screen tests extend: its @Before puts the app back into a fresh-install state,
 * and its static helpers drive dialogs, views and the main looper. The CtsServer is held in a
 * static field, started once and reused by every later test. A test that stops the server sets the
 * field to null, so the next startApp starts another and points the proxy at the new port. Fetches
 * finish off the main thread, so awaitDialog polls through idleUntil instead of idling the looper
 * just once.
 */
package com.quanora.faststras;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.preference.PreferenceManager;

import com.quanora.faststras.Activity.BookmarksActivity;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import app.bookmarks.BookmarkDbHelper;
import app.schedule.Bookmark;
import app.schedule.ui.ShowcaseHelper;
import cts.CtsServer;

/**
 * Starts each test as a fresh install against the CTS stand-in: the app's static state cleared,
 * the stand-in reached as the HTTP proxy, and the app's own "force http" setting on.
 */
public abstract class AppTestSupport {

	protected static CtsServer server;
	protected Application app;

	@Before
	public void startApp() throws Exception {
		// Only the first test, or the first one after a test stopped the server and cleared this
		// field, starts a server.
		if (server == null) {
			server = CtsServer.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		}
		app = RuntimeEnvironment.getApplication();
		// These preferences are written before any activity is built, so screens see them on their
		// first read.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("pref_force_http", true)
				.putString("setting_latest_started_version", "1.0")
				.putString("pref_showcase_tuto_ids", "0,2,3")
				.putInt("pref_inline_tuto_step_number", 4).commit();
		// Static fields keep their values from one test to the next in the same run, so each one
		// the screens set is put back here.
		BookmarksActivity.bookmarks = null;
		BookmarksActivity.selectedBookmark = null;
		BookmarksActivity.editMode = false;
		BookmarksActivity.showNews = false;
		ShowcaseHelper.showcaseActive = false;
		ShowcaseHelper.currentType = -1;
		// Private static fields are reset through setStatic, which throws NoSuchFieldException if
		// a name no longer matches.
		setStatic(BookmarkDbHelper.class, "s_db", null);
		setStatic(adapters.BookmarkAdapter.class, "toggled", false);
		setStatic(com.quanora.faststras.DragAndDropList.FastStrasListView.class, "editModeEnabled", false);
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// Passing null as the target works only because the field is static.
		field.set(null, value);
	}

	/** Stores a bookmark as the add screen does. */
	protected Bookmark storeBookmark(String name, String code, int type) {
		Bookmark bookmark = new Bookmark(name, code, type, 5);
		new BookmarkDbHelper(app).insertBookmark(bookmark, null);
		return bookmark;
	}

	/** The newest dialog on screen that is not the loading one, or null. */
	protected static AlertDialog shownDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Walks from the newest shown dialog back, so a dialog opened from another one wins.
		// ProgressDialog extends AlertDialog and is excluded explicitly, and dismissed dialogs are
		// skipped.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog dialog = dialogs.get(i);
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing())
				return (AlertDialog) dialog;
		}
		return null;
	}

	/** Waits for a dialog to show, then returns it. */
	protected static AlertDialog awaitDialog() throws Exception {
		idleUntil(() -> shownDialog() != null);
		return shownDialog();
	}

	/** The texts of the shown views under root, a line each. */
	protected static String texts(View root) {
		StringBuilder out = new StringBuilder();
		collectTexts(root, out);
		return out.toString();
	}

	private static void collectTexts(View view, StringBuilder out) {
		// A hidden or gone view hides its whole subtree, so its children are never visited.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Texts are gathered depth-first in child order, one per line; views with empty text add
		// nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** Finds the check box with that text under root. */
	protected static CheckBox checkBox(View root, String text) {
		// The text must match exactly; the first match in depth-first order is returned, or null
		// when none matches.
		if (root instanceof CheckBox && ((CheckBox) root).getText().toString().equals(text))
			return (CheckBox) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				CheckBox found = checkBox(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Enters a stop code in the code dialog of a bookmark or widget screen. */
	protected static void enterCode(Activity screen, String code) {
		screen.findViewById(R.id.tvStationCode).performClick();
		AlertDialog dialog = shownDialog();
		((EditText) dialog.findViewById(R.id.editTxtStationCode)).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the positive button posted, so the screen has taken the code when
		// this returns.
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds, as the app waits for a fetch. */
	protected static void idleUntil(Callable<Boolean> condition) throws Exception {
		// Wall-clock limit of 15000 ms; once it passes, the test fails with "timed out".
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			ShadowLooper.idleMainLooper();
			// The short sleep gives background fetch threads time to post their results before the
			// next idle.
			Thread.sleep(20);
		}
		// One more idle after the condition holds runs anything posted in that same step.
		ShadowLooper.idleMainLooper();
	}
}

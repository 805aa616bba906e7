/*
 * Drives BookmarksActivity through Robolectric, with bookmarks and preferences stored before
 * launch. It covers the listing, a tap for the departures dialog, a long press for the directions
 * dialog and reordering by drag in edit mode. It also covers the tutorial, tip, news and showcase
 * flows. The static BookmarksActivity.bookmarks holds the loaded list across launches, so tests
 * that relaunch set it to null to force a reload from the database. Each interaction is followed
 * by idling the main looper or waiting for a dialog, because dialogs and fetch results are posted
 * rather than shown at once.
 */
package com.quanora.faststras.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quanora.faststras.AppTestSupport;
import com.quanora.faststras.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.bookmarks.BookmarkDbHelper;
import app.schedule.Bookmark;
import app.schedule.Reminder;
import app.schedule.ui.ShowcaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest extends AppTestSupport {

	/**
	 * setup runs create, start and resume; the one-second idle lets work posted during startup run
	 * before the test looks.
	 */
	private BookmarksActivity launch() {
		BookmarksActivity activity = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return activity;
	}

	private View row(BookmarksActivity activity, int position) {
		ListView list = activity.findViewById(R.id.bookmarksListView);
		// Builds a fresh row from the adapter instead of reading a ListView child, so it works
		// whether or not the list has been laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private AlertDialog tap(BookmarksActivity activity, int position) throws Exception {
		ListView list = activity.findViewById(R.id.bookmarksListView);
		// performItemClick reaches the list's click listener with that row; awaitDialog then waits
		// for the dialog the click opens.
		list.performItemClick(row(activity, position), position, position);
		return awaitDialog();
	}

	@Test
	public void emptyDatabaseShowsTheTutorialAndOnlyTheAddMenu() {
		BookmarksActivity activity = launch();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.pnl_tutorial).getVisibility());
		// With no bookmarks the tutorial panel shows its first step.
		assertEquals(activity.getString(R.string.tutorial_text_1),
				((TextView) activity.findViewById(R.id.lbl_main_tuto_1)).getText().toString());
		// the action bar holds the add item alone
		assertNotNull(activity.findViewById(R.id.menu_add));
		assertNull(activity.findViewById(R.id.menu_reminders));
	}

	@Test
	public void storedBookmarksAreListedByTheirCustomTitleOrName() {
		storeBookmark("Homme de Fer", "275", 0);
		// Built with a custom title, which its row shows instead of the station name; the first
		// bookmark has none and shows its name.
		new BookmarkDbHelper(app).insertBookmark(new Bookmark(-1, "République", "527", 1, 5, -1, "", "", true, true, "Travail"), null);

		BookmarksActivity activity = launch();

		assertEquals(View.GONE, activity.findViewById(R.id.pnl_tutorial).getVisibility());
		assertEquals("Homme de Fer", ((TextView) row(activity, 0).findViewById(R.id.lblBookmarkName)).getText().toString());
		assertEquals("Travail", ((TextView) row(activity, 1).findViewById(R.id.lblBookmarkName)).getText().toString());
		// Any stored bookmark hides the tutorial and brings back the reminders item.
		assertNotNull(activity.findViewById(R.id.menu_reminders));
	}

	@Test
	public void newsDialogShowsOncePerVersion() throws Exception {
		storeBookmark("Homme de Fer", "275", 0);
		// A stored last-started version unlike the running one triggers the news dialog at launch.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("setting_latest_started_version", "0.9").commit();

		launch();
		AlertDialog news = shownDialog();
		assertTrue(texts(news.getWindow().getDecorView()).contains(app.getString(R.string.news_current_content)));
		// Confirming the dialog stores the running version, so the next launch finds them equal.
		news.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("1.0", SettingsActivity.getLatestStartedVersion(app));

		// Clears the cached list so the next launch loads again from the database.
		BookmarksActivity.bookmarks = null;
		launch();
		assertNull(shownDialog());
	}

	@Test
	public void earlierVersionFilesAreReadOnce() throws Exception {
		// Files in the old plain-text format: one bookmark per line in semicolon-separated fields,
		// and the last version on its own line.
		File config = new File(app.getFilesDir(), "faststras_config.txt");
		try (FileWriter writer = new FileWriter(config)) {
			writer.write("Homme de Fer;275;0;5\nRépublique;527;1;5\n");
		}
		File version = new File(app.getFilesDir(), "latest_version.txt");
		try (FileWriter writer = new FileWriter(version)) {
			writer.write("0.9\n");
		}

		BookmarksActivity activity = launch();

		assertEquals("République", ((TextView) row(activity, 1).findViewById(R.id.lblBookmarkName)).getText().toString());
		// Both files are deleted once read, so their bookmarks are not imported again on later
		// launches.
		assertFalse(config.exists());
		assertFalse(version.exists());
		// the stored version differs from the running one, so the news show
		assertNotNull(shownDialog());
		// Exactly two rows, so each line was imported once.
		assertEquals(2, new BookmarkDbHelper(app).getAllBookmarks(null).size());
	}

	@Test
	public void tappedBookmarkShowsItsDeparturesByLine() throws Exception {
		storeBookmark("Homme de Fer", "275", 0);
		BookmarksActivity activity = launch();

		AlertDialog dialog = tap(activity, 0);
		View content = dialog.getWindow().getDecorView();
		String shown = texts(content);

		// The dialog names the stop and lists destinations of both a tram direction and the L6
		// bus.
		assertTrue(shown, shown.contains("Homme de Fer"));
		assertTrue(shown, shown.contains("Hoenheim Gare"));
		assertTrue(shown, shown.contains("Robertsau Boecklin"));
		// a bus line has its name in its colour; a tram line its sign
		TextView busName = null;
		// Scans the whole dialog for route names, since each line group has its own name view.
		for (TextView view : textViews(content, R.id.tvVehicleName)) {
			if (view.getText().toString().equals("Bus L6"))
				busName = view;
		}
		assertNotNull(shown, busName);
		// The bus route name must carry exactly this ARGB text colour.
		assertEquals(0xFFE5007D, busName.getCurrentTextColor());
		// Each departure reads as a bracketed wait such as [(3'05")] followed by a clock time such
		// as 10h12.
		assertTrue(shown, shown.matches("(?s).*\\[\\(\\d+'\\d\\d\"\\)\\] \\d\\dh\\d\\d.*"));
	}

	@Test
	public void failedFetchShowsTheErrorThenTheEarlierDeparturesWithTheirAge() throws Exception {
		storeBookmark("Homme de Fer", "275", 0);
		storeBookmark("République", "527", 0);
		BookmarksActivity activity = launch();
		// This first tap fetches stop 0 while the server is up, caching its departures for the
		// fallback below.
		tap(activity, 0).dismiss();

		int port = server.getPort();
		// With the server stopped, every later request fails to connect.
		server.stop();
		server = null;
		String error = texts(tap(activity, 1).getWindow().getDecorView());
		// Stop 1 has never been fetched, so only the client error text can be shown.
		assertTrue(error, error.contains(app.getString(R.string.error_internet_client)));
		shownDialog().dismiss();

		AlertDialog dialog = tap(activity, 0);
		// Update fetches again, and fails
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Waits for a dialog other than the one just used, which is the one opened after the
		// failed update.
		idleUntil(() -> shownDialog() != null && shownDialog() != dialog);
		String shown = texts(shownDialog().getWindow().getDecorView());
		// The fallback shows a stale-data warning, the cached departures and the time they were
		// fetched, as dd/MM/yyyy HH:mm:ss.
		assertTrue(shown, shown.contains(app.getString(R.string.warning_old_cache)));
		assertTrue(shown, shown.contains("Hoenheim Gare"));
		assertTrue(shown, shown.matches("(?s).*\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d.*"));
		shownDialog().dismiss();

		// with the network back, the stop that failed shows its departures
		server = cts.CtsServer.start(port);
		shown = texts(tap(activity, 1).getWindow().getDecorView());
		assertTrue(shown, shown.contains("Lingolsheim Tiergaertel"));
		// The failed fetch left the list order and the second bookmark's code unchanged.
		assertEquals("527", BookmarksActivity.bookmarks.get(1).getStationCode());
	}

	@Test
	public void uncheckedDirectionsAreHiddenAfterARestart() throws Exception {
		storeBookmark("Homme de Fer", "275", 0);
		BookmarksActivity activity = launch();
		ListView list = activity.findViewById(R.id.bookmarksListView);

		// Calls the long-click listener directly to open the directions dialog for row 0.
		list.getOnItemLongClickListener().onItemLongClick(list, row(activity, 0), 0, 0);
		AlertDialog dialog = awaitDialog();
		// checkBox finds the box by its destination text; one direction is unchecked before
		// confirming.
		checkBox(dialog.getWindow().getDecorView(), "Hoenheim Gare").setChecked(false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		Bookmark stored = new BookmarkDbHelper(app).getAllBookmarks(null).get(0);
		// The unchosen direction is stored with its route letter in front of the destination.
		assertEquals("A Hoenheim Gare", stored.getUnchosenDirections());

		// After a reload from the database, the departures dialog leaves out the unchecked
		// direction but keeps the others.
		BookmarksActivity.bookmarks = null;
		activity = launch();
		String shown = texts(tap(activity, 0).getWindow().getDecorView());
		assertFalse(shown, shown.contains("Hoenheim Gare"));
		assertTrue(shown, shown.contains("Illkirch Graffenstaden"));
	}

	@Test
	public void directionsDialogWantsOneDirectionAndDeletesTheBookmark() throws Exception {
		Bookmark bookmark = storeBookmark("Homme de Fer", "275", 0);
		// A reminder tied to the bookmark's id, so deleting the bookmark has to delete it too.
		Reminder reminder = new Reminder(bookmark.getId());
		reminder.setTitle("Travail");
		reminder.setTime("8:30");
		reminder.setWeekDays((short) 0);
		reminder.setTimingMode(Reminder.TimingMode.ON_SPECIFIC_TIME);
		reminder.setAlertMode(Reminder.AlertMode.SILENT);
		reminder.setEnabled(true);
		new BookmarkDbHelper(app).insertReminder(reminder, null);
		BookmarksActivity activity = launch();
		ListView list = activity.findViewById(R.id.bookmarksListView);

		list.getOnItemLongClickListener().onItemLongClick(list, row(activity, 0), 0, 0);
		AlertDialog dialog = awaitDialog();
		View content = dialog.getWindow().getDecorView();
		// All six directions served at this stop are unchecked together.
		for (String destination : new String[] { "Hoenheim Gare", "Illkirch Graffenstaden", "Kehl Rathaus", "Poteries",
				"Place d'Islande", "Robertsau Boecklin" })
			checkBox(content, destination).setChecked(false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming with nothing checked is refused: a toast asks for one direction and a new
		// dialog replaces the old one.
		idleUntil(() -> shownDialog() != null && shownDialog() != dialog);
		assertEquals(app.getString(R.string.please_choose_minimum_1_direction), ShadowToast.getTextOfLatestToast());

		// That dialog's negative button asks to delete the bookmark; the confirmation that follows
		// carries it out.
		shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog confirm = shownDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(0, new BookmarkDbHelper(app).getAllBookmarks(null).size());
		assertEquals(0, new BookmarkDbHelper(app).getAllReminders(null).size());
		// The adapter empties along with the database.
		assertEquals(0, list.getAdapter().getCount());

		// the action bar still offers edit mode: there the empty list takes a touch
		shadowOf(activity).clickMenuItem(R.id.menu_edit);
		long now = SystemClock.uptimeMillis();
		// A touch on the empty list in edit mode must be handled without throwing; the test passes
		// if this call returns.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	/** Drags a row by its handle onto another row. */
	private static void drag(ListView list, int from, int to) {
		// Releases at the vertical middle of the target row, well inside its bounds.
		View target = list.getChildAt(to);
		dragTo(list, from, target.getTop() + target.getHeight() / 2);
	}

	/** Drags a row by its handle and releases it at the given height. */
	private static void dragTo(ListView list, int from, int y) {
		View source = list.getChildAt(from);
		// Horizontal middle of the handle image, so the press lands on the drag handle.
		int x = source.findViewById(R.id.imageView1).getWidth() / 2;
		long now = SystemClock.uptimeMillis();
		// Down at the source row's middle, one move to the release height, then up, all stamped
		// with the same time.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, source.getTop() + source.getHeight() / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		// Runs what the gesture posted before the next drag reads row positions.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void draggedBookmarksKeepTheirPlaceAfterARestart() throws Exception {
		storeBookmark("Homme de Fer", "275", 0);
		storeBookmark("République", "527", 0);
		storeBookmark("Observatoire", "438", 0);
		BookmarksActivity activity = launch();

		// Entering edit mode enables dragging; the idle lets the list lay out again with its
		// handles.
		shadowOf(activity).clickMenuItem(R.id.menu_edit);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ListView list = activity.findViewById(R.id.bookmarksListView);
		// Observatoire goes from the bottom to the top: Observatoire, Homme de Fer, République.
		drag(list, 2, 0);
		shadowOf(activity).clickMenuItem(R.id.menu_edit);
		// then one place down in a new edit mode: the order the row took stays distinct
		shadowOf(activity).clickMenuItem(R.id.menu_edit);
		// Row 0 moves down one: Homme de Fer, Observatoire, République.
		drag(list, 0, 1);
		assertEquals("Observatoire", ((TextView) row(activity, 1).findViewById(R.id.lblBookmarkName)).getText().toString());
		// released below the short list, over no row: nothing moves
		dragTo(list, 0, list.getHeight() + 20);
		// The stored order read back below matches the last drag, so leaving edit mode writes it
		// to the database.
		shadowOf(activity).clickMenuItem(R.id.menu_edit);

		List<Bookmark> stored = new BookmarkDbHelper(app).getAllBookmarks(null);
		assertEquals("Homme de Fer", stored.get(0).getStationName());
		assertEquals("Observatoire", stored.get(1).getStationName());
		assertEquals("République", stored.get(2).getStationName());
	}

	@Test
	public void tipButtonShowsEachTipInTurn() throws Exception {
		storeBookmark("Homme de Fer", "275", 0);
		// Step 0 puts the first tip on the button.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_inline_tuto_step_number", 0).commit();
		BookmarksActivity activity = launch();
		Button tips = activity.findViewById(R.id.btnTutoTips);

		assertEquals(View.VISIBLE, tips.getVisibility());
		assertEquals(app.getString(R.string.tips_text_button_1), tips.getText().toString());
		tips.performClick();
		// The click shows the first tip's dialog, advances the stored step to 1 and moves the
		// button text on to the second tip.
		ShadowLooper.idleMainLooper();

		assertTrue(texts(shownDialog().getWindow().getDecorView()).contains(app.getString(R.string.tips_text_dialog_1)));
		assertEquals(1, SettingsActivity.getInlineTutoStepNumber(app));
		assertEquals(app.getString(R.string.tips_text_button_2), tips.getText().toString());
	}

	@Test
	public void showcasesFollowEachOtherAndFilterTheMenu() throws Exception {
		// An empty list of seen showcase ids starts the showcase series from the first one.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_showcase_tuto_ids", "").commit();
		BookmarksActivity activity = launch();

		assertTrue(ShowcaseHelper.showcaseActive);
		assertEquals(0, ShowcaseHelper.currentType);
		// While a showcase is active, menu items it does not allow stay hidden.
		assertFalse(ShowcaseHelper.canShowMenuItem(R.id.menu_map));
		assertTrue(ShowcaseHelper.canShowMenuItem(R.id.menu_add));
		ShowcaseHelper.dismissShowcase();
		// Dismissing records the id of the showcase just shown.
		assertEquals(1, SettingsActivity.getShowcaseTutoIds(app).length);

		storeBookmark("Homme de Fer", "275", 0);
		BookmarksActivity.bookmarks = null;
		launch();
		// With a bookmark stored, the next launch shows showcase type 2.
		assertEquals(2, ShowcaseHelper.currentType);
		assertTrue(ShowcaseHelper.showcaseActive);
		ShowcaseHelper.dismissShowcase();

		BookmarksActivity.bookmarks = null;
		launch();
		// With type 2 dismissed, the next launch moves on to type 3.
		assertEquals(3, ShowcaseHelper.currentType);
	}

	private static List<TextView> textViews(View root, int id) {
		List<TextView> found = new java.util.ArrayList<TextView>();
		// Depth-first over the tree; a view matching the id is cast to TextView, so the id must
		// belong to one.
		if (root.getId() == id)
			found.add((TextView) root);
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
				found.addAll(textViews(((android.view.ViewGroup) root).getChildAt(i), id));
		}
		return found;
	}
}

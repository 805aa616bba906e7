/*
 * Walks DetailsActivity as BookmarksActivity opens it: by the add item for a new bookmark, or by a
 * row click in edit mode for an existing one. Each test reads the intent the list screen started
 * and builds the details screen from it, so the extras arrive as they would on a device. Results
 * are checked in the database and, through the kept main field, in the list screen's static list,
 * adapter, tutorial panel and menu.
 */
package com.quanora.faststras.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quanora.faststras.AppTestSupport;
import com.quanora.faststras.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.bookmarks.BookmarkDbHelper;
import app.schedule.Bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest extends AppTestSupport {

	/**
	 * Kept so a test can inspect the list screen after the details screen finishes.
	 */
	private BookmarksActivity main;

	private DetailsActivity openDetails() {
		main = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The add item starts DetailsActivity; Robolectric records the intent instead of launching
		// it.
		shadowOf(main).clickMenuItem(R.id.menu_add);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
	}

	@Test
	public void stopChosenByNameIsFetchedThenAdded() throws Exception {
		DetailsActivity details = openDetails();
		AutoCompleteTextView station = details.findViewById(R.id.txtStation);
		station.setText("homme de");
		// the dropdown lists the names that hold what was typed; the user picks the first
		idleUntil(() -> station.getAdapter().getCount() == 1);
		// A ListView over the station adapter gives the click listener a parent to read the picked
		// name from.
		ListView dropdown = new ListView(details);
		dropdown.setAdapter(station.getAdapter());
		// false keeps the adapter from filtering again on this programmatic text change.
		station.setText((String) dropdown.getItemAtPosition(0), false);
		station.getOnItemClickListener().onItemClick(dropdown, null, 0, 0);
		// Picking a name looks up its code, shown as 275.
		assertEquals("275", ((TextView) details.findViewById(R.id.tvStationCode)).getText().toString());

		details.findViewById(R.id.btn_save).performClick();
		AlertDialog dialog = awaitDialog();
		// For a new bookmark the confirm button reads Add.
		assertEquals(app.getString(R.string.btn_add), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(details.isFinishing());
		List<Bookmark> stored = new BookmarkDbHelper(app).getAllBookmarks(null);
		assertEquals("Homme de Fer", stored.get(0).getStationName());
		assertEquals("275", stored.get(0).getStationCode());
		// Added with the boxes as the screen opened them, the bookmark is stored with stop type 0.
		assertEquals(0, stored.get(0).getStopType());
		assertEquals(1, BookmarksActivity.bookmarks.size());
		// the first bookmark rebuilds the screen with its list
		shadowOf(main).getNextStartedActivity();
		main.onResume();
		assertEquals(BookmarksActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mistakesAreToldAndTheCodeDialogChecksTheCode() {
		DetailsActivity details = openDetails();

		details.findViewById(R.id.btn_save).performClick();
		// Saving with no stop chosen is refused with a toast.
		assertEquals(app.getString(R.string.please_choose_station), ShadowToast.getTextOfLatestToast());

		// Empty, malformed and unknown codes each get their own message.
		enterCode(details, "");
		assertEquals(app.getString(R.string.station_code_manual_error_code1), ShadowToast.getTextOfLatestToast());
		enterCode(details, "12a3");
		assertEquals(app.getString(R.string.station_code_manual_error_code3), ShadowToast.getTextOfLatestToast());
		enterCode(details, "99999");
		assertEquals(app.getString(R.string.station_code_manual_error_code2), ShadowToast.getTextOfLatestToast());
		// A code the service knows fills in the stop name.
		enterCode(details, "527B");
		assertEquals("République", ((TextView) details.findViewById(R.id.txtStation)).getText().toString());

		((CheckBox) details.findViewById(R.id.chkTram)).setChecked(false);
		((CheckBox) details.findViewById(R.id.chkBus)).setChecked(false);
		// With neither vehicle type checked, the save is refused.
		details.findViewById(R.id.btn_save).performClick();
		assertEquals(app.getString(R.string.please_choose_type), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * In edit mode a row click opens DetailsActivity for that bookmark instead of its departures.
	 */
	private DetailsActivity editFirstBookmark() {
		main = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		shadowOf(main).clickMenuItem(R.id.menu_edit);
		ListView list = main.findViewById(R.id.bookmarksListView);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return Robolectric.buildActivity(DetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void editedBookmarkIsFilledInAndUpdated() throws Exception {
		storeBookmark("Homme de Fer", "275", 1);
		DetailsActivity details = editFirstBookmark();

		assertEquals("Homme de Fer", ((TextView) details.findViewById(R.id.txtStation)).getText().toString());
		assertEquals("275", ((TextView) details.findViewById(R.id.tvStationCode)).getText().toString());
		// Stored with type 1, the bookmark opens with only the tram box checked.
		assertTrue(((CheckBox) details.findViewById(R.id.chkTram)).isChecked());
		assertTrue(!((CheckBox) details.findViewById(R.id.chkBus)).isChecked());

		enterCode(details, "527");
		((CheckBox) details.findViewById(R.id.chkBus)).setChecked(true);
		details.findViewById(R.id.btn_save).performClick();
		AlertDialog dialog = awaitDialog();
		// The confirmation lists departures of the newly entered stop.
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("Lingolsheim Tiergaertel"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		Bookmark stored = new BookmarkDbHelper(app).getAllBookmarks(null).get(0);
		assertEquals("République", stored.getStationName());
		assertEquals("527", stored.getStationCode());
		// Tram and bus both checked store type 0, the same type the new bookmark got above.
		assertEquals(0, stored.getStopType());
	}

	@Test
	public void deletedBookmarkLeavesTheDatabaseAndTheList() {
		storeBookmark("Homme de Fer", "275", 0);
		// an earlier screen loaded the list, as before the restart that follows a first add
		Robolectric.buildActivity(BookmarksActivity.class).setup();
		DetailsActivity details = editFirstBookmark();

		details.findViewById(R.id.btn_delete).performClick();
		// Confirms the deletion in the dialog the delete button opened.
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(details.isFinishing());
		assertEquals(0, new BookmarkDbHelper(app).getAllBookmarks(null).size());
		// The list screen's adapter empties without a restart.
		assertEquals(0, ((ListView) main.findViewById(R.id.bookmarksListView)).getAdapter().getCount());
		main.onResume();
		// Resuming with no bookmarks brings back the tutorial's first text.
		assertEquals(app.getString(R.string.tutorial_text_1), texts(main.findViewById(R.id.pnl_tutorial)).trim());
		// the menu, built again each time it opens, offers the add item alone
		RoboMenu menu = new RoboMenu(main);
		// onPrepareOptionsMenu on a fresh menu shows what the action bar would hold.
		main.onPrepareOptionsMenu(menu);
		assertEquals(1, menu.size());
		assertNotNull(menu.findItem(R.id.menu_add));
	}
}

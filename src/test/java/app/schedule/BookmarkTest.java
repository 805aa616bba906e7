/*
 * Exercises Bookmark against the database helper, its preference string form, its downloaded
 * schedule and the ScheduleAdapter built on it. The schedule tests call downloadSchedule first,
 * because getDepartureSchedule and getDepartureScheduleAt read what that download stored. Hidden
 * directions then filter what those calls return.
 */
package app.schedule;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quanora.faststras.AppTestSupport;
import com.quanora.faststras.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

import adapters.ScheduleAdapter;
import app.bookmarks.BookmarkDbHelper;
import app.errors.ArrivalException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest extends AppTestSupport {

	/**
	 * Compares field by field, since the stored copy is a different object whose id insertion
	 * sets; for Bookmark arguments it shadows JUnit's assertSame.
	 */
	private static void assertSame(Bookmark expected, Bookmark actual) {
		assertEquals(expected.getStationName(), actual.getStationName());
		assertEquals(expected.getStationCode(), actual.getStationCode());
		assertEquals(expected.getStopType(), actual.getStopType());
		assertEquals(expected.getNbDepartures(), actual.getNbDepartures());
		assertEquals(expected.getRank(), actual.getRank());
		assertEquals(expected.getHiddenDirections(), actual.getHiddenDirections());
		assertEquals(expected.getSelectedDirections(), actual.getSelectedDirections());
		assertEquals(expected.isWidgetMode(), actual.isWidgetMode());
		assertEquals(expected.isMergeDirections(), actual.isMergeDirections());
		assertEquals(expected.getCustomTitle(), actual.getCustomTitle());
	}

	@Test
	public void storedBookmarkIsReadBackWhole() {
		Bookmark bookmark = new Bookmark("Homme de Fer", "275", 1, 5);
		bookmark.hideRouteDirection("A Hoenheim Gare");
		bookmark.hideRouteDirection("D Kehl Rathaus");
		bookmark.selectRouteDirection("A Illkirch Graffenstaden");
		BookmarkDbHelper db = new BookmarkDbHelper(app);
		Bookmark first = new Bookmark("République", "527", 0, 5);
		db.insertBookmark(first, null);
		db.insertBookmark(bookmark, null);

		Bookmark stored = db.getBookmarkById(bookmark.getId(), null);

		// Insertion places the second bookmark right after the first in rank order.
		assertEquals(first.getRank() + 1, stored.getRank());
		assertSame(bookmark, stored);
	}

	@Test
	public void widgetStringGivesTheSameBookmark() {
		Bookmark bookmark = new Bookmark("République", "527", 2, 10, 3, "B Hoenheim Gare", "C Gare Centrale;E Robertsau L'Escale",
				true, true, "Maison");

		// The round trip through the widget preference string must keep every compared field,
		// including the semicolon-joined selected directions and the custom title; a string that
		// does not parse gives null instead of throwing.
		assertSame(bookmark, Bookmark.fromPrefString(bookmark.toPrefString()));
		assertNull(Bookmark.fromPrefString("fail"));
	}

	@Test
	public void departureScheduleAtATimeSkipsHiddenDirectionsAndEarlierDepartures() {
		Bookmark bookmark = new Bookmark("Homme de Fer", "275", 0, 5);
		ArrayList<ArrivalException> errors = new ArrayList<ArrivalException>();
		bookmark.downloadSchedule(app, errors);
		// An empty error list means every fetch for the stop succeeded, so the schedule below
		// comes from fetched data.
		assertTrue(errors.isEmpty());
		// Hiding every direction but one leaves D Kehl Rathaus as the first schedule returned.
		for (String label : new String[] { "A Hoenheim Gare", "A Illkirch Graffenstaden", "D Poteries", "F Place d'Islande",
				"L6 Robertsau Boecklin" })
			bookmark.hideRouteDirection(label);

		DepartureSchedule first = bookmark.getDepartureSchedule();
		assertEquals("D Kehl Rathaus", first.getDestination());
		Calendar later = (Calendar) first.getDepartures().get(0).getCalendar().clone();
		// the departures are compared from the whole minute: a minute later skips this one
		later.add(Calendar.MINUTE, 1);
		Calendar next = bookmark.getDepartureScheduleAt(later).getDepartures().get(0).getCalendar();

		// Example: first departure 10:00, later is 10:01, and the next kept departure at 10:08
		// gives 7 minutes; rounding absorbs stray seconds.
		assertEquals(7, Math.round((next.getTimeInMillis() - later.getTimeInMillis()) / 60000.0));
		// Two more hours go past every downloaded departure, so no schedule remains and null comes
		// back.
		later.add(Calendar.HOUR, 2);
		assertNull(bookmark.getDepartureScheduleAt(later));
	}

	@Test
	public void recycledRouteCardShowsOnlyItsOwnDirections() {
		Bookmark bookmark = new Bookmark("Homme de Fer", "275", 0, 5);
		bookmark.downloadSchedule(app, new ArrayList<ArrivalException>());
		ScheduleAdapter adapter = new ScheduleAdapter(app, new int[] { R.layout.schedules_popup_layout_route }, null, bookmark, 7, false, false);
		LinearLayout parent = new LinearLayout(app);

		// The view built for position 0 is passed back as convertView for position 1, so the first
		// route group's rows must be cleared before the second group's directions are added.
		View card = adapter.getView(1, adapter.getView(0, null, parent), parent);

		// The child count equals the item's direction count only when no rows from the recycled
		// card remain.
		assertEquals(((RouteGroup) adapter.getItem(1)).getDirections().size(),
				((ViewGroup) card.findViewById(R.id.layoutListViewDestinations)).getChildCount());
	}
}

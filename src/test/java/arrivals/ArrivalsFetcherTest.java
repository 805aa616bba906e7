package arrivals;

import com.quanora.faststras.AppTestSupport;
import com.quanora.faststras.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.errors.ArrivalException;
import app.schedule.Trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ArrivalsFetcherTest extends AppTestSupport {

	@Test
	public void soapServiceGivesTheStopsTrips() {
		ArrayList<Trip> trips = new ArrayList<Trip>();

		assertTrue(ArrivalsFetcher.fetchSoapArrivals(app, "275", 2, "10:00", 3, trips));

		assertEquals(3, trips.size());
		Trip trip = trips.get(0);
		assertEquals("Bus", trip.getVehicleType());
		assertEquals("Bus L6", trip.getRouteName());
		assertEquals("Robertsau Boecklin", trip.getDestinationName());
		assertTrue(trip.getDepartureNote(), trip.getDepartureNote().matches("10:\\d\\d:00"));
	}

	@Test
	public void unknownStopGivesTheAppsErrorText() {
		try {
			ArrivalsFetcher.fetchSoapArrivals(app, "99999", 0, "10:00", 3, new ArrayList<Trip>());
			fail();
		} catch (ArrivalException e) {
			assertEquals(app.getString(R.string.error_station_code_nonexistent), e.getMessage());
			assertEquals(e.getMessage(), ArrivalsFetcher.getErrorMessage(app));
		}
	}

	@Test
	public void restServiceGivesOnlyTheAskedVehicles() throws Exception {
		ArrayList<Trip> trips = new ArrayList<Trip>();
		AtomicBoolean fetched = new AtomicBoolean();
		// Volley answers on the main thread, so the fetch runs beside it as ArrivalsThread does
		Thread fetch = new Thread(() -> fetched.set(ArrivalsFetcher.fetchRestArrivals(app, "527", 1, "10:00", 2, trips)));
		fetch.start();
		idleUntil(() -> !fetch.isAlive());

		assertTrue(fetched.get());
		assertEquals(8, trips.size());
		for (Trip trip : trips)
			assertEquals("Tram", trip.getVehicleType());
	}
}

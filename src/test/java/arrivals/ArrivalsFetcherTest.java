/*
 * Runs ArrivalsFetcher's SOAP and REST requests in Robolectric against the server that
 * AppTestSupport provides, then turns the network against them. The failures are a stop code the
 * service rejects, a local server answering 503, and a bare socket acting as the HTTPS proxy. Each
 * fetch either returns true with trips appended to the given list or throws an ArrivalException
 * whose message is one of the app's strings. Tests that change proxy system properties restore
 * them in finally, so later tests reach the regular server again.
 */
package arrivals;

import android.preference.PreferenceManager;

import com.quanora.faststras.AppTestSupport;
import com.quanora.faststras.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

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

		// A true return comes with the trips appended to the list passed in.
		assertTrue(ArrivalsFetcher.fetchSoapArrivals(app, "275", 2, "10:00", 3, trips));

		assertEquals(3, trips.size());
		Trip trip = trips.get(0);
		assertEquals("Bus", trip.getVehicleType());
		assertEquals("Bus L6", trip.getRouteName());
		assertEquals("Robertsau Boecklin", trip.getDestinationName());
		// The note carries seconds and falls in the hour of the requested 10:00, for example
		// 10:07:00.
		assertTrue(trip.getDepartureNote(), trip.getDepartureNote().matches("10:\\d\\d:00"));
	}

	@Test
	public void unknownStopGivesTheAppsErrorText() {
		try {
			ArrivalsFetcher.fetchSoapArrivals(app, "99999", 0, "10:00", 3, new ArrayList<Trip>());
			fail();
		} catch (ArrivalException e) {
			// The message is the localized resource text, and getErrorMessage hands back that same
			// text.
			assertEquals(app.getString(R.string.error_station_code_nonexistent), e.getMessage());
			assertEquals(e.getMessage(), ArrivalsFetcher.getErrorMessage(app));
		}
	}

	@Test
	public void soapStatusWithoutFaultIsAnArrivalError() throws Exception {
		// Port 0 lets the system pick a free port; the handler answers every path with 503 and,
		// through -1, no body.
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		busy.createContext("/", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		busy.start();
		// Routes plain HTTP through this proxy port, so the SOAP call lands on the busy server.
		System.setProperty("http.proxyPort", String.valueOf(busy.getAddress().getPort()));
		try {
			ArrivalsFetcher.fetchSoapArrivals(app, "275", 2, "10:00", 3, new ArrayList<Trip>());
			fail();
		} catch (ArrivalException e) {
			// A bare HTTP status with no SOAP fault must still surface as an ArrivalException with
			// the service-unavailable text.
			assertEquals(app.getString(R.string.error_internet_service_unavailable), e.getMessage());
		} finally {
			// Points the proxy port back at server, which the remaining tests rely on.
			System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
			busy.stop(0);
		}
	}

	@Test
	public void soapRequestGoesOverHttpsUnlessHttpIsForced() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_force_http", false).commit();
		// A plain socket rather than an HTTP server, so the first line the client sends is
		// recorded exactly as written.
		ServerSocket proxy = new ServerSocket(0);
		AtomicReference<String> asked = new AtomicReference<String>();
		new Thread(() -> {
			// Only one connection is accepted, and it closes right after its first line is read,
			// so the fetch fails into the catch below.
			try (Socket client = proxy.accept()) {
				asked.set(new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
			} catch (IOException e) { }
		}).start();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		try {
			ArrivalsFetcher.fetchSoapArrivals(app, "275", 2, "10:00", 3, new ArrayList<Trip>());
			fail();
		} catch (ArrivalException e) {
			// the proxy only opens a tunnel: the request and its credential header stay encrypted
			assertEquals("CONNECT opendata.cts-strasbourg.fr:443 HTTP/1.1", asked.get());
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			proxy.close();
		}
	}

	@Test
	public void restServiceGivesOnlyTheAskedVehicles() throws Exception {
		ArrayList<Trip> trips = new ArrayList<Trip>();
		AtomicBoolean fetched = new AtomicBoolean();
		// Volley answers on the main thread, so the fetch runs beside it as ArrivalsThread does
		Thread fetch = new Thread(() -> fetched.set(ArrivalsFetcher.fetchRestArrivals(app, "527", 1, "10:00", 2, trips)));
		fetch.start();
		// The main looper has to keep turning until the fetch thread ends, or the Volley answer
		// the fetch waits for never arrives.
		idleUntil(() -> !fetch.isAlive());

		assertTrue(fetched.get());
		// Only trams come back, eight for this stop and time; any other vehicle type fails the
		// loop.
		assertEquals(8, trips.size());
		for (Trip trip : trips)
			assertEquals("Tram", trip.getVehicleType());
	}
}

/*
 * Checks both paths of AdvertisingIdStub.asInterface against a Service subclass that keeps its
 * limit flag in a field. A plain Binder whose onTransact hands each call to the service's transact
 * acts as a binder of another process, so asInterface must wrap it in an AdvertisingIdProxy that
 * parcels every call both ways. A local service, or null, comes back unwrapped.
 */
package adinfo;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {

	/** The advertising-id service as another process holds it. */
	private static class Service extends AdvertisingIdStub {
		/**
		 * Set only by updateLimitAdTracking, so proxied reads see what earlier proxied writes
		 * stored.
		 */
		boolean limited;

		@Override
		public String getId() {
			return "38400000-8cf0-11bd-b23e-10b96e40000d";
		}

		@Override
		public boolean isLimitAdTrackingEnabled() {
			return limited;
		}

		@Override
		public boolean updateLimitAdTracking(boolean enabled) {
			limited = enabled;
			return true;
		}
	}

	@Test
	public void remoteServiceIsReadThroughTheBinder() throws RemoteException {
		final Service service = new Service();
		// a binder of another process: no local interface, every call is a transaction
		IBinder remote = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				// Feeds the caller's parcels to the stub's own transact, so the proxy's
				// marshalling and the stub's unmarshalling run end to end.
				return service.transact(code, data, reply, flags);
			}
		};

		AdvertisingIdInterface ids = AdvertisingIdStub.asInterface(remote);

		// The anonymous Binder has no attached local interface, so asInterface falls back to the
		// proxy.
		assertTrue(ids instanceof AdvertisingIdProxy);
		assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", ids.getId());
		assertFalse(ids.isLimitAdTrackingEnabled());
		assertTrue(ids.updateLimitAdTracking(true));
		assertTrue(ids.isLimitAdTrackingEnabled());
		assertTrue(ids.updateLimitAdTracking(false));
		// Read straight from the service object: the last write crossed the transaction and
		// reached the service itself.
		assertFalse(service.limited);
	}

	@Test
	public void localServiceIsUsedAsItIs() {
		Service service = new Service();

		assertSame(service, AdvertisingIdStub.asInterface(service));
		assertNull(AdvertisingIdStub.asInterface(null));
	}
}

package adinfo;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdvertisingIdStub extends RemoteStubBase
        implements AdvertisingIdInterface {

    /**
     * A null binder gives null. In the same process the local implementation is returned directly,
     * otherwise the binder is wrapped in a proxy.
     */
    public static AdvertisingIdInterface asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        // This descriptor must equal the one AdvertisingIdProxy writes as its interface token.
        final IInterface iinterface = binder
                .queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        if (iinterface instanceof AdvertisingIdInterface) {
            return (AdvertisingIdInterface) iinterface;
        }
        return new AdvertisingIdProxy(binder);
    }
}

/*
 * Server side of the advertising-id binder contract: subclasses supply getId,
 * isLimitAdTrackingEnabled and updateLimitAdTracking, and onCustomTransact maps incoming codes 1,
 * 6 and 2 onto them and writes their results. asInterface gives callers either the local object or
 * an AdvertisingIdProxy.
 */
package adinfo;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import ipc.RemoteStub;

public abstract class AdvertisingIdStub extends RemoteStub
        implements AdvertisingIdInterface {

    public AdvertisingIdStub() {
        super("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    public static AdvertisingIdInterface asInterface(final IBinder binder) {
        // A null binder gives null, not a proxy.
        if (binder == null) {
            return null;
        }
        final IInterface iinterface = binder
                .queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        // A binder from the same process returns its local implementation, so calls skip
        // parceling.
        if (iinterface instanceof AdvertisingIdInterface) {
            return (AdvertisingIdInterface) iinterface;
        }
        return new AdvertisingIdProxy(binder);
    }

    /**
     * Answers the proxy's transaction codes: 1 the id, 6 the limit-ad-tracking flag, 2 its update.
     */
    @Override
    protected boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags) {
        try {
            switch (code) {
                case 1:
                    final String id = getId();
                    reply.writeNoException();
                    reply.writeString(id);
                    return true;
                case 6:
                    final boolean limited = isLimitAdTrackingEnabled();
                    reply.writeNoException();
                    ParcelUtil.writeBoolean(reply, limited);
                    return true;
                case 2:
                    final boolean updated = updateLimitAdTracking(ParcelUtil.readBoolean(data));
                    reply.writeNoException();
                    ParcelUtil.writeBoolean(reply, updated);
                    return true;
                default:
                    // Returning false reports the code as not handled.
                    return false;
            }
        } catch (RemoteException e) {
            // The failure goes back in the reply as an IllegalStateException that readException in
            // RemoteProxyBase rethrows in the caller; returning true marks the code as handled.
            reply.writeException(new IllegalStateException(e.getMessage()));
            return true;
        }
    }
}

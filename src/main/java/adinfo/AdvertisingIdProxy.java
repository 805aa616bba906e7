/*
 * Client side of the advertising-id binder contract: each call writes the interface token, sends a
 * numbered transaction through RemoteProxyBase, reads the typed result and recycles the reply.
 * Codes 1, 6 and 2 match the ones AdvertisingIdStub answers.
 */
package adinfo;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends RemoteProxyBase
        implements AdvertisingIdInterface {

    /**
     * Package-private; AdvertisingIdStub.asInterface creates it for binders that have no local
     * implementation.
     */
    AdvertisingIdProxy(final IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel localParcel = createRequest();
        localParcel = transactAndRead(1, localParcel);
        final String adId = localParcel.readString();
        // transactAndRead has already recycled the request, so the reply is the only parcel left
        // to recycle here.
        localParcel.recycle();
        return adId;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled() throws RemoteException {
        Parcel localParcel = createRequest();
        localParcel = transactAndRead(6, localParcel);
        final boolean adTrackingEnabled = ParcelUtil.readBoolean(localParcel);
        localParcel.recycle();
        return adTrackingEnabled;
    }

    @Override
    public final boolean updateLimitAdTracking(final boolean limitAdTracking) throws RemoteException {
        Parcel localParcel = createRequest();
        ParcelUtil.writeBoolean(localParcel, limitAdTracking);
        localParcel = transactAndRead(2, localParcel);
        final boolean success = ParcelUtil.readBoolean(localParcel);
        localParcel.recycle();
        return success;

    }
}

/*
 * Binder contract for an advertising-id service: read the id, read the limit-ad-tracking flag, and
 * change that flag.
 */
package adinfo;

import android.os.IInterface;
import android.os.RemoteException;

public abstract interface AdvertisingIdInterface extends IInterface {

    public abstract String getId() throws RemoteException;

    public abstract boolean isLimitAdTrackingEnabled() throws RemoteException;

    public abstract boolean updateLimitAdTracking(boolean enabled) throws RemoteException;
}

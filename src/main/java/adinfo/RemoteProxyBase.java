/*
 * Shared plumbing for binder proxies: holds the remote binder and its interface descriptor, builds
 * requests that start with that descriptor, and runs synchronous transactions.
 */
package adinfo;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxyBase
        implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxyBase(IBinder binder, String desc) {
        this.binder = binder;
        descriptor = desc;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    protected final Parcel createRequest() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(descriptor);
        return request;
    }

    protected final Parcel transactAndRead(int method, Parcel request)
            throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(method, request, reply, 0);
            reply.readException();
        } catch (RuntimeException | RemoteException e) {
            reply.recycle();
            throw e;
        } finally {
            // The request is recycled on every path; on success the caller owns the reply and must
            // recycle it, and on failure it is recycled here before the exception is rethrown.
            request.recycle();
        }
        return reply;
    }
}

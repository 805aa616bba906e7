/*
 * Client side of a Binder interface. A subclass gets a parcel that already starts with the
 * interface token, writes its arguments, then calls transact. transact sends synchronously (flags
 * 0) and rethrows any exception the remote side wrote into the reply. It recycles both parcels, so
 * the request parcel must not be used after the call.
 */
package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder remote, String interfaceDesc) {
        binder = remote;
        descriptor = interfaceDesc;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    protected final void transact(int requestCode, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(requestCode, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}

/*
 * Server side of a Binder interface. It attaches itself under the descriptor, so an in-process
 * lookup returns this object directly. For user codes, onTransact checks the interface token and
 * passes the call to onCustomTransact. Codes above LAST_CALL_TRANSACTION go to Binder's default
 * handling first and reach onCustomTransact only if Binder leaves them unhandled.
 */
package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {

    protected RemoteStub(String interfaceDesc) {
        this.attachInterface(this, interfaceDesc);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    // Subclasses override this to handle their own transaction codes.
    protected boolean onCustomTransact (int code, Parcel data, Parcel reply, int flags) {
        throw null;
    }

    @Override
    public boolean onTransact (int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean processed = false;

        if (code <= IBinder.LAST_CALL_TRANSACTION) {
            // enforceInterface throws SecurityException when the caller's token does not match
            // this stub's descriptor, so mismatched requests never reach onCustomTransact.
            data.enforceInterface(getInterfaceDescriptor());
        } else {
            processed = super.onTransact(code, data, reply, flags);
        }

        if (processed)
            return true;

        return onCustomTransact(code, data, reply, flags);
    }

}

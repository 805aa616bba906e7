/*
 * Reads and writes a boolean through a Parcel as an int, where any nonzero int reads back as true.
 */
package adinfo;

import android.os.Parcel;

/**
 * A binder boolean travels as the int 1 (true) or 0 (false).
 */
public final class ParcelUtil {

    public static boolean readBoolean(final Parcel parcel) {
        return parcel.readInt() != 0;
    }

    public static void writeBoolean(final Parcel parcel, final boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }
}

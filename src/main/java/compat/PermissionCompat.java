/*
 * Checks whether this app holds a permission, through the support library's ContextCompat.
 */
package compat;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class PermissionCompat {

	/**
	 * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this app.
	 */
	public static int checkSelfPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}
}

/*
 * Starts a service from the given context; the intent must name the service.
 */
package service;

import android.content.Context;
import android.content.Intent;

public class ServiceStarter {

	/**
	 * Starts the service that the intent names.
	 */
	public static void start(Context context, Intent intent) {
		context.startService(intent);
	}
}

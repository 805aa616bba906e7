/*
 * Turns screen starts, screen stops and other app events into analytics events. Every public
 * method ends in logEventForContext, which packs action, label and value into a Bundle and hands
 * it to the analytics instance of the application object.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.quanora.faststras.FastStrasApplication;

/**
 * Sends the app's usage events through the application's analytics instance.
 */
public class AnalyticsLogger {

	public static void logEvent(Activity activity, String category, String action, String label, Long value) {
		logEventForContext(activity, category, action, label, value);
	}

	/**
	 * The event is named after its category; action, label and value go as its parameters. A null
	 * value is left out.
	 */
	public static void logEventForContext(Context context, String category, String action, String label, Long value) {
		Bundle params = new Bundle();
		params.putString("action", action);
		params.putString("label", label);
		if (value != null)
			params.putLong("value", value);
		((FastStrasApplication) context.getApplicationContext()).getAnalytics().logEvent(category, params);
	}

	public static void logActivityStart(Activity activity) {
		// The label is the activity's simple class name, so a screen's start and its stop carry
		// the same label and no value.
		logEventForContext(activity, "screen", "start", activity.getClass().getSimpleName(), null);
	}

	public static void logActivityStop(Activity activity) {
		logEventForContext(activity, "screen", "stop", activity.getClass().getSimpleName(), null);
	}
}

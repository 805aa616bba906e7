/*
 * Launches the app the way the launcher would, against a local CtsServer, and prints the first
 * screen's texts and its visible menu items instead of asserting anything. The proxy properties
 * and the force-http preference are set before the activity is built, so any fetch it starts goes
 * to the server. The main looper is then run for a second of simulated time so posted work can
 * land before the screen is read.
 */
package com.quanora.faststras;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import cts.CtsServer;

/**
 * The start: the host's part of launching the app. It starts the manifest's launcher activity as
 * Android would, with the CTS stand-in as its network, then prints what the screen shows and the
 * menu items it offers. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		CtsServer server = CtsServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The standard http.proxyHost and http.proxyPort properties route plain-http connections
		// through the local server's port.
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		Application app = RuntimeEnvironment.getApplication();
		// the stand-in answers plain http, which the app's own setting asks for
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_force_http", true).commit();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class is resolved by reflection from the manifest's launch intent, so the
		// run follows whatever launcher activity the manifest names.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		System.out.println("== " + activity.getTitle() + " (" + launcher.getSimpleName() + ")");
		System.out.print(AppTestSupport.texts(activity.getWindow().getDecorView()));
		RoboMenu menu = new RoboMenu(activity);
		// Both calls are needed: create inflates the items and prepare may still hide some, which
		// the isVisible check below then skips.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible())
				System.out.println("[menu] " + item.getTitle());
		}
		server.stop();
	}
}

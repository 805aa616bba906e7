/*
 * Shows a screen with the installed version name, read from the package manager and filled into
 * the about_version string.
 */
package com.quanora.faststras.Activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.quanora.faststras.R;
import com.quanora.faststras.ThemeManager;

import base.BaseActivity;

/**
 * The app's name and version.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView, so any theme it sets is already in place
		// when the layout is inflated.
		ThemeManager.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// Stays empty if the package lookup fails, and the label then shows no version.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.lblAboutVersion)).setText(getString(R.string.about_version, versionName));
	}
}

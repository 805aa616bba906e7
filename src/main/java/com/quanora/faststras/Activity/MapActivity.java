package com.quanora.faststras.Activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.quanora.faststras.R;

import app.analytics.AnalyticsLogger;
import app.schedule.ui.ShowcaseHelper;

import base.BaseActivity;

public class MapActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// close the showcase step shown for this screen
		if (ShowcaseHelper.showcaseActive && ShowcaseHelper.currentType == 3) {
			ShowcaseHelper.dismissShowcase();
			AnalyticsLogger.logEvent(this, "ui_action", "showcase_close", "action_" + ShowcaseHelper.currentType, null);
		}
		
		// Any failure while creating the page or its WebView shows an error and closes the screen
		// instead of crashing.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_map);
	
			// enable action bar if possible
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
			// display html page
			WebView mapView = (WebView) findViewById(R.id.webViewMapCts);
			mapView.getSettings().setBuiltInZoomControls(true);
			mapView.getSettings().setUseWideViewPort(false);
	
			// setDisplayZoomControls exists only from API 11.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				mapView.getSettings().setDisplayZoomControls(true);
			}
			// enable zoom
			mapView.getSettings().setSupportZoom(true);
			
			mapView.loadUrl("file:///android_asset/cts_map.html");
			// set initial scale of image
			mapView.setInitialScale(80);
			// set initial scroll
			mapView.scrollTo(850, 850);
		} catch (Exception e) {

			// in case the loading of the WEBVIEW goes wrong
			Toast.makeText(this, R.string.error_map, Toast.LENGTH_LONG).show();
			this.finish();
		}
	}
	
	// allow the action bar home button to make us go back to previous activity
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The home arrow enabled above just closes the screen.
		if (id == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}

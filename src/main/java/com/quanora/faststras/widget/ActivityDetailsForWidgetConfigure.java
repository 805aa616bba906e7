/*
 * Runs the configuration screen for a home-screen widget, both when a widget is first placed and
 * when an existing one is reopened with a "widgetIdForEdit" extra. onCreate resolves the widget
 * id, bindViews fills the form from the bookmark stored for that id, and the save button validates
 * the form and hands a new Bookmark to an ArrivalsThread whose results come back through the
 * static handler. Handler message 10 leads to saveWidget, which stores the bookmark under a
 * per-widget preference key, returns the widget id to the host and asks Widget1Provider to refresh
 * that widget. Static fields (instance, appContext, the dialogs, the save task and the bookmark)
 * are how the static handler and the ad callback reach the most recently created activity.
 */
package com.quanora.faststras.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.quanora.faststras.Activity.MapActivity;
import com.quanora.faststras.R;
import com.quanora.faststras.ThemeManager;

import app.analytics.AnalyticsLogger;
import app.banner.AdManager;
import app.schedule.Bookmark;
import app.schedule.ui.FilterableListAdapter;
import app.schedule.ui.ShowcaseHelper;
import app.schedule.ui.StopCodes;
import arrivals.ArrivalsFetcher;
import arrivals.ArrivalsThread;

public class ActivityDetailsForWidgetConfigure extends Activity {

	private EditText customTitleInput;

	/**
	 * Bookmark read from preferences for this widget, or null for a new widget; onSaveClicked
	 * replaces it and carries its direction choices into the new one.
	 */
	private Bookmark bookmark;
	/**
	 * True only when the launching intent carried a non-zero "widgetIdForEdit"; it picks the
	 * title, the analytics event, the toast text, the focus behaviour and whether Cancel returns a
	 * result.
	 */
	private boolean editMode;
	/**
	 * Set by finishAfterAd before the ad or the save runs; onDestroy checks it so a widget that
	 * was never saved is still finished and refreshed without writing preferences.
	 */
	private boolean widgetSaved;
	/**
	 * Stays INVALID_APPWIDGET_ID (0) until onCreate reads the intent extras; it forms the
	 * preference key and the result extra.
	 */
	private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Shown after a successful save when it has loaded; its onAdOpened callback performs the save.
	 */
	private static InterstitialAd interstitialAd;
	private CheckBox mergeDirectionsCheckBox;
	private LinearLayout customTitleLayout;
	private LinearLayout mergeDirectionLayout;
	private AutoCompleteTextView stationInput;
	private TextView stationCodeView;
	private CheckBox tramCheckBox;
	private CheckBox busCheckBox;

	/**
	 * Cleared by the handler on every message it receives.
	 */
	private static ArrivalsThread saveTask;

	private static ProgressDialog progressDialog;
	private LayoutInflater layoutInflater;
	/**
	 * Code of the chosen stop; bindViews starts it at the empty string so onSaveClicked can test
	 * its length, and setStation only replaces it with a code StopCodes knows.
	 */
	private String stationCode;
	/**
	 * Latest created activity, used by the static handler and the ad listener to call instance
	 * methods.
	 */
	private static ActivityDetailsForWidgetConfigure instance;

	private static AlertDialog alertDialog;

	private static Context appContext;

	private TextView titleView;

	private SharedPreferences preferences;

	private Button saveButton;

	private Button deleteButton;

	private Button cancelButton;

	/**
	 * Unknown codes are ignored, leaving the previous code and label in place. updateInput is
	 * false when the name box already shows the right name, as after picking a suggestion, and
	 * true when the code was typed in the manual dialog.
	 */
	private void setStation(final String code, final boolean updateInput) {
		if (!StopCodes.hasCode(code)) {
			return;
		}
		stationCode = code;
		stationCodeView.setText(stationCode);
		if (updateInput) {
			final String stopName = StopCodes.getName(stationCode);
			stationInput.setText(stopName);
		}
	}

	/**
	 * Marks the widget as saved, then either shows a loaded interstitial, whose onAdOpened saves,
	 * or saves at once, so the save never waits on an ad that has not loaded.
	 */
	private static void finishAfterAd() {
		instance.widgetSaved = true;
		if (!showInterstitialIfLoaded()) {
			instance.saveWidget(true);
		}
	}

	private static boolean showInterstitialIfLoaded() {
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
			return true;
		}
		return false;
	}

	/**
	 * Bookmark being saved; set by startSaveTask and read by the handler's dialogs and by
	 * saveWidget when it writes preferences.
	 */
	private static Bookmark staticBookmark;

	/**
	 * Static so that the save task and the schedule dialog can post to it; it reaches the activity
	 * only through the static appContext, progressDialog, staticBookmark and instance fields.
	 */
	public static final Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// Any message ends the current save task, so the reference is dropped before dispatch.
			saveTask = null;

			switch (msg.what) {
			// Cases 1 and 11 both open the schedule dialog for staticBookmark with this handler;
			// only case 1 also hides the progress dialog.
			case 1: {
				alertDialog = new AlertDialog.Builder(ActivityDetailsForWidgetConfigure.appContext).create();
				ShowcaseHelper.showScheduleDialog(ActivityDetailsForWidgetConfigure.appContext, null, alertDialog, staticBookmark, 9, 3, handler, null);
				if (progressDialog.isShowing()) {
					progressDialog.hide();
				}
				break;
			}

			case 11:
				alertDialog = new AlertDialog.Builder(ActivityDetailsForWidgetConfigure.appContext).create();
				ShowcaseHelper.showScheduleDialog(ActivityDetailsForWidgetConfigure.appContext, null, alertDialog, staticBookmark, 9, 3, handler, null);
				break;

			case 2:
				// The toast depends on the error kind recorded by ArrivalsFetcher: 1 gives the
				// client-connection message, 2 the server-timeout message, any other value the
				// generic web error.
				switch (ArrivalsFetcher.errorType) {
				case 1:
					Toast.makeText(ActivityDetailsForWidgetConfigure.appContext, R.string.error_internet_client, Toast.LENGTH_LONG).show();
					break;
				case 2:
					Toast.makeText(ActivityDetailsForWidgetConfigure.appContext, R.string.error_internet_server_timeout, Toast.LENGTH_LONG).show();
					break;
				default:
					Toast.makeText(ActivityDetailsForWidgetConfigure.appContext, R.string.error_default_web_response_error, Toast.LENGTH_LONG).show();
					break;
				}
				if (progressDialog.isShowing()) {
					progressDialog.hide();
				}
				break;

			case 3:
				if (progressDialog.isShowing()) {
					progressDialog.hide();
				}
				break;

			// This is the only path from the handler to a saved widget.
			case 10:
				finishAfterAd();
				break;

			case 0:
				Toast.makeText(ActivityDetailsForWidgetConfigure.appContext, "Error: Unknown error", Toast.LENGTH_LONG).show();
				if (progressDialog.isShowing()) {
					progressDialog.hide();
				}
				break;
			}

		}
	};

	/**
	 * Builds the station autocomplete from all stop names. Picking a suggestion maps the name back
	 * to its code and hides the keyboard; Enter only hides the keyboard.
	 */
	private void setupStationInput() {
		final FilterableListAdapter<String> stopNameAdapter = new FilterableListAdapter<String>(this, R.layout.autocompletion_layout_1line, StopCodes.getStopNames());
		stationInput.setAdapter(stopNameAdapter);
		// The visible-password variation together with no-suggestions keeps the keyboard from
		// offering its own corrections over the stop list.
		stationInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

		stationInput.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final String stationName = (String) parent.getItemAtPosition(position);
				final String stationCode = StopCodes.getCode(stationName);
				setStation(stationCode, false);
				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(stationInput.getWindowToken(), 0);
			}
		});
		stationInput.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(stationInput.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});
		// A new widget gets focus and a forced keyboard once the view is laid out, hence the post;
		// when editing, bindViews has already filled the name, so any suggestion list it raised is
		// closed instead.
		if (!editMode) {
			stationInput.post(new Runnable() {
				@Override
				public void run() {
					stationInput.requestFocus();

					final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			});
		} else {
			stationInput.dismissDropDown();
		}
	}

	/**
	 * Keeps the bookmark in the static field so the handler and saveWidget can read it after the
	 * task reports back; ShowcaseHelper starts the task together with the progress dialog.
	 */
	private void startSaveTask(final Bookmark bookmark) {
		staticBookmark = bookmark;
		saveTask = new ArrivalsThread(ActivityDetailsForWidgetConfigure.handler, staticBookmark, ActivityDetailsForWidgetConfigure.appContext);
		ShowcaseHelper.startProcessing(ActivityDetailsForWidgetConfigure.appContext, staticBookmark, ActivityDetailsForWidgetConfigure.handler, saveTask, progressDialog);
	}

	/**
	 * With stayInApp true the bookmark is written under "dev.quanora.faststras.widget1_<id>", the
	 * key bindViews reads and Widget1Provider.onDeleted removes, and a created or edited toast is
	 * shown. With false, as from onDestroy, nothing is written and no result is set. Both paths
	 * finish the activity and ask a new Widget1Provider to update this one widget id.
	 */
	private void saveWidget(final boolean stayInApp) {
		if (stayInApp) {
			final Editor editor = preferences.edit();
			editor.putString("dev.quanora.faststras.widget1_" + widgetId, staticBookmark.toPrefString());
			editor.commit();
		}

		if (stayInApp) {
			Toast.makeText(ActivityDetailsForWidgetConfigure.appContext, this.editMode ? R.string.widget_edited : R.string.widget_created, Toast.LENGTH_SHORT).show();
		}
		closeConfigure(stayInApp, false);
		final Widget1Provider widget1Provider = new Widget1Provider();
		final int[] widgetIds = {widgetId};
		widget1Provider.onUpdate(this, AppWidgetManager.getInstance(this), widgetIds);

	}

	/**
	 * Validates the form before building the bookmark: a station name and code must be present, at
	 * least one of tram and bus must be checked, and merged directions need a custom title. Each
	 * failure shows a toast and returns without starting a task.
	 */
	private void onSaveClicked(final View view, final int reminders) {
		final String stationName = stationInput.getText().toString();
		if (stationName.length() == 0 || stationCode.length() == 0) {
			Toast.makeText(ActivityDetailsForWidgetConfigure.appContext, ActivityDetailsForWidgetConfigure.appContext.getString(R.string.please_choose_station), Toast.LENGTH_LONG).show();
			return;
		}

		final boolean stopIsTram = tramCheckBox.isChecked();
		final boolean stopIsBus = busCheckBox.isChecked();
		if (!stopIsTram && !stopIsBus) {
			Toast.makeText(ActivityDetailsForWidgetConfigure.appContext, ActivityDetailsForWidgetConfigure.appContext.getString(R.string.please_choose_type), Toast.LENGTH_SHORT).show();
			return;
		}

		// Maps the two boxes to a mode: both checked gives TOUS and 0, tram only gives TRAM and 1,
		// bus only gives BUS and 2. bindViews reverses this, unchecking tram for 2 and bus for 1.
		String stopType = "TOUS";
		if (!stopIsTram) {
			stopType = "BUS";
		}
		if (!stopIsBus) {
			stopType = "TRAM";
		}
		int mode = 0;
		if (stopType == "TOUS") {
			mode = 0;
		} else if (stopType == "TRAM") {
			mode = 1;
		} else if (stopType == "BUS") {
			mode = 2;
		}

		final boolean mergeDirections = mergeDirectionsCheckBox.isChecked();

		final String customTitle = customTitleInput.getText().toString();
		if (mergeDirections == true && customTitle.length() == 0) {
			Toast.makeText(ActivityDetailsForWidgetConfigure.appContext, ActivityDetailsForWidgetConfigure.appContext.getString(R.string.customBookmarkTitle_error), Toast.LENGTH_SHORT).show();
			return;
		}

		// When editing, the chosen and unchosen directions of the stored bookmark carry over; a
		// new widget starts with empty direction strings.
		if (bookmark != null) {
			bookmark = new Bookmark(stationName, stationCode, mode, 5, 0, bookmark.getUnchosenDirections(), bookmark.getChosenDirections(), true, mergeDirections, customTitle);
		} else {
			bookmark = new Bookmark(stationName, stationCode, mode, 5, 0, "", "", true, mergeDirections, customTitle);
		}
		startSaveTask(bookmark);
	}

	/**
	 * RESULT_OK with the widget id is set only when stayInApp is true; goToHome then also opens
	 * the home screen, as Cancel asks for. finish() runs in every case.
	 */
	private void closeConfigure(final boolean stayInApp, final boolean goToHome) {
		if (stayInApp) {
			final Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_OK, resultValue);
		}
		if (stayInApp && goToHome) {
			final Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		}
		finish();
	}

	private void setupListeners() {
		stationCodeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Tapping the code label opens a dialog prefilled with the current code so a stop
				// code can be typed directly.
				final View dialogView = layoutInflater.inflate(R.layout.station_code_manual, null);

				((EditText) dialogView.findViewById(R.id.editTxtStationCode)).setText(stationCode);
				final AlertDialog alertDialog = new AlertDialog.Builder(ActivityDetailsForWidgetConfigure.appContext)
						.setTitle(R.string.station_code_manual_title)
						.setView(dialogView)
						.setPositiveButton(R.string.btn_ok, new OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// The input is trimmed and lower-cased, then checked character by
								// character: "1234a" becomes "1234", "12a4" shows the code3 error
								// and stops, and "a" becomes empty and shows the code1 error. A
								// code StopCodes does not know shows the code2 error.
								String selectedStationCode = ((EditText) dialogView.findViewById(R.id.editTxtStationCode)).getText().toString().trim().toLowerCase();
								for (int i = 0; i < selectedStationCode.length(); ++i) {
									if (!Character.isDigit(selectedStationCode.charAt(i))) {
										if (i == selectedStationCode.length() - 1) {
											// A single trailing non-digit character is dropped
											selectedStationCode = selectedStationCode.substring(0, selectedStationCode.length() - 1);
											break;
										} else {
											Toast.makeText(ActivityDetailsForWidgetConfigure.appContext, R.string.station_code_manual_error_code3, Toast.LENGTH_LONG).show();
										}
										return;
									}
								}
								if (selectedStationCode.length() == 0) {
									Toast.makeText(ActivityDetailsForWidgetConfigure.appContext, R.string.station_code_manual_error_code1, Toast.LENGTH_SHORT).show();
								} else if (StopCodes.hasCode(selectedStationCode)) {
									setStation(selectedStationCode, true);
									stationInput.dismissDropDown();
								} else {
									Toast.makeText(ActivityDetailsForWidgetConfigure.appContext, R.string.station_code_manual_error_code2, Toast.LENGTH_LONG).show();
								}
							}
						})
						.setNegativeButton(R.string.btn_cancel, new OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
							}
						})
						.create();
				// Keeps the keyboard open as the dialog appears so the code can be typed at once.
				alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				alertDialog.show();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				onSaveClicked(view, 0);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Cancel returns RESULT_OK and goes to the home screen only when editing; a new
				// widget gets no result, so the host removes it.
				closeConfigure(editMode, true);
			}
		});

		// The custom title row is shown only while directions are merged, matching the rule in
		// onSaveClicked.
		mergeDirectionsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				customTitleLayout.setVisibility(isChecked==true ? View.VISIBLE : View.GONE);
			}
		});

		// This screen offers no delete button; Cancel is always shown.
		deleteButton.setVisibility(View.INVISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Must run after onCreate has set widgetId, editMode and preferences, since it uses all three.
	 * It finds the form views, sets the title for add or edit mode, then reads the stored bookmark
	 * for this widget, where "fail" is the default meaning no entry.
	 */
	private void bindViews() {
		stationInput = (AutoCompleteTextView) findViewById(R.id.txtStation);
		if (ThemeManager.getMode() == ThemeManager.ThemeMode.LIGHT) {
			stationInput.setTextColor(Color.BLACK);
		}
		stationCodeView = (TextView) findViewById(R.id.tvStationCode);

		tramCheckBox = (CheckBox) findViewById(R.id.chkTram);
		busCheckBox = (CheckBox) findViewById(R.id.chkBus);

		saveButton = (Button) findViewById(R.id.btn_save);
		deleteButton = (Button) findViewById(R.id.btn_delete);
		cancelButton = (Button) findViewById(R.id.btn_cancel);

		titleView = (TextView) findViewById(R.id.txtViewTitle);
		if (editMode) { //c'est un widget que l'on cherche à modifier
			titleView.setText(R.string.title_widget_edit_cts_bookmark);
			AnalyticsLogger.logEvent(this, "widget_ui_action", "widget_press", "widget_reconfigure", null);

		} else {
			titleView.setText(R.string.title_widget_add_cts_bookmark);
		}

		mergeDirectionLayout = (LinearLayout) findViewById(R.id.linearLayoutForMergeDirection);
		mergeDirectionLayout.setVisibility(View.VISIBLE);

		mergeDirectionsCheckBox = (CheckBox) findViewById(R.id.chkMergeDirectionsIntoOne);
		customTitleLayout = (LinearLayout) findViewById(R.id.linearLayoutForCustomTitle);
		customTitleInput = (EditText) findViewById(R.id.txtCustomTitle);
		// Enter in the title box hides the keyboard and is consumed, so no newline is inserted.
		customTitleInput.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(stationInput.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		Bookmark bookmarkEdit = null;

		stationCode = "";
		Bookmark b = null;

		final String bookmarkStringPos = "dev.quanora.faststras.widget1_"+widgetId;
		final String bookmarkString = preferences.getString(bookmarkStringPos, "fail");
		if (bookmarkString.compareTo("fail") != 0) {
			b = Bookmark.fromPrefString(bookmarkString);
		}


		if (b != null) {
			bookmarkEdit = b;
		}

		bookmark = bookmarkEdit;

		// A stored bookmark fills the form; with none, the form and stationCode stay empty.
		if (bookmarkEdit != null) {
			stationInput.setText(bookmarkEdit.getStationName());
			setStation(bookmarkEdit.getStationCode(), false);

			// Both types start checked; stop type 2 clears tram and 1 clears bus, so type 0 leaves
			// both.
			tramCheckBox.setChecked(true);
			busCheckBox.setChecked(true);
			final int stopType = bookmarkEdit.getStopType();
			if (stopType == 2) {
				tramCheckBox.setChecked(false);
			}
			if (stopType == 1) {
				busCheckBox.setChecked(false);
			}

			mergeDirectionsCheckBox.setChecked(bookmarkEdit.isMergeDirections());
			customTitleInput.setText(bookmarkEdit.getCustomTitle());
			if (bookmarkEdit.isMergeDirections()==true) {
				customTitleLayout.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Starts loading an interstitial each time the activity is created; the listener is what saves
	 * the widget when finishAfterAd shows the ad.
	 */
	private void loadInterstitialAd() {
		interstitialAd = new InterstitialAd(this);
		final String adUnitId = getString(R.string.ad_unit_id_interstitial_widget_create);
		interstitialAd.setAdUnitId(adUnitId);

		interstitialAd.loadAd(AdManager.createAdRequest());
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdOpened() {
				super.onAdOpened();
				instance.saveWidget(true);
			}
		});
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		final AdView adView = (AdView) findViewById(R.id.adView);
		int visibility = View.VISIBLE;
		if (adView == null) {
			return;
		}

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			visibility = View.GONE;
		}

		adView.setVisibility(visibility);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The static fields are set first, because the progress dialog and every later dialog and
		// toast are built from appContext.
		instance = this;
		appContext = ActivityDetailsForWidgetConfigure.this;
		layoutInflater = getLayoutInflater();

		editMode = false;
		widgetSaved = false;

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		progressDialog = ShowcaseHelper.createLoadingDialog(ActivityDetailsForWidgetConfigure.appContext);

		// The edit extra is read first with a default of 0, which equals INVALID_APPWIDGET_ID;
		// only a non-zero value means editing and registers the widget with Widget1Service.
		// Otherwise the standard host extra supplies the id.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
				widgetId = extras.getInt("widgetIdForEdit", 0);
				if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
					widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				} else {
					editMode = true;
					Widget1Service.setEditedWidget(widgetId);
				}
			}
		}

		// Without a widget id the activity finishes with no result.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			closeConfigure(false, false);
		}

		// The theme is applied before super.onCreate and setContentView so the inflated layout
		// uses it.
		ThemeManager.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);

		// bindViews must come first: the listeners and the station input use the views and
		// editMode it prepares.
		bindViews();
		setupListeners();
		setupStationInput();

		AdManager.showBanner(this, R.id.adView);
		loadInterstitialAd();

		// isActiveNetworkMetered and getRestrictBackgroundStatus need Android 7.0; a metered
		// connection with background data restricted gets a scrolling warning dialog plus a short
		// toast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			final ConnectivityManager cm =
					(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm.isActiveNetworkMetered() == true) {
				if (cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) { // background data restricted by data saver
					final AlertDialog alertDialog = new AlertDialog.Builder(ActivityDetailsForWidgetConfigure.appContext).create();
					alertDialog.setTitle(ActivityDetailsForWidgetConfigure.appContext.getText(R.string.widget_config_warning_limited_data_title));

					final ScrollView sv = new ScrollView(ActivityDetailsForWidgetConfigure.appContext);

					final TextView textView = new TextView(ActivityDetailsForWidgetConfigure.appContext);
					textView.setText(ActivityDetailsForWidgetConfigure.appContext.getText(R.string.widget_config_warning_limited_data_text));
					textView.setPadding(5, 5, 5, 5);
					final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
					params.setMargins(10, 10, 10, 10);
					textView.setLayoutParams(params);

					sv.addView(textView);

					sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					sv.setFillViewport(true);

					alertDialog.setView(sv);
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
						}
					});
					alertDialog.show();
					Toast.makeText(ActivityDetailsForWidgetConfigure.appContext, ActivityDetailsForWidgetConfigure.appContext.getText(R.string.widget_config_warning_limited_data_text_short), Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_details_activity, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A widget whose save never completed is still finished and refreshed, but its preferences
		// stay unchanged.
		if (!widgetSaved) {
			instance.saveWidget(false);
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case (R.id.menu_map):
			final Intent intentMap = new Intent(this, MapActivity.class);
			startActivity(intentMap);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsLogger.logActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsLogger.logActivityStop(this);
	}
};

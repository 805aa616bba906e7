/*
 * Lets the user add or edit a stop bookmark: a station is picked by name from an autocomplete list
 * or by typing its code, tram and/or bus is ticked, and the bookmark is then saved or deleted.
 * Saving builds or updates the static bookmark and starts an ArrivalsThread through
 * ShowcaseHelper.startProcessing. Results come back as messages to the static handler, and code
 * 101 writes the bookmark into BookmarksActivity's database and list, then finishes this activity.
 * State is shared through statics here and in BookmarksActivity (detailsAction, selectedBookmark,
 * bookmarkDb). onCreate must assign activityContext and progressDialog before the handler receives
 * any message.
 */
package com.quanora.faststras.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import base.BaseActivity;

public class DetailsActivity extends BaseActivity {

	private LayoutInflater inflater;

	/**
	 * Holds the running fetch thread; the handler clears it on every message it receives.
	 */
	private static ArrivalsThread task = null;
	private static ProgressDialog progressDialog;
	private static AlertDialog dialog;
	/**
	 * Shared between saveBookmark, the handler and the delete dialog; in edit mode bindViews fills
	 * it from BookmarksActivity.selectedBookmark.
	 */
	private static Bookmark bookmark;
	/**
	 * Mode of the pending save: 0 inserts a new row, 1 updates the existing one, -1 means none; it
	 * is set before the task starts and cleared by message 3.
	 */
	private static int action = -1;

	private TextView stationCodeView;
	private TextView titleView;

	private AutoCompleteTextView stationInput;
	private CheckBox tramCheckBox;
	private CheckBox busCheckBox;
	private Button btnSave;
	private Button btnDelete;
	private Button btnCancel;
	private LinearLayout mergeDirectionLayout;

	private String stationCode;
	private Context context;
	/**
	 * Static copy of the activity so the static handler can show toasts and dialogs and finish the
	 * screen.
	 */
	private static Context activityContext;

	/**
	 * Message codes: 0 is an unknown error, 2 shows ArrivalsFetcher's error text, 1 opens the
	 * schedule dialog, 101 stores the bookmark and closes, 3 drops the pending action, and 1011
	 * warns that no direction was chosen.
	 */
	private static final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			task = null;
			switch (msg.what) {
			case 0:
				String message = "Error: Unknown error";
				Toast.makeText(activityContext, message, Toast.LENGTH_LONG).show();
				if (progressDialog.isShowing()) {
					progressDialog.hide();
				}
				break;
			case 2:
				message = ArrivalsFetcher.getErrorMessage(activityContext);
				Toast.makeText(activityContext, message, Toast.LENGTH_LONG).show();
				if (progressDialog.isShowing()) {
					progressDialog.hide();
				}
				break;
			case 1:
				dialog = new AlertDialog.Builder(activityContext).create();
				ShowcaseHelper.showScheduleDialog(activityContext, null, dialog, bookmark, 10, BookmarksActivity.detailsAction, handler, null);
				if (progressDialog.isShowing()) {
					progressDialog.hide();
				}
				break;
			case 101:
				if (progressDialog.isShowing()) {
					progressDialog.hide();
				}
				// Only an add (0) also appends to the list in memory; an edit (1) changes only the
				// stored row.
				if (action == 0) {
					BookmarksActivity.bookmarkDb.insertBookmark(bookmark, null);
					BookmarksActivity.addBookmark(bookmark);
				} else if (action == 1) {
					BookmarksActivity.bookmarkDb.updateBookmark(bookmark, null);
				}
				if (BookmarksActivity.editMode) {
					BookmarksActivity.refreshListView();
				}
				// The cast on the finish call below holds because onCreate assigns this activity
				// to activityContext.
				BookmarksActivity.resetPendingAction();
				BookmarksActivity.checkPendingDialog();
				BookmarksActivity.refreshListView();
				((Activity) activityContext).finish();
				break;
			case 3:
				if (progressDialog.isShowing()) {
					progressDialog.hide();
				}
				action = -1;
				break;
			case 1011:
				Toast.makeText(
						activityContext,
						activityContext.getString(R.string.please_choose_minimum_1_direction),
						Toast.LENGTH_SHORT).show();
				// Reopens the schedule dialog through case 1 so the user can pick a direction
				// again.
				sendEmptyMessage(1);
				break;
			}
		}

	};

	/**
	 * Showing toggles the soft input in forced mode, while hiding needs the window token of the
	 * given view.
	 */
	private void toggleKeyboard(View view, boolean show) {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (show)
		{
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		else {
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	/**
	 * The bookmark is stored in the static field first so the handler sees the same object when
	 * the task reports back.
	 */
	private void startTask(Bookmark bookmark) {
		DetailsActivity.bookmark = bookmark;
		task = new ArrivalsThread(handler, DetailsActivity.bookmark, activityContext );
		ShowcaseHelper.startProcessing(activityContext, DetailsActivity.bookmark, handler, task, progressDialog);
	}
	

	/**
	 * Mode 0 creates a new bookmark and mode 1 edits the static one; any other mode throws. An
	 * empty name or an empty stationCode stops with a toast before anything changes.
	 */
	private void saveBookmark(View view, int mode) throws Exception {
		final String name = stationInput.getText().toString();
		if (name.length() == 0 || stationCode.length() == 0) {
			Toast.makeText(context, context.getString(R.string.please_choose_station), Toast.LENGTH_LONG).show();
			return;
		}
		boolean tramSelected = tramCheckBox.isChecked();
		boolean busSelected = busCheckBox.isChecked();
		int rowCount = SettingsActivity.getDefaultRowCount(context);
		if (tramSelected || busSelected) {
			// Both boxes ticked keeps TOUS (0); only tram ends as TRAM (1); only bus ends as BUS
			// (2). The == checks below match because transportType only ever holds these string
			// literals, which Java interns.
			String transportType = "TOUS";
			if (!tramSelected) {
				transportType = "BUS";
			}
			if (!busSelected) {
				transportType = "TRAM";
			}
			int realMODE = 0;
			if (transportType == "TOUS") {
				realMODE = 0;
			}
			else if (transportType == "TRAM") {
				realMODE = 1;
			}
			else if (transportType == "BUS") {
				realMODE = 2;
			}
			// Recorded before the task starts, because handler case 101 reads it to decide between
			// insert and update.
			action = mode;
			if (mode == 0) {
				bookmark = new Bookmark(name, stationCode, realMODE, rowCount);
			} else if (mode == 1) {
				// has the station changed?
				if (bookmark.getStopType() != realMODE || bookmark.getStationCode().equalsIgnoreCase(stationCode) == false
					|| bookmark.getNbDepartures() != rowCount) {
					// then reset it
					bookmark.reset();
				}
				// the user may have changed these either way
				bookmark.setStopType(realMODE);
				// When the stop type, the code or the row count changed, the bookmark was reset
				// above; the fields are rewritten either way so a renamed station is kept.
				bookmark.setStationCode(stationCode);
				bookmark.setNbDepartures(rowCount);
				bookmark.setStationName(name);
				

			} else {
				throw new Exception("Unknown action to perform");
			}
			startTask(bookmark);
		} else {
			Toast.makeText(context, context.getString(R.string.please_choose_type), Toast.LENGTH_SHORT).show();
		}
	}

	private void setupStationInput() {
    	
    	final FilterableListAdapter<String> adapter = new FilterableListAdapter<String>(this, R.layout.autocompletion_layout_1line, StopCodes.getStopNames());
    	stationInput.setAdapter(adapter);
    	// These flags keep the keyboard from offering its own word suggestions on top of the stop
    	// dropdown.
    	stationInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    	stationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The chosen display name is mapped back to its stop code; false is passed because
				// the field already shows that name.
				String s = (String)parent.getItemAtPosition(position);
				s = StopCodes.getCode(s);
				setStationCode(s, false);
				toggleKeyboard(stationInput, false);
			}
    		
    	});
    	
    	stationInput.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Enter only hides the keyboard and is consumed, so no newline reaches the field.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					toggleKeyboard(stationInput, false);
					return true;
				}
				return false;
			}
		});
    	
    	// When not editing, focus and the keyboard are requested in a posted runnable so they run
    	// after layout. When editing, the prefilled name leaves the dropdown closed.
    	if (BookmarksActivity.detailsAction != 2) {
    		// show the soft keyboard once the view is laid out
    		stationInput.post(new Runnable() {

				@Override
				public void run() {
					stationInput.requestFocus();
					toggleKeyboard(stationInput, true);
				}
    			
    		});

    	} else {
    		stationInput.dismissDropDown();
    	}
	}
	
	private void setupButtons() {
		
		// code button
		stationCodeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// Opens a dialog for typing a stop code by hand, prefilled with the current code.
				final View dialogView = inflater.inflate(R.layout.station_code_manual, null);
				EditText txtStationCode =(EditText) dialogView.findViewById(R.id.editTxtStationCode);
				txtStationCode.setText(stationCode);
				AlertDialog alert = new AlertDialog.Builder(context)
				.setTitle(R.string.station_code_manual_title)
				.setView(dialogView)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// read the entered code
						EditText t = (EditText) dialogView.findViewById(R.id.editTxtStationCode);
						// Digits may be followed by one trailing non-digit, which is dropped. For
						// example "123a" becomes "123", "12a3" fails with error 3, and "a" becomes
						// "" and then fails the empty check with error 1.
						String code = t.getText().toString().trim().toLowerCase();
						
						// digits only, optionally followed by a single trailing
						// non-digit character, which is dropped
						boolean allnumbers = true;
						for (int i = 0; i < code.length(); i++) {
							if (Character.isDigit(code.charAt(i)) == false) {
								allnumbers = false;
								// make sure the non-digit character is at the end
								if (i == code.length()-1) {
									code = code.substring(0, code.length()-1);
									allnumbers = true;
								}
								break;
							}
						}
						if (allnumbers == false) {
							Toast.makeText( context, R.string.station_code_manual_error_code3, Toast.LENGTH_LONG ).show();
							return;
						}
						
						// must not be empty
						if ( code.length() == 0 ) {
							Toast.makeText( context, R.string.station_code_manual_error_code1, Toast.LENGTH_SHORT ).show();
							return;	
						}
								
						// check that the code exists
						if ( StopCodes.hasCode(code) ) {
							
							// display name
							setStationCode(code, true);
							
							// hide dropdown if visible
							stationInput.dismissDropDown();
							
							// Only a code known to StopCodes is applied; setStationCode with true
							// also writes the matching name into the station field.
							AnalyticsLogger.logEventForContext(activityContext, "ui_action", "bookmark_details", "code_button_valid", null);

						} else {
							Toast.makeText( context, R.string.station_code_manual_error_code2, Toast.LENGTH_LONG ).show();
						}
					}

				})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}	
				})
				.create();
				alert.show();
				
				// Brings the keyboard up for the dialog's code field.
				toggleKeyboard(stationCodeView, true);
				
				AnalyticsLogger.logEventForContext(DetailsActivity.activityContext, "ui_action", "bookmark_details", "code_button", null);
			}
		});

		// save button
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				try {
					// editing mode saves as an edit, anything else adds
					int action = BookmarksActivity.detailsAction == 2 ? 1 : 0;
					// saveBookmark's exceptions, including the unknown-mode case, are only printed
					// here, so a failed save leaves the screen open.
					saveBookmark(view, action);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

		btnDelete.setBackgroundResource(ThemeManager.getDiscardIcon());
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// One listener serves both buttons; only the positive one removes the row by id,
				// drops the selected list entry and closes the screen.
				final DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						if (button == DialogInterface.BUTTON_POSITIVE) {
							// remove the bookmark
							BookmarksActivity.bookmarkDb.removeBookmark(bookmark.getId());
							BookmarksActivity.removeSelected();
							BookmarksActivity.checkPendingDialog();
							finish();
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getText(R.string.btn_delete));
				builder.setMessage(context.getText(R.string.are_you_sure))
				.setPositiveButton(context.getText(R.string.btn_yes),
						yesNoListener).setNegativeButton(context.getText(R.string.btn_no),
								yesNoListener).show();
			}
		});
		// cancel button
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Leaving without saving still lets BookmarksActivity run its pending-dialog
				// check.
				BookmarksActivity.checkPendingDialog();
				finish();
			}

		});

		// Show/hide buttons depending on action
		if (BookmarksActivity.detailsAction == 1) {
			// Add mode (1) hides delete and edit mode (2) hides cancel; any other value leaves
			// both as the layout defines them.
			btnDelete.setVisibility(View.INVISIBLE);
			btnCancel.setVisibility(View.VISIBLE);
		} else if (BookmarksActivity.detailsAction == 2) {
			btnDelete.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.INVISIBLE);
		}
	}
	
	private void bindViews() {
		// look up the views
		stationInput = (AutoCompleteTextView) findViewById(R.id.txtStation);
		stationCodeView = (TextView) findViewById(R.id.tvStationCode);
		
		if (ThemeManager.getMode() == ThemeManager.ThemeMode.LIGHT) {
			stationInput.setTextColor(Color.BLACK);
		}
		
		
		tramCheckBox = (CheckBox) findViewById(R.id.chkTram);
        busCheckBox = (CheckBox) findViewById(R.id.chkBus);
    	btnSave = (Button) findViewById(R.id.btn_save);
    	btnDelete = (Button) findViewById(R.id.btn_delete);
    	btnCancel = (Button) findViewById(R.id.btn_cancel);
    	titleView = (TextView) findViewById(R.id.txtViewTitle);
    	mergeDirectionLayout = (LinearLayout)findViewById(R.id.linearLayoutForMergeDirection);
    	// The merge-direction option is always hidden on this screen.
    	mergeDirectionLayout.setVisibility(View.GONE);
    	
    	if (BookmarksActivity.detailsAction == 2) {
    		titleView.setText(R.string.title_edit_cts_bookmark);
    	}


    	// prepare layout
    	stationCode = "";
    	// Edit mode prefills the form from the selected bookmark. Stop type 0 leaves both boxes
    	// ticked, 1 unticks bus and 2 unticks tram, mirroring the mapping in saveBookmark.
    	if ( BookmarksActivity.detailsAction == 2 ) {
    		//fill the fields with the bookmark data
    		bookmark = BookmarksActivity.selectedBookmark;

    		stationInput.setText(bookmark.getStationName());
    		setStationCode(bookmark.getStationCode(), false );

    		// both checked by default
    		tramCheckBox.setChecked(true);
    		busCheckBox.setChecked(true);
    		int mode = bookmark.getStopType();
    		if (mode == 2) {
    			tramCheckBox.setChecked(false);
    		}
    		if (mode == 1) {
    			busCheckBox.setChecked(false);
    		}
    		// The code is shown even when setStationCode ignored it as unknown; stationCode then
    		// stays empty, and saving stops with the choose-station toast.
    		stationCodeView.setText(bookmark.getStationCode());

    	}
	}
	
	
	/**
	 * Codes not known to StopCodes are ignored and the previous code is kept.
	 */
	private void setStationCode(String code, boolean updateInput) {
		if (!StopCodes.hasCode(code)) {
			return;
		}
		
		stationCode = code;
		stationCodeView.setText(code);
		
		if (updateInput) {
			String name = StopCodes.getName(stationCode);
			stationInput.setText(name);
		}
	}
	
	
	@Override
    public void onConfigurationChanged( Configuration newConfig ) {
    	
    	super.onConfigurationChanged( newConfig );
    	
        // The banner is rebuilt after rotation and other configuration changes.
        AdManager.replaceWithBanner(this, R.id.adView, AdManager.AdPlacement.DetailsActivity);
    }
	
	/**
	 * Statics, the theme and the loading dialog are set before super.onCreate. bindViews must run
	 * before the two setup methods, because they use the views and the bookmark it fills in.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		
		// close the showcase step shown for this screen
		if (ShowcaseHelper.showcaseActive && ShowcaseHelper.currentType == 0) {
			ShowcaseHelper.dismissShowcase();
			AnalyticsLogger.logEvent(this, "ui_action", "showcase_close", "action_" + ShowcaseHelper.currentType, null);
		}
		
		// Clears any action left pending in BookmarksActivity before this screen starts a new one.
		BookmarksActivity.resetPendingAction();
		context = this;
		inflater = this.getLayoutInflater();
		activityContext = this;
		ThemeManager.applyTheme(this);
		progressDialog = ShowcaseHelper.createLoadingDialog(activityContext);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		bindViews();
		setupButtons();
		setupStationInput();
		AdManager.showBanner(this, R.id.adView);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_details_activity, menu);
		return true;
	}
	
	// open map when selecting the map menu item
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Hides the keyboard before opening the map; the item still falls through to the
		// superclass.
		if ( id == R.id.menu_map) {
			toggleKeyboard(stationInput, false);
			startActivity(new Intent(this, MapActivity.class));
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
        super.onDestroy();
        
        // The static dialog is dismissed so it does not stay attached to the destroyed window.
        if (progressDialog != null)
        	progressDialog.dismiss();
    }
    

}

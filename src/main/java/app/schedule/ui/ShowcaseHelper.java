/*
 * Shows first-run tutorial overlays on the bookmarks screen and builds the schedule popup and
 * loading flow for a bookmark. findFirstAllowedType picks the first tutorial in allowedTypes that
 * SettingsActivity has not recorded as shown and stores it in currentType. showShowcase then shows
 * an overlay for that type, either at once or after layout. The static fields showcaseActive,
 * showcaseView and currentType are shared: canShowMenuItem reads them to hide other menu items,
 * and completeShowcase records the type as shown and hides the overlay. showScheduleDialog and
 * startProcessing report the user's choices and the loading outcome to a Handler as numeric
 * message codes.
 */
package app.schedule.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AnalyticsLogger;
import app.bookmarks.BookmarkDbHelper;
import app.schedule.Bookmark;
import app.schedule.DisplayItem;
import arrivals.ArrivalsThread;
import showcase.ShowcaseTarget;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.quanora.faststras.Activity.BookmarksActivity;
import com.quanora.faststras.Activity.ReminderActivity;
import com.quanora.faststras.Activity.SettingsActivity;
import com.quanora.faststras.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so the fields below are shared by every caller in the process.
 */
public class ShowcaseHelper {
	/**
	 * Set true only after showShowcaseView shows an overlay and false in hideShowcase; while
	 * false, canShowMenuItem lets every menu item show.
	 */
	public static boolean showcaseActive = false;
	/**
	 * Stays null until the first overlay is built; hideShowcase calls hide on it without a check,
	 * so an overlay must exist before completeShowcase(false) runs.
	 */
	private static ShowcaseView showcaseView = null;


	/**
	 * Holds -1 when no tutorial is pending; findFirstAllowedType writes it, and showShowcaseView,
	 * completeShowcase and canShowMenuItem read it.
	 */
	public static int currentType = -1;
	/**
	 * Array order is the order tutorials are offered; type 1 is not listed, so
	 * findFirstAllowedType never picks it even though buildShowcaseInfo and isTutoTypeAllowed
	 * handle it.
	 */
	private static final int[] allowedTypes = new int[] {
			0, // TUTO_ID_ADD_1ST_BOOKMARK
			2, // TUTO_ID_REMINDERLIST
			3, // TUTO_ID_MAP
	};

	/**
	 * Example: with type 0 already recorded as shown, findFirstAllowedType returns 2, so
	 * info.count is R.id.menu_reminders and enabled is true, and the overlay waits for layout.
	 */
	public static void showShowcase(Context activity) {
		int tutoTypeToDisplay = findFirstAllowedType(activity);
		if (tutoTypeToDisplay == -1) return;

		DisplayItem info = buildShowcaseInfo(tutoTypeToDisplay);

		// A visible overlay is hidden first so that the old showcaseView is closed before the
		// field is replaced.
		if (showcaseActive) {
			hideShowcase();
		}
		// With enabled false the target is resolved through its item id right away; of the types
		// buildShowcaseInfo fills, only type 1 has enabled false.
		if (!info.enabled) {
			showShowcaseAt(activity, null, info.count, -1, -1, 0.3f);
		} else {
			// The cast requires the Context passed in to be an Activity.
			showShowcaseWhenLaidOut((Activity) activity, info.count);
		}
	}


	/**
	 * Returns the dialog unshown; startProcessing shows it through showLoadingDialogSafely.
	 */
	public static ProgressDialog createLoadingDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(context.getString(R.string.please_wait));
		dialog.setMessage(context.getString(R.string.loading_schedules));
		return dialog;
	}


	/**
	 * With no pending type every item is visible; otherwise only the single target id that
	 * getMenuItemIds gives for currentType is.
	 */
	private static boolean isMenuVisible(int menuItemId) {
		if (currentType == -1)
			return true;

		List<Integer> ids = getMenuItemIds(currentType);
		return ids.contains(menuItemId);
	}

	private static void hideShowcase() {
		showcaseActive = false;
		showcaseView.hide();
	}

	public static void dismissShowcase() {
		boolean doNotHide = false;
		completeShowcase(doNotHide);
	}

	/**
	 * Recording currentType makes findFirstAllowedType skip it on the next call; passing true
	 * records it but leaves the overlay on screen.
	 */
	public static void completeShowcase(boolean doNotHide) {
		SettingsActivity.addShowcaseTutoId(BookmarksActivity.context, currentType);

		if (!doNotHide)
			hideShowcase();
	}


	/**
	 * A null bookmark or handler shows toast 1001 or 1002 (both if both are null) and returns
	 * before any dialog is shown.
	 */
	public static void startProcessing(Context p_context, Bookmark bookmark, Handler handler, ArrivalsThread arrivals, ProgressDialog pd) {
		if (bookmark == null || handler == null) {
			if (bookmark == null) Toast.makeText(p_context, p_context.getString(R.string.technical_error) + " 1001", Toast.LENGTH_SHORT).show();
			if (handler == null) Toast.makeText(p_context, p_context.getString(R.string.technical_error) + " 1002", Toast.LENGTH_SHORT).show();
			return;
		}

		// The dialog is shown before its key listener is attached; a null pd skips both.
		showLoadingDialogSafely(pd);
		if (pd != null) {
			// The back key cancels the arrivals thread, posts code 3 and then stops the thread;
			// this listener does not dismiss pd itself, and any exception is swallowed.
			pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						try {
							if (arrivals != null) {
								arrivals.cancel();
								Message msg = handler.obtainMessage(3, "Process aborted!");
								handler.sendMessage(msg);

								arrivals.stop();
							}

						} catch (Exception e_dialog) {
						}
					}
					return true; // the event is always consumed
				}
			});
		}


		// Fresh cached data is reported at once with code 1 and no thread starts; otherwise the
		// arrivals thread is started, and with null arrivals no message is sent.
		if (!bookmark.needsRefresh(p_context)) {
			Message msg;
			msg = handler.obtainMessage(1, "Parsing and computing ended successfully !");
			handler.sendMessage(msg);
		} else {
			if (arrivals != null) {
				arrivals.start();
			}
		}

	}

	
	/**
	 * DisplayItem fields are reused here: name is the title, value the text, count the target view
	 * id, enabled means wait for layout. An unknown id returns an unfilled item.
	 * BookmarksActivity.context must be set.
	 */
	public static DisplayItem buildShowcaseInfo(int tutoId) {

		DisplayItem di = new DisplayItem();

		switch(tutoId) {
			case 0:
				di.name = BookmarksActivity.context.getString(R.string.showcase_add1stBookmark_title);
				di.value = BookmarksActivity.context.getString(R.string.showcase_add1stBookmark_text);
				// These target ids match those in getMenuItemIds, so the two switches must be
				// changed together.
				di.count = R.id.menu_add;
				di.enabled = true;
				di.description = BookmarksActivity.class.getSimpleName();
				di.selected = true;
				break;

			case 1:
				di.name = BookmarksActivity.context.getString(R.string.showcase_reminderfrompopup_title);
				di.value = BookmarksActivity.context.getString(R.string.showcase_reminderfrompopup_text);
				di.count = R.id.btn_bell;
				di.enabled = false;
				di.description = BookmarksActivity.class.getSimpleName();
				di.selected = false;
				break;

			case 2:
				di.name = BookmarksActivity.context.getString(R.string.showcase_reminderlist_title);
				di.value = BookmarksActivity.context.getString(R.string.showcase_reminderlist_text);
				di.count = R.id.menu_reminders;
				di.enabled = true;
				di.description = BookmarksActivity.class.getSimpleName();
				di.selected = true;
				break;

			case 3:
				di.name = BookmarksActivity.context.getString(R.string.showcase_map_title);
				di.value = BookmarksActivity.context.getString(R.string.showcase_map_text);
				di.count = R.id.menu_map;
				di.enabled = true;
				di.description = BookmarksActivity.class.getSimpleName();
				di.selected = true;
				break;

			default:
				break;
		}

		return di;
	}


	/**
	 * Example: if ids {0, 2} are recorded, 0 and 2 are skipped, 3 is allowed and returned; if all
	 * three are recorded the result is -1. currentType is overwritten even with -1, which clears
	 * the state canShowMenuItem reads.
	 */
	public static int findFirstAllowedType(Context context) {
		int[] shownTutoIds = SettingsActivity.getShowcaseTutoIds(context);
		int firstTutoType = -1;
		boolean foundFirstTutoType = false;
		for (int i = 0; i < allowedTypes.length; i++) {
			if (TransitUtils.containsInt(shownTutoIds, allowedTypes[i]))
				continue;

			// the first type not shown yet decides; an unknown type stops the search
			foundFirstTutoType = isTutoTypeAllowed(allowedTypes[i]);
			if (foundFirstTutoType) {
				firstTutoType = allowedTypes[i];
			}
			break;
		}

		currentType = firstTutoType;

		return firstTutoType;
	}


	/**
	 * Types 0 to 3 are allowed and any other value is not.
	 */
	private static boolean isTutoTypeAllowed(int type) {
		switch(type) {
			case 0: // TUTO_ID_ADD_1ST_BOOKMARK
				return true;

			case 1: // TUTO_ID_REMINDERFROMPOPUP
				return true;

			case 2: // TUTO_ID_REMINDERLIST
				return true;

			case 3: // TUTO_ID_MAP
				return true;

			default:
				return false;
		}
	}

	/**
	 * Returns false only while an overlay is active and the id is not its target; example:
	 * currentType 3 and active means only R.id.menu_map is shown.
	 */
	public static boolean canShowMenuItem(int menuItemId) {
		if (currentType == -1) return true;

		if (!showcaseActive) return true;

		return isMenuVisible(menuItemId);
	}


	/**
	 * An unknown id returns an empty list, so isMenuVisible then hides every item.
	 */
	private static List<Integer> getMenuItemIds(int tutoId) {
		List<Integer> t = new ArrayList<Integer>();

		int id = -1;
		switch(tutoId) {
			case 0:
				id = R.id.menu_add;
				break;

			case 1:
				id = R.id.btn_bell;
				break;

			case 2:
				id = R.id.menu_reminders;
				break;

			case 3:
				id = R.id.menu_map;
				break;

			default:
				return t;
		}

		t.add(id);

		return t;
	}
	
	public static void trackEvent(Context p_context, String p_eventName, int tutoIndex) {
	}

	/**
	 * Fills the dialog's title, schedule view, buttons and back-key handling, then shows it. Type
	 * 7 gets reminder, edit and destination buttons and a Back/Update pair, type 8 a Delete
	 * button, type 10 a Cancel button, and type 9 skips the list reset on back. Choices are
	 * reported to the handler as codes 10, 11, 101, 1011, 102 and 103.
	 */
	public static void showScheduleDialog(
			final Context context,
			LayoutInflater pInflater, 
			final AlertDialog dialog, 
			final Bookmark bookmark, 
			final int type, 
			final int mode,
			final Handler handler, 
			final ArrayList<String> clickableUrl) {
		String s_schedule_title = bookmark.getStationName();

		// In widget mode every type except 7 gets a subtitle asking for directions, worded by
		// whether directions are merged.
		if (type != 7 && bookmark.isWidgetMode()) {
			if (!bookmark.isMergeDirections()) {
				s_schedule_title = s_schedule_title + "\n" + "-" + context.getString(R.string.subtitle_choose_directions_for_widget) + "-";
			} else {
				s_schedule_title = s_schedule_title + "\n" + "-" + context.getString(R.string.subtitle_choose_directions) + "-";
			}
		}

		// A null inflater yields a plain text title and none of the title buttons.
		if (pInflater == null) {
			dialog.setTitle(s_schedule_title);
		} else {
			View tView = pInflater.inflate(R.layout.schedules_popup_layout_title_departures, null);
			TextView tv_schedule_title = (TextView)tView.findViewById(R.id.lbl_title);
			tv_schedule_title.setText(s_schedule_title);

			final Button btn_reminder = (Button)tView.findViewById(R.id.btn_bell);
			final Button btn_edit = (Button)tView.findViewById(R.id.btn_edit);
			final Button btn_edit_dest = (Button)tView.findViewById(R.id.btn_edit_destinations);
			if (type == 7) {
				btn_reminder.setVisibility(View.VISIBLE);
				btn_edit.setVisibility(View.VISIBLE);
				btn_edit_dest.setVisibility(View.VISIBLE);

				// set the reminder button design according to whether or not there is a reminder set for this bookmark
				BookmarkDbHelper bookmarkDb = new BookmarkDbHelper(context);
				int parentBookmarkUid = bookmark.getId();
				// Any reminder for this bookmark id switches the bell to its active drawable.
				final int reminderCount = bookmarkDb.getRemindersForBookmark(parentBookmarkUid, true, null).size();
				if (reminderCount > 0) {
					btn_reminder.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ic_bell_active));
				}

				btn_reminder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Each title button cancels the dialog before logging and navigating away.
						dialog.cancel();
						AnalyticsLogger.logEventForContext(context, "ui_action", "bookmark_button_press", "reminder_button", null);

						Intent i = new Intent(context, ReminderActivity.class);
						i.putExtra(ReminderActivity.KEY_REMINDER_ACTIVITY_BOOKMARK_ID, bookmark.getId());
						context.startActivity(i);
					}
				});

				btn_edit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.cancel();
						AnalyticsLogger.logEventForContext(context, "ui_action", "bookmark_button_press", "edit_button", null);

						BookmarksActivity.openDetails();
					}
				});

				btn_edit_dest.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.cancel();
						AnalyticsLogger.logEventForContext(context, "ui_action", "bookmark_button_press", "edit_destinations_button", null);

						BookmarksActivity.instance.reopenSelected();
					}
				});
			} else {
				btn_reminder.setVisibility(View.GONE);
				btn_edit.setVisibility(View.GONE);
				btn_edit_dest.setVisibility(View.GONE);
			}

			dialog.setCustomTitle(tView);
		}

		ScrollView sv = bookmark.buildSchedulesView(context, type, bookmark.isWidgetMode(), bookmark.isMergeDirections(), clickableUrl);

		// True exactly when the bookmark has no schedules; the button setup below branches on it.
		boolean isOldCacheAvailable = !bookmark.hasSchedules();

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		// warn that the shown schedules come from an old cache
		if (!bookmark.isUpToDate() && bookmark.hasSchedules()) {
			// Falls back to an inflater from the context when none was passed, so the warning
			// appears either way.
			View tViewb = (pInflater != null ? pInflater : LayoutInflater.from(context)).inflate(R.layout.schedules_popup_layout_warning_no_internet_old_cache, null);
			TextView tv_lastUpdateContent = (TextView)tViewb.findViewById(R.id.tvLastUpdateDateTime);
			String lastUpdateDateTime = bookmark.getLastUpdateDateTime();
			tv_lastUpdateContent.setText(lastUpdateDateTime);
			linearLayout.addView(tViewb);
		}


		// Added after the optional warning so the warning sits above the schedules.
		linearLayout.addView(sv);

		dialog.setView(linearLayout);

		if (bookmark.isWidgetMode()) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// With no schedules OK does nothing, and no Cancel button is added
							// either.
							if (isOldCacheAvailable) {
								return;
							}

							int totalChecked = 0;
							for (String routeId : bookmark.directionCheckBoxes.keySet()) {
								if (bookmark.directionCheckBoxes.get(routeId).isChecked()) {
									totalChecked++;
								}
							}

							// Accepts exactly one checked direction, or one or more when
							// directions are merged. Example: merge off with 2 checked shows
							// please_choose_only_1_direction; merge on with 0 checked shows
							// please_choose_minimum_1_direction.
							if (totalChecked == 1 || (totalChecked >= 1 && bookmark.isMergeDirections())) {
								if (totalChecked > 0) {
									// Earlier selections are cleared and the bookmark saved before
									// the checked routes are selected again.
									bookmark.clearSelectedRouteDirections();
								}

								bookmark.save();

								for (String routeId : bookmark.directionCheckBoxes.keySet()) {
									if (bookmark.directionCheckBoxes.get(routeId).isChecked()) {
										bookmark.selectRouteDirection(routeId);
									}
								}

								if (!bookmark.isMergeDirections()) { // reset routeDir if we only want 1 routeDir
									bookmark.setRouteDirection("");
								}

								Message msg = handler.obtainMessage(10, "Parsing and computing ended successfully for Widget configuration!");
								handler.sendMessage(msg);
							} else {
								int toastMessage = R.string.please_choose_1_direction;
								if (bookmark.isMergeDirections()) {
									toastMessage = R.string.please_choose_minimum_1_direction;
								} else if (totalChecked > 1) {
									toastMessage = R.string.please_choose_only_1_direction;
								}

								// Code 11 carries the string resource id as its object, and the
								// same text is also toasted here.
								Message msg = handler.obtainMessage(11, Integer.valueOf(toastMessage));
								handler.sendMessage(msg);
								Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
							}
						}
					});

			if (!isOldCacheAvailable) {
				dialog.setButton2(context.getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
			}
		} else {
			// Type 7 gets Back; mode 1 gets Add, or Add anyway when there are no schedules;
			// anything else gets OK.
			String okButton = "";
			if (type != 7) {
				if (isOldCacheAvailable && mode == 1) {
					okButton = context.getString(R.string.btn_add_anyway);
				} else if (mode == 1) {
					okButton = context.getString(R.string.btn_add);
				} else {
					okButton = context.getString(R.string.btn_ok);
				}
			} else {
				okButton = context.getString(R.string.btn_back);
			}

			dialog.setButton(DialogInterface.BUTTON_POSITIVE, okButton,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Acts only for types other than 7, and only when schedules exist or
							// mode is 1.
							if (type != 7 && (!isOldCacheAvailable || mode == 1)) {
								int totalChecked = 0;
								if (type != 7) {
									boolean anyChecked = false;
									for (String routeId : bookmark.directionCheckBoxes.keySet()) {
										if (bookmark.directionCheckBoxes.get(routeId).isChecked()) {
											anyChecked = true;
											break;
										}
									}


									// Unchecked routes are added to the hidden set and checked
									// ones removed from it; with nothing checked the hidden set is
									// left as it was. Example: A checked and B unchecked hides B,
									// unhides A and gives totalChecked 1, so code 101 is sent.
									if (anyChecked) {
										for (String routeId : bookmark.directionCheckBoxes.keySet()) {
											boolean routeDirCheckedTmp = bookmark.directionCheckBoxes.get(routeId).isChecked();
											if (!routeDirCheckedTmp) {
												if (!bookmark.getHiddenDirections().contains(routeId)) {
													bookmark.hideRouteDirection(routeId);
												}
											} else {
												totalChecked++;

												if (bookmark.getHiddenDirections().contains(routeId)) {
													bookmark.getHiddenDirections().remove(routeId);
												}
											}
										}

										bookmark.save();

										for (String routeId : bookmark.directionCheckBoxes.keySet()) {
											if (bookmark.directionCheckBoxes.get(routeId).isChecked()) {
												bookmark.selectRouteDirection(routeId);
											}
										}
									}
								}


								Message msg;
								// Nothing checked sends 1011, except when there are no schedules
								// and mode is 1, which sends 101.
								if (totalChecked <= 0 && (!isOldCacheAvailable || mode != 1)) {
									if (type == 7) {
										return;
									}
									msg = handler.obtainMessage(1011);
								} else {
									msg = handler.obtainMessage(101);
								}
								handler.sendMessage(msg);
							}
						}});

			if (type == 7) {
				dialog.setButton2(context.getString(R.string.update_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								Message msg = handler.obtainMessage(102);
								handler.sendMessage(msg);
							}
						});
			}

			if (type != 7) {
				String dialog_negative_button_name = "";
				if (type == 8) {
					dialog_negative_button_name = context.getString(R.string.btn_delete);
				} else if (type == 10 && (!isOldCacheAvailable || mode == 1)) {
					dialog_negative_button_name = context.getString(R.string.btn_cancel);
				}

				// An empty name means no type or mode matched, so no negative button is added.
				if (dialog_negative_button_name.length() > 0) {
					dialog.setButton2(dialog_negative_button_name,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Message msg = handler.obtainMessage(103);
									handler.sendMessage(msg);
								}
							});
				}
			}
		}

		// handle back button click on popup
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				//Handle the back button
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Except for type 9, back leaves edit mode, clears the pending action and
					// refreshes the list before cancelling; true is returned for every key.
					if (type != 9) {
						if (BookmarksActivity.editMode) {
							BookmarksActivity.toggleEditMode();
						}

						BookmarksActivity.resetPendingAction();
						BookmarksActivity.refreshListView();
					}

					dialog.cancel();
				}
				return true;
			}
		});


		// A failure from show is logged and reported by toast instead of propagating.
		try {
			dialog.show();
		} catch (Exception e_show_schedules_popup_crash) {
			Log.e("showPopUpInfoCTS()", "pAlertDialog.show(); crash. Ex: " + e_show_schedules_popup_crash.getMessage());
			Toast.makeText(context, context.getText(R.string.error_occured_try_again), Toast.LENGTH_SHORT).show();
		}


		// warn that the shown schedules come from an old cache
		if (!bookmark.isUpToDate() && bookmark.hasSchedules()) {
			// This toast runs even if show failed above.
			Toast.makeText(context, bookmark.getOutdatedMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A null dialog is skipped and any exception from show is swallowed.
	 */
	private static void showLoadingDialogSafely(ProgressDialog pd) {
		if (pd != null) {
			try {
				pd.show();
			} catch (Exception e_show) {
			}
		}
	}


	////////////////////   SHOW_CASE ////////////////////

	private static void showShowcaseAt(Context context, View viewTarget, int itemId, int x, int y, float scaleMultiplier) {
		// Below Honeycomb nothing is shown and showcaseActive stays false.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) return;

		// A view target wins over an item id, and an item id wins over coordinates.
		ShowcaseTarget showcaseTarget;
		if (viewTarget != null) {
			showcaseTarget = new ShowcaseTarget(viewTarget);
		} else if (itemId != -1) {
			showcaseTarget = new ShowcaseTarget(itemId, (Activity) context);
		} else {
			showcaseTarget = new ShowcaseTarget(x, y);
		}

		ShowcaseHelper.showShowcaseView(context, showcaseTarget, scaleMultiplier);
	}

	/**
	 * Title and text come from buildShowcaseInfo(currentType), so nothing is shown when
	 * currentType is -1. The button sits at the bottom left, and showcaseActive is set only after
	 * show.
	 */
	@SuppressLint("NewApi")
	// Checks the Android version before calling new APIs
	private static void showShowcaseView(final Context context, ShowcaseTarget showcaseTarget, float scaleMultiplier) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) return;

		if (currentType == -1) return;

		// put the button on bottom left corner
		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The margin is 12 dp in pixels; example: density 2.0 gives 24 px on each side.
		int margin = Float.valueOf(context.getResources().getDisplayMetrics().density * 12).intValue();
		lps.setMargins(margin, margin, margin, margin);

		DisplayItem di = buildShowcaseInfo(currentType);


		ShowcaseView.Builder builder = new ShowcaseView.Builder((Activity) context, true)
				.setTarget(showcaseTarget)
				.setContentTitle(di.name)
				.setContentText(di.value)
				.setStyle(R.style.ShowcaseView_Strong)

				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// dismissShowcase does not change currentType, so the logged label still
						// names the finished tutorial.
						dismissShowcase();
						AnalyticsLogger.logEventForContext(context, "ui_action", "showcase_close", "ok_" + currentType, null);
					}
				})
				.setShowcaseEventListener(new OnShowcaseEventListener() {
					@Override
					public void onShowcaseViewHide(ShowcaseView showcaseView) {

					}

					@Override
					public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
					}

					@Override
					public void onShowcaseViewShow(ShowcaseView showcaseView) {
					}
				});

		showcaseView = builder.build();
		showcaseView.setButtonPosition(lps);
		showcaseView.show();
		showcaseActive = true;
	}

	/**
	 * Runs on each layout pass until the target view exists. It then showcases the view's centre
	 * and removes itself; if the view never appears, the listener stays registered.
	 */
	private static void showShowcaseWhenLaidOut(final Activity activity, final int viewId) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) return;

		final View decor = activity.getWindow().getDecorView();
		decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				View root = activity.findViewById(viewId);
				boolean shown = false;
				if (root != null) {
					int[] l = new int[2];
					root.getLocationInWindow(l);
					// Example: a view at window position (100, 40) sized 60 by 40 gives a centre
					// of (130, 60).
					int x = l[0] + root.getWidth() / 2;
					int y = l[1] + root.getHeight() / 2;

					// A null view and item id -1 make showShowcaseAt use the coordinates.
					showShowcaseAt(activity, null, -1, x, y, 0.3f);
					shown = true;
				}

				if (shown) {
					if (decor.getViewTreeObserver().isAlive()) {
						// removeOnGlobalLayoutListener exists only from Jelly Bean on, so older
						// versions use the deprecated removeGlobalOnLayoutListener.
						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							decor.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} else {
							decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				}
			}
		});
	}

}

/*
 * Shows the user's saved bookmarks in a drag-and-drop list and, on a tap, long press or
 * notification launch, starts an ArrivalsThread for the chosen bookmark through
 * ShowcaseHelper.startProcessing. A single static handler then reacts to message codes by opening
 * the schedule dialog, saving, confirming a deletion or starting the request again. Most state
 * lives in static fields (selected bookmark, adapter, list view, database helper, context, pending
 * action), so the handler, the listeners and the static helpers reach it without an instance;
 * onCreate must run first to fill them. onCreate loads the bookmarks only while the static list is
 * null or empty, then chooses between the empty-list tutorial panel and the list, and handles
 * version news and showcases. onResume re-checks whether the list is empty and shows inline tips,
 * and the menu depends on edit mode and on whether any bookmark exists.
 */
package com.quanora.faststras.Activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanora.faststras.DragAndDropList.FastStrasListView;
import com.quanora.faststras.FastStrasApplication;
import com.quanora.faststras.R;
import com.quanora.faststras.ThemeManager;

import app.schedule.Bookmark;
import app.schedule.DisplayItem;
import app.schedule.ui.ShowcaseHelper;
import app.schedule.ui.TransitUtils;
import app.bookmarks.BookmarkDbHelper;
import app.banner.AdManager;
import app.analytics.AnalyticsLogger;
import adapters.BookmarkAdapter;
import arrivals.ArrivalsFetcher;
import arrivals.ArrivalsThread;
import base.BaseActivity;
import compat.PermissionCompat;
import listeners.DragListener;
import listeners.DropListener;
import listeners.ItemSelectionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * onCreate overwrites the static instance, context and activity fields with the newest activity,
 * so the static members always act on the last one created.
 */
public class BookmarksActivity extends BaseActivity
{
    /**
     * Built once when the class loads. Every arrivals request on this screen is given this same
     * handler, so it works only through the static fields and not through any particular activity
     * instance.
     */
    private static final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Runs before any branch: the finished thread reference is dropped and reset is called
            // on the current bookmark. selectedBookmark must therefore be non-null whenever any
            // message arrives.
            arrivalsThread = null;
            selectedBookmark.reset();

            switch (msg.what)
            {
                case 0: // Unknown Error.
                    Toast.makeText(context, "Error: Unknown error", Toast.LENGTH_LONG).show();

                    // hide keeps the loading dialog object so later requests can reuse it; it is
                    // only dismissed in onDestroy.
                    if (progressDialog.isShowing())
                        progressDialog.hide();
                    break;

                case 1:
                case 2:
                    // Code 2 marks the bookmark as not updated and gives it the fetch error text.
                    // It then falls through to show the same schedule dialog as code 1.
                    if (msg.what == 2)
                    {
                        selectedBookmark.setUpdated(false);

                        selectedBookmark.setErrorMessage(ArrivalsFetcher.getErrorMessage(context));

                        if (progressDialog.isShowing())
                            progressDialog.hide();
                    }

                    // A new dialog is built for each result and kept in infoDialog, which
                    // onConfigurationChanged checks to see whether a dialog is on screen.
                    infoDialog = new AlertDialog.Builder(context).create();

                    // Starts empty and is read after showScheduleDialog returns, so any stops the
                    // helper adds to it are used below.
                    ArrayList<String> offlineStops = new ArrayList<>();
                    ShowcaseHelper.showScheduleDialog(context, layoutInflater, infoDialog, selectedBookmark, pendingAction,
                            detailsAction, handler, offlineStops);

                    // Only for the tap value 7: when the bookmark holds no stops of its own and
                    // the dialog supplied some, they are copied in and saved. For example, 0
                    // stored stops and 2 offline stops leave a bookmark with 2 stops, which is
                    // then written with updateBookmark.
                    if (pendingAction == 7)
                    {
                        if (selectedBookmark.getStops().size() == 0 && offlineStops.size() > 0)
                        {
                            for (String stop : offlineStops)
                                selectedBookmark.addStop(stop);

                            // Checked again after the copy, so the database is written only if at
                            // least one stop was actually added.
                            if (selectedBookmark.getStops().size() > 0)
                                bookmarkDb.updateBookmark(selectedBookmark, null);
                        }
                    }

                    if (progressDialog.isShowing())
                        progressDialog.hide();
                    break;

                case 3:
                    // Code 3 only closes the loading dialog; the thread reference and the bookmark
                    // reset have already been handled above.
                    if (progressDialog.isShowing())
                        progressDialog.hide();
                    break;

                case 1011: // Aucune direction choisie.
                    Toast.makeText(context, context.getString(R.string.please_choose_minimum_1_direction), Toast.LENGTH_SHORT).show();
                    // Sends code 1 back to this same handler, so the schedule dialog opens again
                    // after the toast and the user can pick a direction.
                    sendEmptyMessage(1);
                    break;

                case 103: // Confirmation de la suppression du favori.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The database row is removed first because removeSelected
                                    // clears selectedBookmark, and getId needs the bookmark while
                                    // it is still selected.
                                    bookmarkDb.removeBookmark(selectedBookmark.getId());

                                    removeSelected();
                                    checkPendingDialog();
                                    resetPendingAction();
                                    refreshListView();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Choosing No leaves the database, the list and the selection
                                    // as they were.
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getText(R.string.btn_delete));
                    builder.setMessage(context.getText(R.string.are_you_sure))
                            .setPositiveButton(context.getText(R.string.btn_yes), dialogClickListener)
                            .setNegativeButton(context.getText(R.string.btn_no), dialogClickListener).show();
                    break;

                case 102: // Relance du chargement complet.
                    checkPendingDialog();
                    resetPendingAction();

                    // A reload always uses the tap value 7, whatever action started the first
                    // request, so its result goes through the stop-copy path above.
                    pendingAction = 7;

                    // Each request gets a fresh thread; the reference is cleared again when the
                    // next message comes in.
                    arrivalsThread = new ArrivalsThread(handler, selectedBookmark, context);
                    ShowcaseHelper.startProcessing(context, selectedBookmark, handler, arrivalsThread,
                            progressDialog);
                    break;

                case 101: // Sauvegarde du favori.
                    // Saves the current bookmark only; neither the list view nor the dialog is
                    // touched.
                    bookmarkDb.updateBookmark(selectedBookmark, null);
                    break;
            }

        }
    };

    /******************************************************
     * Public class properties.
     ******************************************************/
    public static String versionName;
    /**
     * Set in onCreate when the stored last-started version differs from this build's version name.
     * While it is true, processDialogs is not run at startup.
     */
    public static boolean showNews = false;
    /**
     * Set to 1 before DetailsActivity is opened from the add actions, to 2 when it is opened from
     * an edit-mode tap on a bookmark, and back to 0 on each resume.
     */
    public static int detailsAction;
    /**
     * Changed only by toggleEditMode, which also toggles the adapter and the list view so all
     * three stay in step.
     */
    public static boolean editMode;
    /**
     * The in-memory list given to the adapter. It is loaded from the database only when it is null
     * or empty at onCreate, and addBookmark and removeSelected change it afterwards.
     */
    public static ArrayList<Bookmark> bookmarks;
    /**
     * The bookmark that the current request, dialog or details screen works on. It is set before
     * each arrivals request and cleared by removeSelected.
     */
    public static Bookmark selectedBookmark;
    /**
     * Set to this activity in onCreate; the handler and the static methods use it for toasts,
     * dialogs and starting activities.
     */
    public static Context context;
    /**
     * Created in each onCreate and closed in each onStop.
     */
    public static BookmarkDbHelper bookmarkDb;
    public static Activity activity;
    public static BookmarksActivity instance;

    /******************************************************
     * Private class properties.
     ******************************************************/
    private static ProgressDialog progressDialog;
    /**
     * Set to true in every onCreate and not cleared anywhere in this class, so the inline-tip
     * check in onResume runs on each resume.
     */
    private static boolean firstRun;
    private static ArrivalsThread arrivalsThread;
    /**
     * True when the database held no bookmarks at onCreate, or when the list is empty at resume.
     * It controls the tutorial panel, the menu, the banner and the showcases.
     */
    private static boolean noBookmarks;
    private static AlertDialog infoDialog;
    private static BookmarkAdapter bookmarkAdapter;
    private static FastStrasListView bookmarksListView;
    private Menu menu;
    private DropListener dropListener;
    private DragListener dragListener;
    private ItemSelectionCallback removeListener;

    private RelativeLayout tutorialPanel;
    /**
     * Set to 0 whenever the list is empty; while there are no bookmarks, the add menu item only
     * acts when it is 0.
     */
    private int tutoStep = 0;

    private static LayoutInflater layoutInflater;

    /**
     * A tap is ignored while a showcase is active. Otherwise it selects the row's bookmark and
     * either fetches its arrivals with action 7 or, in edit mode, opens the bookmark in
     * DetailsActivity.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (ShowcaseHelper.showcaseActive)
                return;

            selectedBookmark = (Bookmark) parent.getItemAtPosition(position);

            if (!editMode)
            {
                AnalyticsLogger.logEvent(activity, "ui_action", "bookmark_button_press", "see_button", null);

                pendingAction = 7;

                arrivalsThread = new ArrivalsThread(handler, selectedBookmark, context);
                ShowcaseHelper.startProcessing(context, selectedBookmark, handler, arrivalsThread,
                        progressDialog);
            }
            else
            {
                AnalyticsLogger.logEvent(activity, "ui_action", "edit_mode_bookmark_button_press", "edit_button", null);

                openDetails();
            }
        }
    };
    /**
     * A long press selects the bookmark and fetches it with action 8 through startTaskForBookmark.
     * Returning true consumes the press, so the click listener does not fire as well.
     */
    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (ShowcaseHelper.showcaseActive)
                return false;

            AnalyticsLogger.logEvent(activity, "ui_action", "bookmark_button_press", "see_and_choose_direction_button", null);

            return startTaskForBookmark((Bookmark) parent.getItemAtPosition(position));
        }
    };
    /**
     * Action value passed to the schedule dialog: 7 from a tap, a reload or a notification, 8 from
     * a long press, and -1 after resetPendingAction.
     */
    private static int pendingAction;
    /**
     * Maps tip indexes 0 to 3 to a row whose first two entries are string resource ids, one for
     * the button label and one for the dialog message.
     */
    private final static HashMap<Integer, Integer[]> tutoTips = new HashMap<>();
    /**
     * Holds 4 once the static block has run; a stored tip step at or above it means every tip has
     * been seen.
     */
    private static final int tutoTipCount;

    static
    {
        int[][] tipsLinks = new int[][]
                {
                        {
                                R.string.tips_text_button_1,
                                R.string.tips_text_dialog_1,
                                1
                        },
                        {
                                R.string.tips_text_button_2,
                                R.string.tips_text_dialog_2,
                                2
                        },
                        {
                                R.string.tips_text_button_3,
                                R.string.tips_text_dialog_3,
                                2
                        },
                        {
                                R.string.tips_text_button_4,
                                R.string.tips_text_dialog_4,
                                1
                        }
                };

        // Each row is stored under its position, so the stored step number is also the key used to
        // look up the tip.
        for (int i = 0; i < tipsLinks.length; i++)
        {
            int[] tipfields = tipsLinks[i];

            tutoTips.put(i, new Integer[]{tipfields[0], tipfields[1], tipfields[2]});
        }

        tutoTipCount = tutoTips.size();
    }

    public static void refreshListView()
    {
        // Added and removed bookmarks must reach the list before its next layout.
        bookmarkAdapter.notifyDataSetChanged();
        // invalidateViews makes every visible row be rebuilt, not just laid out again.
        bookmarksListView.invalidateViews();
    }

    /**
     * Asks only when the permission has not yet been granted, using request code 1.
     */
    private void requestStoragePermission()
    {
        if (PermissionCompat.checkSelfPermission(BookmarksActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(BookmarksActivity.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    /**
     * Has to run before the list view is set up in onCreate, where these listeners are attached.
     * It also reads context, so context must already be set.
     */
    private void initListeners()
    {
        dropListener = new DropListener()
        {
            @Override
            public void onDrop(int from, int to)
            {
                BookmarkAdapter adapter = bookmarkAdapter;
                // instanceof is false while the static adapter is still null, so a drop that
                // happens before setup is ignored.
                if (adapter instanceof BookmarkAdapter)
                {
                    // The adapter receives the source and target row indexes, for example
                    // onDrop(0, 2) when the first row is dropped on the third, and then every
                    // visible row is redrawn.
                    adapter.onDrop(from, to);
                    bookmarksListView.invalidateViews();
                }
            }
        };

        removeListener = new ItemSelectionCallback()
        {
        };

        dragListener = new DragListener()
        {
            // Parsed once, when the listener is created, from the color resource read as a string.
            final int borderColor = Color.parseColor(context.getString(R.color.drag_border_color));

            @Override
            public void onDragEnded(View primaryDragView)
            {
                if (primaryDragView == null)
                    return;

                primaryDragView.setVisibility(View.VISIBLE);
                // The row becomes visible again on the current theme background, replacing the
                // border color it had during the drag.
                primaryDragView.setBackgroundColor(Color.parseColor(ThemeManager.getBackgroundColor(context)));
            }

            @Override
            public void onDragStarted(View primaryDraggedView)
            {
                if (primaryDraggedView == null)
                    return;

                // While dragging, the row is hidden and given the border color, which its floating
                // copy shows. At the end it is shown again on the theme background.
                int backgroundColor = Color.parseColor(ThemeManager.getBackgroundColor(context));

                // Couleur du background du texte
                primaryDraggedView.setDrawingCacheBackgroundColor(backgroundColor);

                primaryDraggedView.setVisibility(View.INVISIBLE);
                primaryDraggedView.setBackgroundColor(borderColor);
            }
        };
    }

    /**
     * Sets the static instance, context, activity and database helper before anything else,
     * because initListeners, the loading dialog and the rest of onCreate read them.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        instance = this;
        context = this;
        activity = this;

        bookmarkDb = new BookmarkDbHelper(context);

        initListeners();

        progressDialog = ShowcaseHelper.createLoadingDialog(context);

        firstRun = true;

        // The theme is applied before super.onCreate and setContentView, so it is already in place
        // when the layout is inflated.
        ThemeManager.applyTheme(this);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
        {
            // permitAll turns off StrictMode's checks for this thread; the SDK check skips this on
            // Gingerbread and earlier.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bookmarks);

        layoutInflater = getLayoutInflater();

        context = this;

        noBookmarks = false;

        AdManager.initAds(this);

        Button btnInlineTutorial = (Button) findViewById(R.id.btnTutoTips);

        tutorialPanel = (RelativeLayout) findViewById(R.id.pnl_tutorial);

        // Loading only happens when the static list is null or empty. When the activity is
        // recreated with bookmarks still in memory, the database is not read again and the
        // tutorial, tip, version and news steps below are skipped.
        if (bookmarks == null || bookmarks.size() == 0)
        {
            resetPendingAction();
            checkPendingDialog();

            List<Bookmark> tmpBookmarks = bookmarkDb.getAllBookmarks(null);

            if (tmpBookmarks.size() == 0)
            {
                noBookmarks = true;
                tutoStep = 0;
            }

            if (noBookmarks)
                tutorialPanel.setVisibility(View.VISIBLE);
            else
                tutorialPanel.setVisibility(View.GONE);

            // The bookmarks are copied into a new list sized to the query result instead of
            // keeping the list that was returned.
            bookmarks = new ArrayList<>(tmpBookmarks.size());

            for (int i = 0; i < tmpBookmarks.size(); i++)
            {
                bookmarks.add(tmpBookmarks.get(i));
            }

            if (firstRun)
            {
                // Tips are shown only while the stored tip step is below 4; showTips also returns
                // at once when there are no bookmarks.
                if (SettingsActivity.getInlineTutoStepNumber(context) < tutoTipCount)
                    showTips();
            }

            // Si c'est la première fois que l'utilisateur
            // nous voit après une mise à jour, il faut lui présenter les nouveautés
            try
            {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pinfo.versionName;
            }
            catch (PackageManager.NameNotFoundException ex)
            {
                versionName = "";
                Log.w("BookmarkActivity.onCrea","Error, no version name found. Ex: " + ex.getMessage());
            }

            // A waiting latest-version file replaces the stored last-started version and is then
            // deleted, so it takes effect only once.
            if (TransitUtils.hasLatestVersionFile(context))
            {
                SettingsActivity.setLatestStartedVersion(context, TransitUtils.readLatestVersion(context));
                TransitUtils.deleteLatestVersionFile(context);
            }

            // In the debug build the version comparison is skipped and a fixed notice is shown
            // instead of the news.
            if (FastStrasApplication.devDevelopment)
            {
                TransitUtils.showInfoDialog(context, getString(R.string.news_title),
                        "Version de Debug",
                        "Version de debug.\nMerci de ne l'utiliser qu'\u00e0 des fins de corrections de bugs.\nZebulon",
                        "",
                        "");
            }
            else
            {
                // The comparison ignores case; any other difference between the stored version and
                // this build's version name turns the news on.
                if (!SettingsActivity.getLatestStartedVersion(context).equalsIgnoreCase(versionName))
                {
                    showNews = true;
                }

                if (showNews)
                {
                    // Si il n'y a pas de bookmarks, inutile d'afficher les nouveautés,
                    // car la version des nouveautés va être mémorisée, donc pas besoin de repasser ici.
                    if (noBookmarks)
                    {
                        SettingsActivity.setLatestStartedVersion(context, versionName);
                        showNews = false;
                    }
                    else
                    {
                        // Shows the current and previous release notes. showNews stays true, which
                        // keeps processDialogs from running further down.
                        TransitUtils.showInfoDialog(context, getString(R.string.news_title),
                                getString(R.string.news_current_version),
                                getString(R.string.news_current_content),
                                getString(R.string.news_previous_version),
                                getString(R.string.news_previous_content));
                    }
                }
            }
        }

        // Before Lollipop, a dialog about mobile data appears when neither a network nor mobile
        // data is available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            if (!TransitUtils.isNetworkAvailable(context) && !TransitUtils.isMobileDataConnected(context))
                TransitUtils.showMobileDataDialog(context);
        }

        ///////////////////////////////////////////////////
        ////// Mise en place de la listview //////
        ///////////////////////////////////////////////////

        bookmarksListView = (FastStrasListView) findViewById(R.id.bookmarksListView);

        // Each row uses the card layout and binds only the bookmark name view.
        int[] rowViews = new int[]{R.id.lblBookmarkName};

        BookmarkAdapter bookmarkAdapter = new BookmarkAdapter(context, new int[]{R.layout.single_item_card}, rowViews, bookmarks, layoutInflater);

        // The adapter is read back from the list view a few steps later and stored in the static
        // field that the other methods use.
        bookmarksListView.setAdapter(bookmarkAdapter);

        // With no bookmarks the list is hidden, leaving the tutorial panel shown above.
        if (!noBookmarks)
            bookmarksListView.setVisibility(View.VISIBLE);
        else
            bookmarksListView.setVisibility(View.GONE);

        BookmarksActivity.bookmarkAdapter = (BookmarkAdapter) bookmarksListView.getAdapter();

        // The check is false only when findViewById returned null; otherwise all five listeners
        // are attached.
        if (bookmarksListView instanceof FastStrasListView)
        {
            bookmarksListView.setDropListener(dropListener);
            bookmarksListView.setRemoveListener(removeListener);
            bookmarksListView.setOnItemClickListener(itemClickListener);
            bookmarksListView.setOnItemLongClickListener(itemLongClickListener);
            bookmarksListView.setDragListener(dragListener);
        }

        Bundle extras = getIntent().getExtras();
        int extraKeyValue = 0;

        if (extras != null)
        {
            // A notification launch passes the bookmark id. A missing key gives -1 and missing
            // extras leave 0, and both skip the lookup because only ids above 0 are used.
            extraKeyValue = extras.getInt("ReminderNotification.EXTRA_KEY_BOOKMARK_ID", -1);
        }

        if (extraKeyValue > 0)
        {
            // Searches only the in-memory list, so an id that no longer matches any bookmark gives
            // null and nothing is fetched.
            selectedBookmark = findBookmarkById(extraKeyValue);

            if (selectedBookmark != null)
            {
                AnalyticsLogger.logEvent(BookmarksActivity.activity, "ui_action", "notification", "click", null);

                pendingAction = 7;

                arrivalsThread = new ArrivalsThread(handler, selectedBookmark, context);
                ShowcaseHelper.startProcessing(context, selectedBookmark, handler, arrivalsThread,
                        progressDialog);
            }
        }

        // Showcases run only when no news dialog was opened, so the two never appear together at
        // startup.
        if (!showNews)
            processDialogs();
        // The banner is shown only when bookmarks exist, the same rule onConfigurationChanged
        // applies when it rebuilds the banner.
        if (!noBookmarks)
            AdManager.showBanner(this, R.id.adView);


        // Sur la version de debug, demandons la permission d'écrire si besoin.
        if (FastStrasApplication.devDevelopment)
        {
            requestStoragePermission();
        }
    }

    /**
     * The menu is built here, and onPrepareOptionsMenu clears and rebuilds it before each display,
     * so later changes in edit mode or in the empty state still appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        setupMenu(menu);

        this.menu = menu;

        return true;
    }

    @Override
    protected void onDestroy()
    {
        // The static field still points at the dismissed dialog until the next onCreate creates a
        // new one.
        super.onDestroy();

        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Quitter si on est en mode edition
        if ((keyCode == KeyEvent.KEYCODE_BACK) && editMode)
        {
            // Back in edit mode leaves edit mode, which saves modified bookmarks, instead of
            // closing the screen; returning true consumes the key.
            toggleEditMode();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only appends to the in-memory list; it neither refreshes the list view nor writes to the
     * database.
     */
    public static void addBookmark(Bookmark bookmark)
    {
        bookmarks.add(bookmark);
    }

    public static void removeSelected()
    {
        // List.remove matches with equals and changes only memory. selectedBookmark is cleared
        // afterwards, so callers must read its id before calling this.
        bookmarks.remove(selectedBookmark);
        refreshListView();
        bookmarksListView.invalidateCaches();

        selectedBookmark = null;
    }

    private void showTips()
    {
        // The tips are about bookmarks: the tutorial panel guides an empty list.
        if (noBookmarks)
            return;

        // The stored step picks the tip, for example step 2 shows the third tip's label. Callers
        // only get here while the step is below tutoTipCount, which keeps tutoTips.get from
        // returning null.
        final int step = SettingsActivity.getInlineTutoStepNumber(context);
        final Integer[] tip = tutoTips.get(step);
        final Button btnTutoTips = (Button) findViewById(R.id.btnTutoTips);

        // Each tap shows the tip's dialog and stores the next step; the last one hides the button.
        btnTutoTips.setText(tip[0]);
        btnTutoTips.setVisibility(View.VISIBLE);
        btnTutoTips.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new AlertDialog.Builder(context)
                        .setTitle(tip[0])
                        .setMessage(tip[1])
                        .setPositiveButton(R.string.btn_ok, null)
                        .show();

                // commit writes synchronously, so the new step is saved before showTips runs again
                // and reads the step back.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putInt("pref_inline_tuto_step_number", step + 1).commit();

                // With 4 tips, taps at steps 0 to 2 move on to the next label, and the tap at step
                // 3 hides the button.
                if (step + 1 < tutoTipCount)
                    showTips();
                else
                    btnTutoTips.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs only on Honeycomb and later. It asks ShowcaseHelper for the first allowed showcase type
     * and loops again only when a type-0 showcase is completed without being shown.
     */
    public static void processDialogs()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            int showcaseType = -1;
            boolean again = true;

            while (again)
            {
                again = false;

                // A result of -1 means no showcase is allowed, and the loop ends without showing
                // anything.
                showcaseType = ShowcaseHelper.findFirstAllowedType(context);

                if (showcaseType != -1)
                {
                    DisplayItem di = ShowcaseHelper.buildShowcaseInfo(showcaseType);

                    // Si on est sur l'écran des favoris et qu'il faut afficher des infos
                    if (di.description.equalsIgnoreCase(BookmarksActivity.class.getSimpleName()) && di.selected)
                    {
                        switch (showcaseType)
                        {
                            case 0:
                                // Type 0 is shown only when there are no bookmarks by both the
                                // flag and the list size. For example, noBookmarks false or a list
                                // of 3 bookmarks completes it, and the loop asks for the next
                                // type.
                                if (!noBookmarks || bookmarks.size() != 0)
                                {
                                    // Des favoris existent : ce showcase est marqué comme terminé et on passe au suivant.
                                    ShowcaseHelper.completeShowcase(true);
                                    again = true;
                                    continue;
                                }

                                ShowcaseHelper.showShowcase(context);
                                break;

                            case 2:
                            case 3:
                                // Types 2 and 3 need at least one bookmark; otherwise the loop
                                // ends and they are left pending.
                                if (!noBookmarks && bookmarks.size() > 0)
                                    ShowcaseHelper.showShowcase(context);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Three kinds of menu: save only in edit mode, add only when there are no bookmarks, and the
     * main menu otherwise, as v1 up to Gingerbread MR1 and v2 above that.
     */
    private void setupMenu(Menu menu)
    {
        if (!editMode)
        {
            // S'il n'y a pas de bookmark, on n'affiche que le bouton ajout.
            if (noBookmarks)
            {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB)
                    getMenuInflater().inflate(R.menu.menu_only_add, menu);
                else
                    getMenuInflater().inflate(R.menu.menu_only_add, menu);
            }
            else
            {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                    getMenuInflater().inflate(R.menu.menu_main_v1, menu);
                else
                    getMenuInflater().inflate(R.menu.menu_main_v2, menu);
            }
        }
        else
        {
            getMenuInflater().inflate(R.menu.menu_save, menu);
        }
    }

    /**
     * Each item first asks ShowcaseHelper.canShowMenuItem; if it refuses, false is returned and
     * the item is not acted on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.menu_add:
                if (!ShowcaseHelper.canShowMenuItem(item.getItemId()))
                    return false;

                // With no bookmarks, adding is allowed only at tutorial step 0; otherwise the item
                // falls through to the superclass.
                if (!noBookmarks || tutoStep == 0)
                {
                    detailsAction = 1;

                    intent = new Intent(this, DetailsActivity.class);
                    this.startActivity(intent);

                    return true;
                }
                break;
            case R.id.menu_edit:
                if (!ShowcaseHelper.canShowMenuItem(item.getItemId()))
                    return false;

                // Edit, about and reminders each need at least one bookmark; with none, a toast
                // asks the user to create one first.
                if (!noBookmarks)
                {
                    toggleEditMode();
                    return true;
                }
                else
                    Toast.makeText(context, context.getText(R.string.please_create_first_bookmark_before), Toast.LENGTH_SHORT).show();
                break;
            case R.id.menu_about:

                if (!ShowcaseHelper.canShowMenuItem(item.getItemId()))
                    return false;

                if (!noBookmarks)
                {
                    intent = new Intent(this, AboutActivity.class);
                    this.startActivity(intent);
                }
                else
                    Toast.makeText(context, context.getText(R.string.please_create_first_bookmark_before), Toast.LENGTH_SHORT).show();
                break;
            case R.id.menu_map:

                if (!ShowcaseHelper.canShowMenuItem(item.getItemId()))
                    return false;

                // Map and settings open whether or not any bookmark exists.
                intent = new Intent(this, MapActivity.class);
                this.startActivity(intent);
                break;

            case R.id.menu_settings:

                if (!ShowcaseHelper.canShowMenuItem(item.getItemId()))
                    return false;

                intent = new Intent(this, SettingsActivity.class);
                this.startActivity(intent);
                break;

            case R.id.menu_reminders:

                if (!ShowcaseHelper.canShowMenuItem(item.getItemId()))
                    return false;

                if (!noBookmarks)
                {
                    intent = new Intent(this, ReminderListActivity.class);
                    this.startActivity(intent);
                }
                else
                    Toast.makeText(context, context.getText(R.string.please_create_first_bookmark_before), Toast.LENGTH_SHORT).show();
                break;

            // Provoque volontairement un plantage (version de debug).
            case R.id.menu_crash:
                if (!ShowcaseHelper.canShowMenuItem(item.getItemId()))
                    return false;

                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int monint = (1 / 0);
                    }
                }.run();
                break;
        }

        // Items handled above without an early return, and unknown ids, still reach the
        // superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static so the click listener and other code can call it. It relies on selectedBookmark
     * having been set just before, and marks the details screen with action 2.
     */
    public static void openDetails()
    {
        detailsAction = 2;

        Intent myIntent = new Intent(context, DetailsActivity.class);
        context.startActivity(myIntent);
    }

    /**
     * Always returns true, which the long-click listener passes on to consume the press.
     */
    private boolean startTaskForBookmark(Bookmark bookmark)
    {
        selectedBookmark = bookmark;

        pendingAction = 8;

        arrivalsThread = new ArrivalsThread(handler, selectedBookmark, context);
        ShowcaseHelper.startProcessing(context, selectedBookmark, handler, arrivalsThread, progressDialog);

        return true;
    }

    public static void toggleEditMode()
    {
        // Leaving edit mode writes the modified bookmarks to the database before the flag flips;
        // entering it writes nothing.
        if (editMode)
            bookmarkDb.updateModifiedBookmarks();

        editMode = !editMode;

        bookmarkAdapter.toggle();
        bookmarksListView.toggleEditMode();

        refreshListView();

        // Update the parent so that it doesn't cache the child drawing
        View parent = (View) bookmarksListView.getParent();

        parent.invalidate();
    }

    // Cette méthode est utilisée lorsque le bookmark est rafraichi à partir d'une notification.
    private Bookmark findBookmarkById(long bookmarkId)
    {
        // A linear search by id that returns the first match, or null when nothing matches or the
        // list is empty.
        for (Bookmark bookmark : bookmarks)
        {
            if (bookmark.getId() == bookmarkId)
                return bookmark;
        }

        return null;
    }

    public static void checkPendingDialog()
    {
    }

    public static void resetPendingAction()
    {
        // -1 is not the tap value 7, so the handler's stop-copy step is skipped until a new
        // request sets the action again.
        pendingAction = -1;
    }

    /**
     * Repeats the long-press request for the bookmark that is currently selected; selectedBookmark
     * must not be null.
     */
    public boolean reopenSelected()
    {
        return startTaskForBookmark(selectedBookmark);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // An active showcase is shown again for the new configuration.
        if (ShowcaseHelper.showcaseActive)
            ShowcaseHelper.showShowcase(BookmarksActivity.context);

        // Affichage du popup info à l'utilisateur
        if (infoDialog == null || !(infoDialog.isShowing()))
            checkPendingDialog();
        else
            // On rafraichit la boîte de dialogue
            infoDialog.isShowing();

        // On refait la bannière de pub en fonction du nouveau format d'écran
        if (!noBookmarks)
            AdManager.replaceWithBanner(this, R.id.adView, AdManager.AdPlacement.MainActivity);
    }

    /**
     * Runs its checks before super.onResume: it leaves edit mode, clears detailsAction, and then
     * rebuilds either the empty-list tutorial or the tips.
     */
    @Override
    public void onResume()
    {
        if (editMode)
            toggleEditMode();

        detailsAction = 0;

        // An empty list at resume, for example after the last bookmark was deleted, switches to
        // the tutorial state; nothing here sets noBookmarks back to false.
        if (bookmarks.size() == 0)
            noBookmarks = true;

        if (noBookmarks)
        {
            TextView lblTuto = (TextView) findViewById(R.id.lbl_main_tuto_1);

            // For example, when the list was empty at onCreate and now holds 1 bookmark, the whole
            // app is restarted so that onCreate rebuilds the screen.
            if (bookmarks.size() > 0)
                TransitUtils.restartApp();
            else
            {
                tutoStep = 0;

                if (editMode)
                    toggleEditMode();

                lblTuto.setText(R.string.tutorial_text_1);
                tutorialPanel.setVisibility(View.VISIBLE);

                // Below Honeycomb, an add button inside the panel is shown; it opens
                // DetailsActivity with detailsAction 1, the same as the add menu item.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                {
                    findViewById(R.id.layoutBtnAddFirstBookmark).setVisibility(View.VISIBLE);
                    ImageButton btnAddFirstBookmark = (ImageButton) findViewById(R.id.btnAddFirstBookmark);

                    btnAddFirstBookmark.setOnClickListener(
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    detailsAction = 1;
                                    Intent intent = new Intent(BookmarksActivity.this, DetailsActivity.class);
                                    BookmarksActivity.this.startActivity(intent);
                                }
                            });
                }
            }
        }
        else
        {
            if (firstRun)
            {
                if (SettingsActivity.getInlineTutoStepNumber(context) < tutoTipCount)
                    showTips();
            }
        }

        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The helper created in onCreate is closed every time the activity stops.
        bookmarkDb.close();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu is cleared and rebuilt before each display so it matches edit mode and the
        // empty state; the debug crash item is made visible only in the debug build.
        menu.clear();

        setupMenu(menu);

        if (FastStrasApplication.devDevelopment)
        {
            MenuItem mi = menu.findItem(R.id.menu_crash);
            if (mi != null)
                mi.setVisible(true);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Le résultat de la demande de permission n'est pas exploité.
    }
}

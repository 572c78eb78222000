/*
 * Shows the logged period starts, or ten projected future starts, as a list where the user can
 * add, edit or delete entries, and swaps that list for chart tabs. onCreate builds the list
 * adapter with its four listeners and sets up the lite or deluxe layout, adding an ad view for
 * lite. onResume reloads pregnancy state, the list and the average cycle text, then registers
 * local broadcast receivers that onPause removes again. Adding, deleting or opening an editor sets
 * the update*Tab flags so the next visit to a chart tab redraws from data. Tab taps run
 * setChartTabIndex, then loadContents, then loadChartLite or loadChartDeluxe, which create chart
 * generators lazily and keep them for later visits.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.charts.activity.ChartGenerator;
import com.solberix.tracker.charts.activity.CycleDaysChartGenerator;
import com.solberix.tracker.charts.activity.MoodsChartGenerator;
import com.solberix.tracker.charts.activity.PeriodDaysChartGenerator;
import com.solberix.tracker.charts.activity.SymptomsChartGenerator;
import com.solberix.tracker.charts.activity.TemperatureAndWeightChartGenerator;
import com.solberix.tracker.container.PeriodAdapter;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.DatePickerFragment;
import com.solberix.tracker.utils.PeriodUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The screen has two faces picked by tabSelected: the period list on tab 0 and a chart on the
 * other tabs. The period list itself has two modes picked by isFutureView: logged past starts or
 * projected future starts.
 */
public class ActivityPeriodLog extends SuperActivity {

    /**
     * Weight and temperature charts share one generator class and differ only by the constructor
     * flag: false builds the weight chart, true the temperature chart.
     */
    private TemperatureAndWeightChartGenerator weightGenerator;
    private TemperatureAndWeightChartGenerator tempGenerator;
    /**
     * Generator whose chart is currently attached to the deluxe chart container. loadChartDeluxe
     * uses it to detach the old view before attaching a new one. On the cycle tab it holds
     * cycleGenerator, although the attached view is then periodCycleLayout.
     */
    private ChartGenerator selectedGenerator;
    private SymptomsChartGenerator symptomsGenerator;
    private MoodsChartGenerator moodsGenerator;
    private CycleDaysChartGenerator cycleGenerator;
    private PeriodDaysChartGenerator periodGenerator;
    /**
     * Vertical container holding a title, the cycle chart, a second title and the period-length
     * chart. It is built on the first cycle-tab visit and reused afterwards by both chart loaders.
     */
    private LinearLayout periodCycleLayout;

    /**
     * When one of these flags is true, the next visit to its chart tab calls drawChart (after
     * initializeChartProperties for the cycle pair) instead of redrawChart, and the flag is
     * cleared. Code that changes the logged data sets them.
     */
    private boolean updateCycleTab;
    private boolean updateMoodsTab;
    private boolean updateSymptomsTab;
    private boolean updateTempTab;
    private boolean updateWeightTab;

    /**
     * Created on the first add tap and reused after that, so its OK listener is attached only
     * once.
     */
    private DatePickerFragment datePickerFragment;

    /**
     * Rows handed to the adapter. In past view they are the logged starts in descending order from
     * getStartPeriodsDesc; in future view they are the projected starts built by
     * changeViewPastOrFuture.
     */
    protected ArrayList<Periods> list;
    /**
     * Flipped only by onClickFuture. It decides which rows changeViewPastOrFuture loads and feeds
     * canAddPeriod.
     */
    private boolean isFutureView;
    /**
     * Read from PregnancyModeManager on every onResume; deleteClick clears it when the deleted
     * pregnancy's date equals the estimated baby date.
     */
    private boolean isInPregnancyMode;
    private boolean onlyOnePregnancy = true;
    /**
     * Index of the highlighted tab, with 0 for the period list. Deluxe maps 1 to 5 to weight,
     * temperature, symptoms, moods and cycle. Lite highlights cycle, weight, temperature, symptoms
     * and moods for 1 to 5, and draws a chart for index 1 only.
     */
    private int tabSelected;
    private ListView listView;
    private boolean isLiteVersion;
    /**
     * Row whose delete button was last revealed by a long press, or the first tapped row.
     * deleteClick and the row click listener read its button visibility.
     */
    private View rowShowingDelete;
    private PeriodAdapter adapter;
    private PublisherAdView adView;
    /**
     * These two flags record which mode-specific receivers registerReceivers added, so
     * unregisterReceivers removes only those and then clears the flags.
     */
    private boolean hasRegisteredCompanionReceivers;
    private boolean hasRegisteredStandardDataReceivers;

    private final int COLOR_TAB_HIGHLIGHT = Color.WHITE;
    /**
     * Text colour of tabs that are not selected. applySkin overwrites it with white for one skin;
     * nothing here sets it back for the rest of the activity's life.
     */
    private int COLOR_TAB_NO_HIGHLIGHT = -4934733;
    private FirebaseAnalytics firebaseAnalyticsInstance;

    /**
     * Handles the "TTCLutealChanged" broadcast by offering to apply the luteal length from the
     * "luteal_value" extra. With no extras nothing happens. A missing key reads as 0, because
     * Bundle.getInt defaults to 0.
     */
    final private BroadcastReceiver ttcLutealChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bd = intent.getExtras();
            if (bd != null) {
                int lutealValue = bd.getInt("luteal_value");
                showLutealChangeAlert(lutealValue);
            }
        }
    };

    // broadcast receivers
    private BroadcastReceiver companionDataUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Partner data changed: reload whichever list is showing (past or future) and
            // recompute the average text. This receiver is registered only in companion mode.
            changeViewPastOrFuture(isFutureView);
            updateAverageDays();
        }
    };

    /**
     * Fires on every app mode. It leaves the screen for setup only when the database is empty
     * after the logout; otherwise the current list stays.
     */
    private BroadcastReceiver companionLoggedOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // if the companion is logged out and all their data has been removed, we need to show the setup screen
            if (ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty()) {
                jumpToGetStarted();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_period_log);
        firebaseAnalyticsInstance = FirebaseAnalytics.getInstance(this);
        // Field set on the superclass; displayLogs in updatePeriodList is called with the list
        // size after this.
        showLogs = true;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A true FROM_PREGNANCY extra shows an info dialog built from two joined strings and
            // relabels the back button. A missing extra reads as false.
            boolean result = bundle.getBoolean("FROM_PREGNANCY", false);
            if (result) {
                AlertDialogMaker
                        .getNeutralCustomDialog(
                                this,
                                getString(R.string.info),
                                getString(R.string.activity_period_log_if_you) + getString(R.string.activity_period_log_please)).show();
                ((Button) findViewById(R.id.button_period_log_back)).setText(getString(R.string.back));
            }
        }

        // Created before the adapter so onResume and the loaders can clear and refill the same
        // instance.
        list = new ArrayList<Periods>();
        isLiteVersion = ApplicationPeriodTrackerLite.isLite();
        adapter = new PeriodAdapter(this);
        // Listener order is add, row tap, delete button, row long press; the adapter wires them
        // onto the rows it builds.
        adapter.setListeners(addViewClickListener, rowViewClickListener, deleteViewListener, rowLongClickListener);

        listView = (ListView) findViewById(R.id.listview_period_log);
        listView.setAdapter(adapter);

        // Initial state: past view, period-list tab, and no chart marked for redraw.
        isFutureView = false;
        tabSelected = 0;
        updateTempTab = false;
        updateWeightTab = false;
        updateSymptomsTab = false;
        updateMoodsTab = false;
        updateCycleTab = false;

        // Lite hides the future toggle and the deluxe tabs, shows the lite tabs, and puts an ad
        // view into the ad container using the container's own layout params.
        if (isLiteVersion) {
            findViewById(R.id.button_view_future).setVisibility(View.GONE);
            findViewById(R.id.layout_chart_tab_container_deluxe).setVisibility(View.GONE);
            findViewById(R.id.layout_chart_tab_container_lite).setVisibility(View.VISIBLE);

            LinearLayout adsLayoutContainer = (LinearLayout) findViewById(R.id.include_ads);
            adsLayoutContainer.setVisibility(View.VISIBLE);

            // initialize the main ad view
            adView = DFPAdViewHelper.getSharedInstance().getAdView(this, DFPAdViewHelper.getSharedInstance().getAdID(false));
            adView.setLayoutParams(adsLayoutContainer.getLayoutParams());
            adsLayoutContainer.addView(adView);

            // Create an ad request.
            PublisherAdRequest adRequest = ApplicationPeriodTrackerLite.getAdRequest();

            // With no ad request, the ad view stays attached but nothing is loaded into it.
            if (adRequest != null) {
                adView.loadAd(adRequest);
            }
        } else {
            findViewById(R.id.button_view_future).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_chart_tab_container_deluxe).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_chart_tab_container_lite).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Destroy the AdView.
        if (isLiteVersion && adView != null) {
            // The ad view exists only in lite, so the version check and the null check guard both
            // cases; it is destroyed before the activity's own teardown.
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Releases every chart generator that has been created before the activity finishes;
        // homeClick also goes through here.
        cleanupChart();
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void applySkin() {
        // Runs on every onResume, so a skin change made on another screen is picked up on return.
        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.dummy_period_log_titlebar);
        setBackgroundById(R.id.button_period_log_back);
        setBackgroundById(R.id.scrollview_tab);
        setBackgroundById(R.id.bg_time_picker);
        //Setting alarm bkg skin
        setBackgroundById(R.id.dummy_button_left_alarm);
        setBackgroundById(R.id.dummy_button_right_alarm);

        // apply text color on tab for beachyg only
        if (skinName.equalsIgnoreCase("theme_beachyg_")) {
            // For this skin, unselected tabs use white text too. The six lite tab labels are
            // recoloured now, and later removeHighlight calls reuse the changed colour.
            COLOR_TAB_NO_HIGHLIGHT = Color.WHITE;

            ((TextView) findViewById(R.id.tab_period_log)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
            ((TextView) findViewById(R.id.tab_weight)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
            ((TextView) findViewById(R.id.tab_temperature)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
            ((TextView) findViewById(R.id.tab_symptoms)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
            ((TextView) findViewById(R.id.tab_moods)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
            ((TextView) findViewById(R.id.tab_cycle)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Order matters here: skin, ad resume, pregnancy state, app-mode layout, list reload,
        // average text, adapter parameters, receivers.
        applySkin();

        if (isLiteVersion && adView != null) {
            adView.resume();
        }

        // try to get the current state of pregnancy
        isInPregnancyMode = PregnancyModeManager.isPregnancyMode();

        updateUIForAppMode();
        changeViewPastOrFuture(isFutureView);
        updateAverageDays();
        // Runs after the list reload so the adapter gets the current rows, the current add
        // permission and the current view mode.
        adapter.setParameters(canAddPeriod(), isFutureView, list, onlyOnePregnancy, isInPregnancyMode);

        // register the broadcast receivers
        registerReceivers();
    }

    @Override
    protected void onPause() {
        // Unregistering here balances the registration done in every onResume, so receivers are
        // live only while the screen is in front.
        super.onPause();

        // unregister the broadcasts
        unregisterReceivers();

        if (isLiteVersion && adView != null) {
            adView.pause();
        }
    }

    private void updateUIForAppMode() {
        TextView averageTextView = (TextView) findViewById(R.id.textview_day);
        TextView averageLabelTextView = (TextView) findViewById(R.id.textview_period_log_average);
        // Companion mode, and deluxe when social features can't be shown, hide the tab bar and
        // center the average labels. Lite always relabels its six tabs, and never changes the tab
        // bar's visibility here.
        LinearLayout tabContainer = (LinearLayout) findViewById(R.id.layout_tab_container);

        // if we're in companion mode, center the average label and hide the tab container
        if (ApplicationPeriodTrackerLite.getAppMode() == ApplicationPeriodTrackerLite.COMPANION_APP_MODE) {
            averageTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            averageLabelTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            tabContainer.setVisibility(View.GONE);
        } else {
            // Labels are uppercased with the device's default locale.
            if (isLiteVersion) {
                ((TextView) findViewById(R.id.tab_period_log)).setText(getString(R.string.tab_period_log).toUpperCase(Locale.getDefault()));
                ((TextView) findViewById(R.id.tab_weight)).setText(getString(R.string.activity_charts_weight).toUpperCase(Locale.getDefault()));
                ((TextView) findViewById(R.id.tab_temperature)).setText(getString(R.string.activity_charts_temperature).toUpperCase(Locale.getDefault()));
                ((TextView) findViewById(R.id.tab_symptoms)).setText(getString(R.string.activity_charts_symptoms).toUpperCase(Locale.getDefault()));
                ((TextView) findViewById(R.id.tab_moods)).setText(getString(R.string.activity_charts_moods).toUpperCase(Locale.getDefault()));
                ((TextView) findViewById(R.id.tab_cycle)).setText(getString(R.string.chart_bar_cycle).toUpperCase(Locale.getDefault()));
            } else { // the deluxe version
                if (CommonUtils.canShowSocial()) {
                    tabContainer.setVisibility(View.VISIBLE);

                    ((TextView) findViewById(R.id.tab_period_log)).setText(getString(R.string.tab_period_log).toUpperCase(Locale.getDefault()));
                    ((TextView) findViewById(R.id.tab_weight_deluxe)).setText(getString(R.string.activity_charts_weight).toUpperCase(Locale.getDefault()));
                    ((TextView) findViewById(R.id.tab_temperature_deluxe)).setText(getString(R.string.activity_charts_temperature).toUpperCase(Locale.getDefault()));
                    ((TextView) findViewById(R.id.tab_symptoms_deluxe)).setText(getString(R.string.activity_charts_symptoms).toUpperCase(Locale.getDefault()));
                    ((TextView) findViewById(R.id.tab_moods_deluxe)).setText(getString(R.string.activity_charts_moods).toUpperCase(Locale.getDefault()));
                    ((TextView) findViewById(R.id.tab_cycle_deluxe)).setText(getString(R.string.chart_bar_cycle).toUpperCase(Locale.getDefault()));

                } else {
                    averageTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                    averageLabelTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                    tabContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    // register the required broadcast receivers
    private void registerReceivers() {
        // register the broadcast receivers common to all app modes
        LocalBroadcastManager.getInstance(this).registerReceiver(companionLoggedOutReceiver, new IntentFilter("PTCompanionLoggedOut"));
        // The logout and luteal receivers are registered in every mode.
        LocalBroadcastManager.getInstance(this).registerReceiver(ttcLutealChangeReceiver, new IntentFilter("TTCLutealChanged"));

        // Companion mode adds the partner-data and alert receivers. Data-share mode adds only the
        // alert receiver. Any other mode registers nothing extra and leaves both flags unchanged.
        if (ApplicationPeriodTrackerLite.getAppMode() == ApplicationPeriodTrackerLite.COMPANION_APP_MODE) {
            // if this device is the companion, register additional receivers
            LocalBroadcastManager.getInstance(this).registerReceiver(companionDataUpdatedReceiver, new IntentFilter("PTPartnerDBUpdatedNotification"));
            LocalBroadcastManager.getInstance(this).registerReceiver(getCompanionAlertNotificationReceiver(), new IntentFilter("PTCompanionAlertNotification"));

            // set the receivers state, for unregister purposes later
            hasRegisteredCompanionReceivers = true;
        } else if (ApplicationPeriodTrackerLite.getAppMode() == ApplicationPeriodTrackerLite.DATA_SHARE_APP_MODE) {
            // in data share mode, add the reminders receiver
            LocalBroadcastManager.getInstance(this).registerReceiver(getCompanionAlertNotificationReceiver(), new IntentFilter("PTCompanionAlertNotification"));

            // set the receivers state, for unregister purposes later
            hasRegisteredStandardDataReceivers = true;
        }
    }

    // unregister all the broadcast receivers
    private void unregisterReceivers() {
        // the receivers that are common to all app modes
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ttcLutealChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(companionLoggedOutReceiver);

        // if necessary, unregister profile-specific ones
        if (hasRegisteredCompanionReceivers) {
            // Mode-specific receivers are removed only if the matching flag says they were added,
            // and the flag is cleared so a second pause does nothing.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(companionDataUpdatedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(getCompanionAlertNotificationReceiver());

            hasRegisteredCompanionReceivers = false;
        }

        if (hasRegisteredStandardDataReceivers) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(getCompanionAlertNotificationReceiver());

            hasRegisteredStandardDataReceivers = false;
        }
    }

    /**
     * False in future view or in companion mode. It controls the adapter's add row, whether a long
     * press shows a delete button, and whether an empty list hides its container.
     */
    private boolean canAddPeriod() {
        // Cant add Period if 1) viewing future, or 2) is companion
        return (!isFutureView && ApplicationPeriodTrackerLite.getAppMode() != ApplicationPeriodTrackerLite.COMPANION_APP_MODE);
    }

    private void loadPast() {
        // The adapter mode is switched before canAddPeriod is read. onClickFuture has already
        // flipped isFutureView, so the add permission matches the new view.
        adapter.switchToPast();
        adapter.setCanAddPeriod(canAddPeriod());
        changeViewPastOrFuture(false);

        Button pastFutureButton = (Button) findViewById(R.id.button_view_future);
        pastFutureButton.setText(R.string.view_future_text);

        TextView swipeTextView = (TextView) findViewById(R.id.textview_period_log_swipe);
        swipeTextView.setText(R.string.periods_cycle_length_text);
    }

    private void loadFuture() {
        // Mirror of loadPast: future rows, the button now offers the past view, and the hint text
        // changes to describe future periods.
        adapter.switchToFuture();
        adapter.setCanAddPeriod(canAddPeriod());
        changeViewPastOrFuture(true);

        Button pastFutureButton = (Button) findViewById(R.id.button_view_future);
        pastFutureButton.setText(R.string.view_past_text);

        TextView swipeTextView = (TextView) findViewById(R.id.textview_period_log_swipe);
        swipeTextView.setText(R.string.activity_period_log_future_periods);
    }

    private void updatePeriodList() {
        // Called after every reload or removal so the adapter redraws from the changed list.
        displayLogs("updatePeriodList list size=" + list.size());

        adapter.notifyDataSetChanged();

        View listContainer = this.findViewById(R.id.layout_period_list);

        // The container is hidden only when there are no rows and no add row to show. Examples are
        // an empty future projection or a companion with nothing logged. Otherwise it stays
        // visible so the add row can appear.
        if (list.size() == 0 && !canAddPeriod()) {
            listContainer.setVisibility(View.GONE);
        } else {
            listContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * rowShowingDelete remembers the row whose delete button was last shown. While that button is visible, a
     * tap on any row only hides it; a second tap opens the editor.
     */
    final private View.OnClickListener rowViewClickListener = new View.OnClickListener() {
        // Type 3 rows are pregnancies. The current pregnancy opens the pregnancy-mode screen,
        // other pregnancies open the pregnancy editor, and ordinary periods open the period editor
        // in past view only; taps on future rows do nothing. Every launch marks the weight,
        // temperature, symptoms and cycle charts for redraw.
        public void onClick(View v) {

            // With no remembered row yet, the tapped row becomes the one whose delete button is
            // checked below.
            if (rowShowingDelete == null) {
                rowShowingDelete = v;
            }

            // A visible delete button only gets hidden; the tap does not open anything. This holds
            // even when the button belongs to another row.
            if (rowShowingDelete.findViewById(R.id.button_delete).getVisibility() == View.VISIBLE) {
                rowShowingDelete.findViewById(R.id.button_delete).setVisibility(View.GONE);
            } else {
                rowShowingDelete = v;
                Periods periods = (Periods) rowShowingDelete.getTag();
                int yyyymmdd = periods.getYyyymmdd();
                if (periods.getType() == 3) { // Pregnancy Mode
                    // A pregnancy counts as current only while pregnancy mode is on and its date
                    // equals the last pregnancy stored in the database.
                    if (isInPregnancyMode && ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPregnancy().getYyyymmdd() == yyyymmdd) {
                        Intent i = new Intent(ActivityPeriodLog.this, ActivityPregnancyMode.class);
                        startActivity(i);
                        updateTempTab = true;
                        updateWeightTab = true;
                        updateSymptomsTab = true;
                        updateCycleTab = true;
                    } else {
                        Intent i = new Intent(ActivityPeriodLog.this, ActivityEditPregnancy.class);
                        i.putExtra("pregnancy_yyyymmdd", yyyymmdd);
                        startActivity(i);
                        updateTempTab = true;
                        updateWeightTab = true;
                        updateSymptomsTab = true;
                        updateCycleTab = true;
                    }

                } else if (!isFutureView) { // Dont allow edit if in future view
                    // The editor gets both the start date and the row id.
                    Intent intent = new Intent(ActivityPeriodLog.this, ActivityEditPeriod.class);
                    intent.putExtra("yyyymmdd", yyyymmdd);
                    intent.putExtra("id", periods.getId());

                    startActivity(intent);

                    updateTempTab = true;
                    updateWeightTab = true;
                    updateSymptomsTab = true;
                    updateCycleTab = true;
                }

            }
        }
    };

    final private View.OnClickListener addViewClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            addClick();
        }
    };

    /**
     * Reveals the row's delete button only where adding is allowed, that is past view outside
     * companion mode. Returning true consumes the long press in every case, so no click follows
     * it.
     */
    final private View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            if (canAddPeriod()) {
                rowShowingDelete = v;
                View deleteButton = v.findViewById(R.id.button_delete);
                deleteButton.setVisibility(View.VISIBLE);
            }
            return true;
        }
    };

    final private View.OnClickListener deleteViewListener = new View.OnClickListener() {
        public void onClick(View v) {
            deleteClick(v);
        }
    };

    /**
     * The event is logged before the toggle, so it fires for switches in both directions.
     */
    public void onClickFuture(View v) {
        logFirebaseAnalyticsEvent("view_log_future", null);

        // Flipped before loading so loadPast or loadFuture, through canAddPeriod, see the new
        // mode.
        isFutureView = !isFutureView;
        if (isFutureView) {
            loadFuture();
        } else {
            loadPast();
        }
    }

    /**
     * Called from the delete button, whose tag holds the row position as a String. The period is
     * fetched again from the database by date and type. Pregnancies are removed through
     * PregnancyModeManager, other periods through deletePeriod. Then the row is dropped from list
     * and the count and average are refreshed.
     */
    public void deleteClick(View v) {

        // Assumes a long press has already set rowShowingDelete; the delete button is only reachable after
        // one.
        if (rowShowingDelete.findViewById(R.id.button_delete).getVisibility() == View.VISIBLE) {
            // The revealed button is hidden first, so the row looks normal after the delete.
            rowShowingDelete.findViewById(R.id.button_delete).setVisibility(View.GONE);
        }
        // Integer.parseInt throws NumberFormatException if the tag is not a decimal number.
        int position = Integer.parseInt((String) v.getTag());
        // An empty list or a position past the end, such as 5 with 5 rows, skips the whole delete
        // without an error.
        if (!list.isEmpty() && position < list.size()) {
            Periods p = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForDayAndType(list.get(position).getYyyymmdd(),
                    list.get(position).getType());

            int dateForDeletion = p.getYyyymmdd();

            if (p.getType() == 3) { // Delete period = 3 in case of pregnancy
                // Deleting the pregnancy whose date equals the estimated baby date also ends
                // pregnancy mode; the average text is rewritten right away with the cycle length.
                if (dateForDeletion == PregnancyModeManager.getEstimatedBabyDate()) {
                    PregnancyModeManager.endPregnancyMode();
                    isInPregnancyMode = false;
                    TextView average = (TextView) findViewById(R.id.textview_day);
                    average.setText(ApplicationPeriodTrackerLite.getAverageCycleLength() + " " + getString(R.string.days));
                }
                PregnancyModeManager.removePregnancyDate(dateForDeletion);
            } else {
                ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePeriod(p);
            }
            // The list row is removed by position after the database change; the list is not
            // reloaded from the database here.
            list.remove(position);
            updatePeriodList();
            updateAverageDays();

            // The moods chart is not marked here, so it keeps its last drawing until it is drawn
            // for another reason.
            updateTempTab = true;
            updateWeightTab = true;
            updateSymptomsTab = true;
            updateCycleTab = true;

        }
    }

    public void homeClick(View v) {
        onBackPressed();
    }

    /**
     * Takes the picked date as yyyymmdd. In pregnancy mode, a date whose signed day difference to
     * today, as the helper computes it, is zero or more opens a dialog offering pregnancy mode and
     * saves nothing. Otherwise the date is rejected if it is too far into the future, saved if no
     * type-0 period exists on it, or reported as a duplicate.
     */
    public void dateSaveClick(int newDate) {
        // Prevent user from adding new period while in pregnancy mode
        if (isInPregnancyMode) {
            Calendar todayCalendar = Calendar.getInstance();
            Calendar dateCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(newDate);
            if (CalendarViewUtils.getDifferenceInDaysWithoutAbs(dateCalendar, todayCalendar) >= 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.pregnancy_over_message));
                builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(ActivityPeriodLog.this, ActivityPregnancyMode.class);
                        startActivity(i);
                        updateTempTab = true;
                        updateWeightTab = true;
                        updateSymptomsTab = true;
                        updateCycleTab = true;
                    }
                });
                builder.setNegativeButton(getString(R.string.button_cancel), null);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                // Returns whether or not the user confirms, so the far-future and duplicate checks
                // below never run for such a date.
                return;
            }
        }
        // Too far from now
        if (ApplicationPeriodTrackerLite.isDateFarFromFuture(newDate)) {
            // Dates too far ahead only get an alert; nothing is written.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.too_far_from_future_period_alert));
            builder.setPositiveButton("OK", null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } else if (!ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(newDate, 0)) {
            // If period for this date is not already there, insert it into DB
            Periods period = new Periods(0, 0, newDate, newDate);

            // A new type-0 entry using the picked day for both of its date arguments.
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(period);

            // The list is reloaded from the database instead of inserting one row, so the new
            // start lands in its place in descending order.
            list.clear();
            list.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc());
            updatePeriodList();

            // Changing average days string
            String averageString = ApplicationPeriodTrackerLite.getAverageCycleLength() + " " + getString(R.string.days);
            TextView average = (TextView) findViewById(R.id.textview_day);
            // The average text is refreshed here only, without the pregnancy-mode and no-data
            // checks that updateAverageDays applies.
            average.setText(averageString);

            updateTempTab = true;
            updateWeightTab = true;
            updateSymptomsTab = true;
            updateCycleTab = true;
        } else {
            // Example: picking a day that already has a type-0 period lands here, and nothing is
            // inserted.
            AlertDialogMaker.getNeutralCustomDialog(this, "Info", "Period for current date, already exist!").show();
        }
    }

    /**
     * Past view reloads the logged starts. Future view builds projections only when the last start
     * from getLastStartPregPeriod exists and has type 0; otherwise the future list is empty. Both
     * paths finish with updatePeriodList.
     */
    private void changeViewPastOrFuture(boolean isFuture) {
        if (!isFuture) {
            list.clear();
            list.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc());
        } else {
            Periods lastStartPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastStartPregPeriod();

            ArrayList<Periods> futurePeriods = new ArrayList<Periods>();

            if (lastStartPeriod != null && lastStartPeriod.getType() == 0) {

                // The first projection is computed from the last logged start.
                Calendar cal = PeriodUtils.getProjectedPeriodDateAfterPeriod(lastStartPeriod.getYyyymmdd());

                // Ten projections are chained: each is computed from the one before, passed back
                // through yyyymmdd, so the first follows the logged start, the second follows the
                // first, and so on.
                for (int i = 0; i < 10; i++) { // get the periods in advance
                    futurePeriods.add(new Periods(0, 0, 0.0, CalendarViewUtils.getYyyymmddFromCalendar(cal)));
                    cal = PeriodUtils.getProjectedPeriodDateAfterPeriod(CalendarViewUtils.getYyyymmddFromCalendar(cal));
                }
            }

            // The list is cleared only after the projections are built, so the earlier rows stay
            // until the new ones are ready.
            list.clear();
            list.addAll(futurePeriods);

        }
        updatePeriodList();
    }

    /**
     * Shows the average cycle length followed by the localized word for days. Pregnancy mode or no
     * logged start gives "0" followed by that word instead.
     */
    private void updateAverageDays() {

        TextView averageTextView = (TextView) findViewById(R.id.textview_day);
        String averageString = null;
        if (!isInPregnancyMode && (Periods.getLastPeriodStart() != null)) {
            averageString = ApplicationPeriodTrackerLite.getAverageCycleLength() + " " + getString(R.string.days);
        } else {
            averageString = 0 + " " + getString(R.string.days);
        }

        averageTextView.setText(averageString);
    }

    private void addClick() {
        // Logged on every tap, even when the picker is already showing.
        logFirebaseAnalyticsEvent("add_period_start_fromlog", null);

        Calendar calendar = Calendar.getInstance();
        // On the first tap the picker is created with an OK listener. That listener reads the
        // picked date as a string, converts it with Integer.valueOf and passes it to
        // dateSaveClick.
        if (datePickerFragment == null) {
            datePickerFragment = new DatePickerFragment();
            datePickerFragment.setListeners(this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {

                    int newDate = Integer.valueOf(datePickerFragment.getDate());
                    dateSaveClick(newDate);

                }
            }, null);
        }

        // Skipped while the fragment is already added, so a quick second tap doesn't show it
        // twice. Each showing starts on today's date with the start-date title.
        if (!datePickerFragment.isAdded()) {
            datePickerFragment.changeTitle(getString(R.string.time_picker_choose_start));
            datePickerFragment.setYYYYMMDD("" + CalendarViewUtils.getYyyymmddFromCalendar(calendar));
            datePickerFragment.show(getSupportFragmentManager(), "datePicker");
        }
    }

    /**
     * The message is formatted with the day count. Yes stores it through setOvulation; No just
     * closes the dialog.
     */
    private void showLutealChangeAlert(final int lutealDays) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.ttc_luteal_change_text, lutealDays));
        builder.setNegativeButton(getString(R.string.no_text), null);
        builder.setPositiveButton(getString(R.string.yes_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApplicationPeriodTrackerLite.setOvulation(lutealDays);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onClickTab(View v) {
        // Each tab view carries its index as a tag; a tag that isn't a number makes
        // Integer.valueOf throw.
        int tag = Integer.valueOf(v.getTag().toString());
        setChartTabIndex(tag);
    }

    public void setChartTabIndex(int tabIndex) {
        // Tapping the selected tab again does no work at all, not even a redraw.
        if (tabIndex == tabSelected) {
            return; // The tab already select no need to continue
        }

        // change tab
        highlightTab(tabIndex);
        // The new tab is highlighted before the old one is cleared. tabSelected is updated before
        // loadContents, which reads it.
        removeHighlight(tabSelected);

        tabSelected = tabIndex;

        // display proper page
        loadContents();
    }

    public void highlightTab(int tabIndex) {
        if (isLiteVersion) {
            highlightTabLite(tabIndex);
        } else {
            highlightTabDeluxe(tabIndex);
        }
    }

    public void removeHighlight(int tabIndex) {
        if (isLiteVersion) {
            removeHighlightLite(tabIndex);
        } else {
            removeHighlightDeluxe(tabIndex);
        }
    }

    private void loadContents() {
        // Lite and deluxe keep their charts in different containers. Tab 0 shows the period
        // content and hides the chart container; any other tab does the reverse and then loads the
        // chart.
        View periodContentView = findViewById(R.id.layout_period_content);
        LinearLayout chartContentView;
        if (isLiteVersion) {
            chartContentView = (LinearLayout) findViewById(R.id.layout_chart_content_lite);
        } else {
            chartContentView = (LinearLayout) findViewById(R.id.layout_chart_from_generator);
        }

        if (tabSelected == 0) {
            periodContentView.setVisibility(View.VISIBLE);
            chartContentView.setVisibility(View.GONE);
        } else {
            periodContentView.setVisibility(View.GONE);
            chartContentView.setVisibility(View.VISIBLE);
            loadChart(chartContentView);
        }
    }

    /**
     * Each generator is created only when its tab is first visited, so any of them may still be
     * null here.
     */
    private void cleanupChart() {
        if (cycleGenerator != null) {
            cycleGenerator.cleanup();
        }
        if (periodGenerator != null) {
            periodGenerator.cleanup();
        }
        if (symptomsGenerator != null) {
            symptomsGenerator.cleanup();
        }
        if (weightGenerator != null) {
            weightGenerator.cleanup();
        }
        if (tempGenerator != null) {
            tempGenerator.cleanup();
        }
        if (moodsGenerator != null) {
            moodsGenerator.cleanup();
        }
    }

    private void loadChart(LinearLayout chartContentView) {
        if (isLiteVersion) {
            loadChartLite(chartContentView);
        } else {
            loadChartDeluxe(chartContentView);
        }
    }

    private void loadChartDeluxe(LinearLayout chartContentView) {
        // Detaches the chart view currently attached, or the shared cycle container, so the
        // container holds one chart and the same view can be added again later. Example: weight,
        // then period list, then weight again: selectedGenerator is still the weight generator, so
        // its view is detached and re-added with no redraw.
        if (selectedGenerator != null) {
            // remove the previous chart View
            if (selectedGenerator == cycleGenerator) {
                ((ViewGroup) periodCycleLayout.getParent()).removeView(periodCycleLayout);
            } else {
                ((ViewGroup) selectedGenerator.getChartView().getParent()).removeView(selectedGenerator.getChartView());
            }
        }

        // initialized chart generator and added to selectedGenerator
        switch (tabSelected) {
            // Each chart tab follows the same pattern: the first visit constructs the generator
            // and clears its flag. A pending update calls drawChart. Otherwise redrawChart runs
            // only when coming from a different chart.
            case 1:
                logFirebaseAnalyticsEvent("view_chart_weight", null);
                if (weightGenerator == null) {
                    weightGenerator = new TemperatureAndWeightChartGenerator(this, CommonUtils.getDisplayMetrics(this), false);
                    updateWeightTab = false;
                } else {
                    if (updateWeightTab) {
                        weightGenerator.drawChart();
                        updateWeightTab = false;
                    } else {
                        if (weightGenerator != selectedGenerator) {
                            weightGenerator.redrawChart();
                        }
                    }
                }
                selectedGenerator = weightGenerator;
                break;
            case 2:
                logFirebaseAnalyticsEvent("view_chart_temp", null);
                if (tempGenerator == null) {
                    tempGenerator = new TemperatureAndWeightChartGenerator(this, CommonUtils.getDisplayMetrics(this), true);
                    updateTempTab = false;
                } else {
                    if (updateTempTab) {
                        tempGenerator.drawChart();
                        updateTempTab = false;
                    } else {
                        if (tempGenerator != selectedGenerator) {
                            tempGenerator.redrawChart();
                        }
                    }
                }
                selectedGenerator = tempGenerator;
                break;
            case 3:
                logFirebaseAnalyticsEvent("view_chart_symptoms", null);
                if (symptomsGenerator == null) {
                    symptomsGenerator = new SymptomsChartGenerator(this, CommonUtils.getDisplayMetrics(this));
                    updateSymptomsTab = false;
                } else {
                    if (updateSymptomsTab) {
                        symptomsGenerator.drawChart();
                        updateSymptomsTab = false;
                    } else {
                        if (symptomsGenerator != selectedGenerator) {
                            symptomsGenerator.redrawChart();
                        }
                    }
                }
                selectedGenerator = symptomsGenerator;
                break;
            case 4:
                logFirebaseAnalyticsEvent("view_chart_moods", null);
                if (moodsGenerator == null) {
                    moodsGenerator = new MoodsChartGenerator(this, CommonUtils.getDisplayMetrics(this));
                    updateMoodsTab = false;
                } else {
                    if (updateMoodsTab) {
                        moodsGenerator.drawChart();
                        updateMoodsTab = false;
                    } else {
                        if (moodsGenerator != selectedGenerator) {
                            moodsGenerator.redrawChart();
                        }
                    }
                }
                selectedGenerator = moodsGenerator;
                break;
            case 5:
                logFirebaseAnalyticsEvent("view_chart_cycle", null);
                // The cycle and period-length generators are created as a pair: if either is null,
                // both are rebuilt.
                if (cycleGenerator == null || periodGenerator == null) {
                    cycleGenerator = new CycleDaysChartGenerator(this, CommonUtils.getDisplayMetrics(this));
                    periodGenerator = new PeriodDaysChartGenerator(this, CommonUtils.getDisplayMetrics(this));
                    updateCycleTab = false;
                } else {
                    if (updateCycleTab) {
                        // After a data change, chart properties are set up again before each of
                        // the two charts is drawn.
                        cycleGenerator.initializeChartProperties();
                        cycleGenerator.drawChart();
                        periodGenerator.initializeChartProperties();
                        periodGenerator.drawChart();
                        updateCycleTab = false;
                    } else {
                        // Only cycleGenerator is compared, because selectedGenerator holds it for
                        // the whole cycle tab; both charts are redrawn together.
                        if (cycleGenerator != selectedGenerator) {
                            cycleGenerator.redrawChart();
                            periodGenerator.redrawChart();
                        }
                    }
                }
                selectedGenerator = cycleGenerator;
                break;
        }

        // the cycle tab shows the cycle and period charts together in one container layout
        if (selectedGenerator == cycleGenerator) {
            // The container is built once and re-added on later visits, after the detach at the
            // top of this method.
            if (periodCycleLayout == null) {
                // set the margins for the text
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // A 20 dp left margin converted to pixels. At density 2.0 that is 40 px; the cast
                // drops any fraction.
                textParams.leftMargin = (int) (20.0f * CommonUtils.getDensity());

                // the title text views
                TextView cycleTitleTextView = new TextView(this);
                // Black title text on the white container background.
                cycleTitleTextView.setTextColor(Color.BLACK); // set txt color to black for the chart
                cycleTitleTextView.setLayoutParams(textParams);

                TextView periodTitleTextView = new TextView(this);
                periodTitleTextView.setTextColor(Color.BLACK); // set txt color to black for the chart
                periodTitleTextView.setLayoutParams(textParams);

                // create the new layout which contans the two charts described above
                periodCycleLayout = new LinearLayout(this);
                periodCycleLayout.setOrientation(LinearLayout.VERTICAL);
                periodCycleLayout.setBackgroundColor(Color.WHITE);

                // set the layout params for the whole container
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                periodCycleLayout.setLayoutParams(params);

                // Fixed child order: cycle title, cycle chart, period title, period-length chart.
                periodCycleLayout.addView(cycleTitleTextView);
                periodCycleLayout.addView(cycleGenerator.getChartView());
                periodCycleLayout.addView(periodTitleTextView);
                periodCycleLayout.addView(periodGenerator.getChartView());

                cycleTitleTextView.setText(CommonUtils.getCommonContext().getString(R.string.activity_data_cycle));
                periodTitleTextView.setText(CommonUtils.getCommonContext().getString(R.string.activity_period_length));
            }

            // Attaches the shared container; any other tab attaches its generator's chart view
            // instead.
            chartContentView.addView(periodCycleLayout);
        } else {
            chartContentView.addView(selectedGenerator.getChartView());
        }

    }

    /**
     * Deluxe index mapping: 0 period log, 1 weight, 2 temperature, 3 symptoms, 4 moods, 5 cycle.
     * It must match loadChartDeluxe's switch.
     */
    public void highlightTabDeluxe(int tabIndex) {
        switch (tabIndex) {
            case 0:
                ((TextView) findViewById(R.id.tab_period_log)).setTextColor(COLOR_TAB_HIGHLIGHT);
                findViewById(R.id.view_highlight_period_log).setVisibility(View.VISIBLE);
                break;
            case 1:
                ((TextView) findViewById(R.id.tab_weight_deluxe)).setTextColor(COLOR_TAB_HIGHLIGHT);
                findViewById(R.id.view_highlight_weight_deluxe).setVisibility(View.VISIBLE);
                break;
            case 2:
                ((TextView) findViewById(R.id.tab_temperature_deluxe)).setTextColor(COLOR_TAB_HIGHLIGHT);
                findViewById(R.id.view_highlight_temperature_deluxe).setVisibility(View.VISIBLE);
                break;
            case 3:
                ((TextView) findViewById(R.id.tab_symptoms_deluxe)).setTextColor(COLOR_TAB_HIGHLIGHT);
                findViewById(R.id.view_highlight_symptoms_deluxe).setVisibility(View.VISIBLE);
                break;
            case 4:
                ((TextView) findViewById(R.id.tab_moods_deluxe)).setTextColor(COLOR_TAB_HIGHLIGHT);
                findViewById(R.id.view_highlight_moods_deluxe).setVisibility(View.VISIBLE);
                break;
            case 5:
                ((TextView) findViewById(R.id.tab_cycle_deluxe)).setTextColor(COLOR_TAB_HIGHLIGHT);
                findViewById(R.id.view_highlight_cycle_deluxe).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Undoes highlightTabDeluxe for one index. The underline is set to INVISIBLE rather than GONE,
     * so it keeps its space and the tab layout doesn't shift.
     */
    public void removeHighlightDeluxe(int tabIndex) {
        switch (tabIndex) {
            case 0:
                ((TextView) findViewById(R.id.tab_period_log)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
                findViewById(R.id.view_highlight_period_log).setVisibility(View.INVISIBLE);
                break;
            case 1:
                ((TextView) findViewById(R.id.tab_weight_deluxe)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
                findViewById(R.id.view_highlight_weight_deluxe).setVisibility(View.INVISIBLE);
                break;
            case 2:
                ((TextView) findViewById(R.id.tab_temperature_deluxe)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
                findViewById(R.id.view_highlight_temperature_deluxe).setVisibility(View.INVISIBLE);
                break;
            case 3:
                ((TextView) findViewById(R.id.tab_symptoms_deluxe)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
                findViewById(R.id.view_highlight_symptoms_deluxe).setVisibility(View.INVISIBLE);
                break;
            case 4:
                ((TextView) findViewById(R.id.tab_moods_deluxe)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
                findViewById(R.id.view_highlight_moods_deluxe).setVisibility(View.INVISIBLE);
                break;
            case 5:
                ((TextView) findViewById(R.id.tab_cycle_deluxe)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
                findViewById(R.id.view_highlight_cycle_deluxe).setVisibility(View.INVISIBLE);
                break;
        }
    }

    public void onClickDownloadDeluxe(View v) {
        try {
            // Opens the store app's listing page; if no activity can handle that scheme,
            // ActivityNotFoundException sends the same listing to a browser.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solberix.tracker.deluxe"));
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.solberix.tracker.deluxe")));
        }
    }

    /**
     * Lite draws only the cycle pair, on tab 1. Every other chart tab shows the download prompt
     * and hides the cycle container. Unlike deluxe, the container stays attached and is toggled
     * with visibility, and redrawChart runs on every visit that has no pending update.
     */
    private void loadChartLite(LinearLayout chartContentView) {
        LinearLayout downloadLayout = (LinearLayout) findViewById(R.id.layout_download_deluxe);

        if (tabSelected == 1) {
            logFirebaseAnalyticsEvent("view_chart_cycle", null);
            downloadLayout.setVisibility(View.GONE);

            // The generators are created as a pair, as in deluxe; whichever loader runs first also
            // builds periodCycleLayout.
            if (cycleGenerator == null || periodGenerator == null) {
                cycleGenerator = new CycleDaysChartGenerator(this, CommonUtils.getDisplayMetrics(this));
                periodGenerator = new PeriodDaysChartGenerator(this, CommonUtils.getDisplayMetrics(this));

                updateCycleTab = false;
            } else {
                if (updateCycleTab) {
                    cycleGenerator.initializeChartProperties();
                    cycleGenerator.drawChart();
                    periodGenerator.initializeChartProperties();
                    periodGenerator.drawChart();
                    updateCycleTab = false;
                } else {
                    cycleGenerator.redrawChart();
                    periodGenerator.redrawChart();
                }
            }

            // First build: titles, charts and container are created and attached once. Later
            // visits only make the container visible again.
            if (periodCycleLayout == null) {
                // set the margins for the text
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                textParams.leftMargin = (int) (20.0f * CommonUtils.getDensity());

                // the title text views
                TextView cycleTitleTextView = new TextView(this);
                cycleTitleTextView.setTextColor(Color.BLACK); // set txt color to black for the chart
                cycleTitleTextView.setLayoutParams(textParams);

                TextView periodTitleTextView = new TextView(this);
                periodTitleTextView.setTextColor(Color.BLACK); // set txt color to black for the chart
                periodTitleTextView.setLayoutParams(textParams);

                // create the new layout which contans the two charts described above
                periodCycleLayout = new LinearLayout(this);
                periodCycleLayout.setOrientation(LinearLayout.VERTICAL);
                periodCycleLayout.setBackgroundColor(Color.WHITE);

                // set the layout params for the whole container
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                periodCycleLayout.setLayoutParams(params);

                periodCycleLayout.addView(cycleTitleTextView);
                periodCycleLayout.addView(cycleGenerator.getChartView());
                periodCycleLayout.addView(periodTitleTextView);
                periodCycleLayout.addView(periodGenerator.getChartView());

                cycleTitleTextView.setText(CommonUtils.getCommonContext().getString(R.string.activity_data_cycle));
                periodTitleTextView.setText(CommonUtils.getCommonContext().getString(R.string.activity_period_length));
                chartContentView.addView(periodCycleLayout);
            } else {
                periodCycleLayout.setVisibility(View.VISIBLE);
            }
        } else {
            downloadLayout.setVisibility(View.VISIBLE);

            if (periodCycleLayout != null) {
                periodCycleLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lite index mapping differs from deluxe: 0 period log, 1 cycle, 2 weight, 3 temperature, 4
     * symptoms, 5 moods.
     */
    public void highlightTabLite(int tabIndex) {
        switch (tabIndex) {
            case 0:
                ((TextView) findViewById(R.id.tab_period_log)).setTextColor(COLOR_TAB_HIGHLIGHT);
                findViewById(R.id.view_highlight_period_log).setVisibility(View.VISIBLE);
                break;
            case 1:
                ((TextView) findViewById(R.id.tab_cycle)).setTextColor(COLOR_TAB_HIGHLIGHT);
                findViewById(R.id.view_highlight_cycle).setVisibility(View.VISIBLE);
                break;
            case 2:
                ((TextView) findViewById(R.id.tab_weight)).setTextColor(COLOR_TAB_HIGHLIGHT);
                findViewById(R.id.view_highlight_weight).setVisibility(View.VISIBLE);
                break;
            case 3:
                ((TextView) findViewById(R.id.tab_temperature)).setTextColor(COLOR_TAB_HIGHLIGHT);
                findViewById(R.id.view_highlight_temperature).setVisibility(View.VISIBLE);
                break;
            case 4:
                ((TextView) findViewById(R.id.tab_symptoms)).setTextColor(COLOR_TAB_HIGHLIGHT);
                findViewById(R.id.view_highlight_symptoms).setVisibility(View.VISIBLE);
                break;
            case 5:
                ((TextView) findViewById(R.id.tab_moods)).setTextColor(COLOR_TAB_HIGHLIGHT);
                findViewById(R.id.view_highlight_moods).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Undoes highlightTabLite using the same lite index mapping; INVISIBLE keeps the underline's
     * space.
     */
    public void removeHighlightLite(int tabIndex) {
        switch (tabIndex) {
            case 0:
                ((TextView) findViewById(R.id.tab_period_log)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
                findViewById(R.id.view_highlight_period_log).setVisibility(View.INVISIBLE);
                break;
            case 1:
                ((TextView) findViewById(R.id.tab_cycle)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
                findViewById(R.id.view_highlight_cycle).setVisibility(View.INVISIBLE);
                break;
            case 2:
                ((TextView) findViewById(R.id.tab_weight)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
                findViewById(R.id.view_highlight_weight).setVisibility(View.INVISIBLE);
                break;
            case 3:
                ((TextView) findViewById(R.id.tab_temperature)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
                findViewById(R.id.view_highlight_temperature).setVisibility(View.INVISIBLE);
                break;
            case 4:
                ((TextView) findViewById(R.id.tab_symptoms)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
                findViewById(R.id.view_highlight_symptoms).setVisibility(View.INVISIBLE);
                break;
            case 5:
                ((TextView) findViewById(R.id.tab_moods)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
                findViewById(R.id.view_highlight_moods).setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Sends the event to the Firebase instance created in onCreate, so it must not be called
     * before onCreate. Every call in this activity passes null parameters.
     */
    public void logFirebaseAnalyticsEvent(String eventName, Bundle eventParams) {
        firebaseAnalyticsInstance.logEvent(eventName, eventParams);
    }
}

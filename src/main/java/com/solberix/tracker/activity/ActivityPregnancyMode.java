/*
 * Shows and edits pregnancy mode: a switch turns the mode on or off, and a tappable row shows and
 * changes the estimated delivery date. Each resume reads the stored mode from PregnancyModeManager
 * and sets the switch and layout to match. That programmatic switch change is wrapped in the
 * notFromClickEvent flag so the listener skips it. Turning the switch on computes a due date,
 * refuses it when the period check finds an entry on that date, and otherwise stores the pregnancy
 * period and sets the mode on; turning it off opens ActivityPregnancyDone. In companion app mode
 * the switch and date row are disabled and no listener is attached.
 */
package com.solberix.tracker.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DatePickerFragment;

public class ActivityPregnancyMode extends SuperActivity {

    /**
     * Request code for ActivityPregnancyDone; onActivityResult here only logs, so what the screen
     * shows after returning comes from the resync in onResume.
     */
    public static final int PREGNANCY_REQUEST_CODE = 4500;
    /**
     * Set true around the switch update in showPregnancyModeLayout; if that update fires the
     * listener, the listener clears the flag and returns without acting.
     */
    private boolean notFromClickEvent;
    private DatePickerFragment datePickerFragment;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pregnancy_mode);

        final RelativeLayout layoutEstimate = findViewById(R.id.layout_estimated_delivery);

        final Switch togglePregn = findViewById(R.id.toggle_temp);
        // The switch follows the stored mode on resume; a restored state would reach the listener.
        togglePregn.setSaveEnabled(false);
        if (ApplicationPeriodTrackerLite.getAppMode() == ApplicationPeriodTrackerLite.COMPANION_APP_MODE) {
            layoutEstimate.setEnabled(false);
            togglePregn.setEnabled(false);
        } else {
            layoutEstimate.setEnabled(true);
            togglePregn.setEnabled(true);
            togglePregn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (notFromClickEvent) {
                        notFromClickEvent = false;
                    } else {
                        if (isChecked) {
                            FirebaseAnalytics.getInstance(ActivityPregnancyMode.this).logEvent("add_pregnantmode", null);
                            // The computed due date is turned into the int date form that the rest
                            // of this class passes around; a value of -1 is stored but not
                            // displayed below.
                            int estimatedBabyDate = CalendarViewUtils.getYyyymmddFromCalendar(PregnancyModeManager.calculateDateForBaby());

                            // When an entry already exists on the due date, the mode is left off,
                            // the user is told, and the switch is put back to off.
                            if (ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(estimatedBabyDate, 3)) {
                                getDialogNeutral(getString(R.string.info), getString(R.string.activity_home_text_date_already_logged), getString(R.string.button_ok), null).show();
                                togglePregn.setChecked(false);
                            } else {
                                layoutEstimate.setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.textview_mode_text)).setText(getString(R.string.pregnancy_mode_on_message));
                                PregnancyModeManager.addPregnancyPeriodToDb(estimatedBabyDate);
                                PregnancyModeManager.setPregnancyMode(isChecked);
                                if (estimatedBabyDate != -1) {
                                    displayChosenDate(estimatedBabyDate);
                                }

                                PregnancyModeManager pregnancyModeManager = PregnancyModeManager.getInstance();
                                pregnancyModeManager.getPregnancyArticles();
                            }
                        } else {

                            // This class does not clear the mode itself; after
                            // ActivityPregnancyDone returns, onResume sets the switch from
                            // whatever mode is stored at that point.
                            Intent i = new Intent(ActivityPregnancyMode.this, ActivityPregnancyDone.class);
                            startActivityForResult(i, PREGNANCY_REQUEST_CODE);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
    protected void onResume() {
        applySkin();
        // Resyncs the switch and layout from stored state on every return to this screen,
        // including after ActivityPregnancyDone.
        showPregnancyModeLayout();
        super.onResume();
    }

    @Override
    protected void applySkin() {

        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.layout_pregnancy_mode_titlebar);
        setBackgroundById(R.id.button_pregnancy_mode_back);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ActivityNewAccount", "onActivityResult");
    }

    /**
     * The picker and its listener are built once and reused; each tap reloads the picker with the
     * currently stored due date, so an earlier pick that was not saved is dropped.
     */
    public void onClickDelivery(View v) {

        final int oldDate = PregnancyModeManager.getEstimatedBabyDate();
        if (datePickerFragment == null) {
            datePickerFragment = new DatePickerFragment();
            datePickerFragment.setListeners(this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // The picked date comes back as a string and is parsed to int; a date that
                    // already has an entry is rejected and the old due date stays stored and
                    // shown.
                    int newDate = Integer.valueOf(datePickerFragment.getDate());
                    if (ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(newDate, 3)) {
                        getDialogNeutral(getString(R.string.info), getString(R.string.activity_home_text_date_already_logged), getString(R.string.button_ok), null).show();
                    } else {
                        // The old date is read again here rather than taken from oldDate, because
                        // this listener is created only on the first tap and oldDate would stay at
                        // that first value.
                        PregnancyModeManager.updatePregnancyPeriodToDb(newDate, PregnancyModeManager.getEstimatedBabyDate());
                        displayChosenDate(newDate);
                    }

                }
            }, null);
            datePickerFragment.changeTitle(getString(R.string.pregnancy_choose_end_date));
        }
        datePickerFragment.setYYYYMMDD(oldDate + "");
        datePickerFragment.show(getSupportFragmentManager(), "datePicker");

    }

    public void backClick(View v) {

        onBackPressed();
    }

    private void displayChosenDate(int date) {

        ((TextView) findViewById(R.id.textview_estimated_deliverydate)).setText(CalendarViewUtils.getDateString(date, true));
    }

    /**
     * Leaves the date text as it is when no due date is stored, that is when the manager returns
     * -1.
     */
    private void displayDueDateFromDb() {

        int dueDate = PregnancyModeManager.getEstimatedBabyDate();
        if (dueDate != -1) {

            displayChosenDate(dueDate);
        }
    }

    private void showPregnancyModeLayout() {

        boolean isPregnant = PregnancyModeManager.isPregnancyMode();
        // Keeps the listener from treating this sync as a user toggle that would store a period or
        // open ActivityPregnancyDone.
        notFromClickEvent = true;
        Switch togglePregn = findViewById(R.id.toggle_temp);
        togglePregn.setChecked(isPregnant);
        // Cleared again at once, since setChecked with an unchanged state does not call the
        // listener and the flag would otherwise swallow the next real tap.
        notFromClickEvent = false;
        RelativeLayout layoutEstimate = findViewById(R.id.layout_estimated_delivery);
        Log.d("PregnancyMode", "pregnancy status->" + isPregnant);
        if (isPregnant) {
            layoutEstimate.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textview_mode_text)).setText(getString(R.string.pregnancy_mode_on_message));
            displayDueDateFromDb();
        } else {

            ((TextView) findViewById(R.id.textview_mode_text)).setText(getString(R.string.pregnancy_mode_message));
            layoutEstimate.setVisibility(View.GONE);
        }
    }

}

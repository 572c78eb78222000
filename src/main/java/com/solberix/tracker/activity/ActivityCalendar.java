/*
 * Shows the user's cycle data for one month, either as a calendar grid or as a list of that
 * month's day notes, with a summary of the selected day under the grid. Picking a day in the grid
 * calls getData, which fills textNotesSummary (from getDataTextInfo) and iconNotesSummary (from
 * getDataIconInfo); these then drive the note text and, in deluxe mode, rows of icon buttons whose
 * selection highlights matching text and is stored app-wide. List mode runs populateList, which
 * applies the same text builder to every note in the shown month and hands the rows to
 * MyArrayAdapter, whose row dialog can edit, move, delete or email a note. onResume reapplies the
 * skin, resumes ads, registers the broadcast receivers for the app mode and refreshes whichever
 * view is active, and onPause reverses the receivers and ads. Fields such as isListView,
 * listViewUpdate and dateForChange carry state between clicks, dialogs and lifecycle callbacks.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.FertilityData;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.PregnancyInfo;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.DatePickerFragment;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.TemperatureWeightUtils;
import com.solberix.tracker.utils.TranslationHelper;
import com.solberix.tracker.widgets.CalendarView;
import com.solberix.tracker.widgets.PeriodCalendarView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Members used here but not declared here, such as skinName, setBackgroundById, displayLogs,
 * jumpToGetStarted and getCompanionAlertNotificationReceiver, are inherited from SuperActivity.
 */
public class ActivityCalendar extends SuperActivity{
	private TextView calendarMonthTextView;
    private TextView prevMonthTextView;
    private TextView nextMonthTextView;
    /**
     * The icon button currently drawn as selected, kept so that choosing a different icon can
     * first remove its highlight and pressed background; null when no icon is selected.
     */
    private ImageButton previouslySelectedButton;

    private ListView calendarListView;
    private MyArrayAdapter arrayAdapter;
    /**
     * True while the list layout is visible; onResume, onPostResume, the month picker and the
     * data-updated receiver read it to decide whether to rebuild the list or redraw the grid.
     */
    private boolean isListView;

    private PeriodCalendarView periodCalendarView;
    private TextView note;
    private MonthYearPickerFragment monthYearFragment;
    /**
     * Set in onCreate and cleared by updateIconButtonsDisplay, so the first icon of the first day
     * shown in deluxe mode is auto-selected just once per activity instance.
     */
    private boolean isFirstOpened;

    private DatePickerFragment datePickerFragment;
    /**
     * yyyymmdd of the list note whose date is being changed; set before the date picker is shown
     * and read by dateSaveClick, which skips the move while it is 0.
     */
    private int dateForChange;
    /**
     * Set by list actions and month navigation that may change data or the month while the grid is
     * hidden; onClickCalendar redraws the grid only when it is set and then clears it.
     */
    private boolean listViewUpdate;

    /**
     * Registration flags let unregisterReceivers remove only the receivers that registerReceivers
     * actually added for the app mode in force at that time.
     */
    private boolean hasRegisteredCompanionReceivers;
    private boolean hasRegisteredStandardDataReceivers;

    private PublisherAdView adView;

    /**
     * Height of the calendar content container captured before any ad loads, so the ad listener
     * can shrink it when an ad shows or restore it when loading fails.
     */
    private int calendarContentContainerHeight;

    private ViewGroup buttonsContainer;
    /**
     * One string per icon for the selected day, in the form "id,imageName,type,label" (pills use
     * "id,pill,pill,name"); the four comma fields are split apart again when icons are drawn and
     * clicked.
     */
    private ArrayList<String> iconNotesSummary;
    /**
     * Multi-line text summary of the selected day, replaced by getData on every date selection and
     * shown through updateNoteTextView.
     */
    private StringBuilder textNotesSummary;

    /**
     * Set only by homeClick; onPause reads it to clear the stored icon selection when leaving
     * through the home button.
     */
    private boolean isHomeClicked;
    private FirebaseAnalytics firebaseAnalyticsInstance;

    /**
     * One row of the list view: the note's date as a yyyymmdd int and the summary text already
     * built for it by getDataTextInfo.
     */
    private static class CalendarItem {
        private int calDate;
        private String calNotes;

        public int getCalDate() {
            return this.calDate;
        }

        public String getCalNotes() {
            return this.calNotes;
        }

        public CalendarItem (int calDate, String calNotes) {
            this.calDate = calDate;
            this.calNotes = calNotes;
        }
    }

    /**
     * Adapter for list mode that keeps its own item list instead of the ArrayAdapter's internal
     * one; each row shows a formatted date and summary, and tapping the summary opens a dialog of
     * note actions.
     */
    public class MyArrayAdapter extends ArrayAdapter<CalendarItem> {
        private final Activity context;

        private final ArrayList<CalendarItem> calItemsArray;
        public MyArrayAdapter(Activity context) {
            super(context, R.layout.list_item_calendar_list);
            this.context = context;
            calItemsArray = new ArrayList<>();
        }

        /**
         * Replaces every row at once; the items are copied into the adapter's own list and the
         * ListView is told to redraw.
         */
        public void setItemsArray(ArrayList<CalendarItem> calItems) {
            calItemsArray.clear();
            calItemsArray.addAll(calItems);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The super constructor is given no objects, so the base count would be zero; the
            // count has to come from the adapter's own list.
            return calItemsArray.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView;
            final ViewHolder holder;

            if (convertView == null) {
                // Every time a view is created, reacquire each child.

                LayoutInflater inflater = context.getLayoutInflater();
                // Inflated with a null parent, so the root view's layout params from the row
                // layout are not applied against the ListView.
                rowView = inflater.inflate(R.layout.list_item_calendar_list, null, true);

                holder = new ViewHolder();
                holder.textDate = (TextView) rowView.findViewById(R.id.textview_calendar_list_date);
                holder.textNotes = (TextView) rowView.findViewById(R.id.textview_calendar_list_text);

                // The holder is stored on the row so a recycled row reuses its child views instead
                // of looking them up again.
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            }

            //For every different position, reset all the views to data that's on that row
            holder.textDate.setText(CalendarViewUtils.getDateStringWithDay(calItemsArray.get(position).getCalDate(), false));
            holder.textNotes.setText(calItemsArray.get(position).getCalNotes());

            // The row index is stored on the text view and read back when clicked, so the dialog
            // acts on whichever item the recycled row shows at that moment.
            holder.textNotes.setTag(position);
            holder.textNotes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = (int) v.getTag();
                    // Option dialog with edit, change-date, delete, email and cancel buttons;
                    // every action except cancel dismisses it after starting its work.
                    final Dialog dialog = new Dialog(ActivityCalendar.this);
                    dialog.setContentView(R.layout.option_dialog);
                    dialog.setCancelable(true);

                    dialog.findViewById(R.id.btn_edit_note).setOnClickListener(new View.OnClickListener() { //edit view
                        @Override
                        public void onClick(View m) {
                            // Marks the grid as stale so switching back to calendar mode redraws
                            // it with the edited data.
                            listViewUpdate = true;

                            int yyyymmdd = calItemsArray.get(position).getCalDate();
                            Intent intent = new Intent(ActivityCalendar.this, ActivityAddNote.class);
                            intent.putExtra("yyyymmdd", yyyymmdd);
                            // The add-note screen is told whether the day lies inside a period,
                            // using the same check as the bottom add button.
                            intent.putExtra("inperiod", CalendarViewUtils.isDayPeriodDay(yyyymmdd));
                            startActivity(intent);

                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.btn_change_note).setOnClickListener(new View.OnClickListener() { //change date
                        @Override
                        public void onClick(View m) {
                            // Remembered in a field because the picker's listener is created once
                            // and later calls dateSaveClick, which reads the source date from
                            // here.
                            dateForChange = calItemsArray.get(position).getCalDate();
                            // The picker fragment and its save listener are built only on first
                            // use and reused; the listener parses the picker's yyyymmdd string
                            // into an int and hands it to dateSaveClick.
                            if (datePickerFragment == null) {
                                datePickerFragment = new DatePickerFragment();
                                datePickerFragment.setListeners(context, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        listViewUpdate = true;

                                        int newDate = Integer.valueOf(datePickerFragment.getDate());
                                        dateSaveClick(newDate);
                                    }
                                }, null);
                                datePickerFragment.changeTitle(getString(R.string.choose_note_to_move));
                            }
                            // Each time, the picker is preset to the date of the note being moved.
                            datePickerFragment.setYYYYMMDD(dateForChange + "");
                            datePickerFragment.show(getSupportFragmentManager(), "datePicker");
                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.btn_delete_note).setOnClickListener(new View.OnClickListener() { //delete note
                        @Override
                        public void onClick(View m) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCalendar.this);
                            // Deletion needs confirmation and the dialog cannot be dismissed by
                            // back or outside touch, only by its two buttons.
                            builder.setMessage(getString(R.string.dialog_delete_confirm))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.dialog_delete_OK), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, int id) {
                                            listViewUpdate = true;

                                            int yyyymmdd = calItemsArray.get(position).getCalDate();
                                            Ptnotes2 existingNote = Ptnotes2.getNotesForDay(yyyymmdd);
                                            boolean result;

                                            // A note holding pregnancy info is kept and only its
                                            // other data is reset, so the pregnancy record
                                            // survives; notes without it are deleted outright.
                                            if (existingNote.getPregnancyInfo() != null){
                                                displayLogs("there is pregnancy, reset only");
                                                existingNote.resetNoteDataExceptPregnancy();
                                                ApplicationPeriodTrackerLite.getDatabaseUtilities().updateNote(existingNote);
                                            } else {
                                                result = ApplicationPeriodTrackerLite.getDatabaseUtilities().deleteNote(existingNote);
                                                if (result) {
                                                    displayLogs("Delete note-> something went wrong");
                                                }
                                            }
                                            // The list is rebuilt from the database for the month
                                            // shown in the calendar, so the changed row disappears
                                            // or updates.
                                            populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dlg, int id) {
                                            dlg.cancel();
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.btn_email_note).setOnClickListener(new View.OnClickListener() { //email note
                        @Override
                        public void onClick(View m) {
                            // ACTION_SEND with the message/rfc822 type asks for apps that handle
                            // email; the body is the long date string, a blank line, then the
                            // row's summary text.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("message/rfc822");
                            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_notes));
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    CalendarViewUtils.getDateString(calItemsArray.get(position).getCalDate(), true) +
                                            "\n\n" + calItemsArray.get(position).getCalNotes());
                            // A chooser with an empty title is shown so the user picks the sending
                            // app each time.
                            startActivity(Intent.createChooser(intent, ""));

                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.btn_cancel_note).setOnClickListener(new View.OnClickListener() { //cancel
                        @Override
                        public void onClick(View m) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();

                }
            });

            return rowView;
        }

        public class ViewHolder{
            public TextView textDate;
            public TextView textNotes;
        }
    }

    private final boolean enableLogger = false;

    /**
     * Grid day selection: getData must run first because it fills textNotesSummary and
     * iconNotesSummary, which the two following calls read.
     */
    private CalendarView.OnDateSelectedListener calendarListener = new CalendarView.OnDateSelectedListener() {
		
		@Override
		public void onDateSelected(RelativeLayout cell, int yyyymmdd) {
            displayLogs("calendarListener");
			getData(yyyymmdd);
			updateNoteTextView(textNotesSummary.toString());
			updateIconButtonsDisplay(iconNotesSummary);
		}
	};
    /**
     * Tapping the month header in the grid opens the same month-year picker as onClickMonth.
     */
    private CalendarView.OnMonthClickedListener monthClickedListener = new CalendarView.OnMonthClickedListener() {
		@Override
		public void onMonthClicked() {
			showMonthYearPicker();
		}

	};
    /**
     * Registered only in companion mode; when the shared data changes it rebuilds the list or
     * reloads the grid at the current day, matching whichever view is visible.
     */
    private BroadcastReceiver companionDataUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(isListView){
                populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
            }
            else{
                // Going to the already-current date with the second argument true makes the grid
                // reload its data without moving.
                periodCalendarView.goToDate(CalendarViewUtils.getCalendarFromYyyymmdd(periodCalendarView.getCurrentYyyymmdd()), true);
            }
        }
    };

    /**
     * Registered in every mode; on logout it leaves for the start screen only when the database is
     * already empty.
     */
    private BroadcastReceiver companionHasLoggedOut = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty()){
                ActivityCalendar.this.jumpToGetStarted(); //data is already cleared
            }
        }
    };

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar);

        firebaseAnalyticsInstance = FirebaseAnalytics.getInstance(ActivityCalendar.this);

        isHomeClicked = false;
        iconNotesSummary = new ArrayList<>();
        note = (TextView) findViewById(R.id.textview_note);

        buttonsContainer = (ViewGroup) findViewById(R.id.layout_iconsbutton_container);
        // Allows updateIconButtonsDisplay to auto-select the first icon the first time icons are
        // drawn.
        isFirstOpened = true;
        // Deluxe mode shows the legend and hides the plain title, ad container and key button;
        // other modes go through requestForAds, which does roughly the reverse.
        if(ApplicationPeriodTrackerLite.isDeluxeMode()){
            findViewById(R.id.layout_legends).setVisibility(View.VISIBLE);
            findViewById(R.id.textview_calendar_title).setVisibility(View.INVISIBLE);
            View layoutAds = findViewById(R.id.layout_ads_container);
            // The ad container exists in some layout variants only, so it is null-checked before
            // being hidden.
            if (layoutAds != null) //not every layout has this
                layoutAds.setVisibility(View.GONE);
            findViewById(R.id.image_button_calendar_key).setVisibility(View.GONE);
        }
        else{
            requestForAds();
        }
		
		periodCalendarView = (PeriodCalendarView)findViewById(R.id.calendarview_calendar);
        // Calendar data is created before listeners are attached and is cleared again in
        // onDestroy.
        periodCalendarView.createData();
		periodCalendarView.setOnDateSelectedListener(calendarListener);
		periodCalendarView.setOnMonthClickedListener(monthClickedListener);

		calendarListView = (ListView) findViewById(R.id.listview_calendar_list);
        arrayAdapter = new MyArrayAdapter(ActivityCalendar.this);
        calendarListView.setAdapter(arrayAdapter);

        calendarMonthTextView = (TextView) findViewById(R.id.textview_calendar_month);
        prevMonthTextView = (TextView) findViewById(R.id.imageview_month_previous);
        nextMonthTextView = (TextView) findViewById(R.id.imageview_month_next);

        // The month label and the previous and next arrows take the text color of the selected
        // theme.
        int themeColor = SkinHelper.getSelectedThemeSkinColor();
        calendarMonthTextView.setTextColor(themeColor);
        nextMonthTextView.setTextColor(themeColor);
        prevMonthTextView.setTextColor(themeColor);
	}

    @Override
    public void onDestroy(){
        // The ad view is destroyed and calendar data released before the superclass finishes
        // destruction.
        manipulateAdsView("destroy");
        periodCalendarView.clearData();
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
	public void onPause() {
        displayLogs("onPause");

        // Receivers are removed here to match their registration in onResume, so broadcasts are
        // only handled while the screen is in front.
        unregisterReceivers();
        manipulateAdsView("pause");

        // Leaving through home forgets the stored icon selection, so the next visit starts with no
        // icon highlighted.
        if(isHomeClicked){
            //reset the selected icon when leaving through home
            ApplicationPeriodTrackerLite.setClickedCalendarIconName("");
        }
        super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // The skin is applied before the view is refreshed, so the selected-day color set there is
        // in place when the grid redraws.
        applySkin();
        manipulateAdsView("resume");
        registerReceivers();

        // Views are shown or hidden for the current app mode on every resume, since the mode can
        // change while this screen is in the background.
        updateUIForAppMode();
        // Data may have changed in other screens, so the visible view is rebuilt on every resume.
        if(isListView){
            populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
        }
        else{
            periodCalendarView.goToDate(CalendarViewUtils.getCalendarFromYyyymmdd(periodCalendarView.getCurrentYyyymmdd()), true);
        }
	}

    @Override
    protected void applySkin() {
        // The skin name is read fresh each time so a skin changed elsewhere takes effect on
        // return.
        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.dummy_calendar_titlebar);
        setBackgroundById(R.id.button_calendar_home);
        setBackgroundById(R.id.button_calendar);
        setBackgroundById(R.id.button_list);

        // Falls back to the nature theme's calendar color unless the skin provides an asset named
        // after the skin plus "calendarColor"; a non-null asset is cast to an int color.
        int selectedDayColor = SkinHelper.theme_natureg_calendarColor;
        Object assetColor = SkinHelper.getAssets(ApplicationPeriodTrackerLite.getSkin() + "calendarColor");
        if (assetColor != null) {
            selectedDayColor = (int) assetColor;
        }
        PeriodCalendarView.setSelectedDayColor(selectedDayColor);
    }

	@Override
	protected void onPostResume() {
		// Sets the pressed look of the calendar/list toggle after resume: index 1 for list mode, 0
		// for grid mode.
		super.onPostResume();
		if(isListView){
			pressNavButton(1);
		}
		else{
			pressNavButton(0);
		}
	}

    public void homeClick(View v){
        // The flag must be set before onBackPressed, since the resulting onPause reads it.
        isHomeClicked = true;
        onBackPressed();
    }

    public void onClickMonthPrevious (View v){
        displayLogs("onClickMonthPrevious");
        // The grid is moved first so that getMonthYearText and populateList read the new month;
        // the grid itself is marked stale for the next switch back.
        periodCalendarView.prevMonth(false);
        listViewUpdate = true;
        ((TextView)findViewById(R.id.textview_calendar_month)).setText(getMonthYearText());

        populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
    }

    public void onClickMonthNext (View v){
        // Same sequence as the previous-month handler, moving one month forward.
        periodCalendarView.nextMonth(false);
        listViewUpdate = true;
        ((TextView)findViewById(R.id.textview_calendar_month)).setText(getMonthYearText());

        populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
    }

    public void onClickPlusButton(View v){
        // Logs the entry point, then opens the note editor for the day currently selected in the
        // calendar.
        logFirebaseAnalyticsEvent("view_note_fromtopcalendar", null);

        addEditNote();
    }

	public void addClick(View v){
        logFirebaseAnalyticsEvent("view_note_frombottomcalendar", null);

        // In companion mode the bottom add button logs the event but opens nothing.
        if(ApplicationPeriodTrackerLite.getAppMode() != ApplicationPeriodTrackerLite.COMPANION_APP_MODE){
            addEditNote();
        }

	}

    private void addEditNote(){
        // Uses the calendar's current day, which in list mode is whatever day was last selected or
        // set by the month picker.
        int currentlySelectedYyyymmdd = periodCalendarView.getCurrentYyyymmdd();

        Intent intent = new Intent(ActivityCalendar.this, ActivityAddNote.class);
        intent.putExtra("yyyymmdd", currentlySelectedYyyymmdd);
        intent.putExtra("inperiod", CalendarViewUtils.isDayPeriodDay(currentlySelectedYyyymmdd));

        startActivity(intent);
    }

	public void nextLegendClick(View v){
		// Opens the legend screen with no extras.
		Intent intent = new Intent(ActivityCalendar.this, ActivityLegend.class);
        startActivity(intent);
	}

    /**
     * Moves the note at dateForChange to newDate, refusing with an error dialog when newDate
     * already has a note. Pregnancy info stays on the original date: it is copied off the moved
     * note, cleared from it, and put on a note inserted at the old date. The list is rebuilt
     * whether or not anything moved.
     */
    public void dateSaveClick(int newDate) {
        if(dateForChange != 0){
            PregnancyInfo originalPregnancyInfo = null;
            Ptnotes2 pt = Ptnotes2.getNotesForDay(dateForChange);

            if (pt != null) {
                // The target date is checked in the database before anything is changed, so a
                // refused move leaves both dates untouched.
                boolean doesNoteExist = ApplicationPeriodTrackerLite.getDatabaseUtilities().noteOnDateExists(newDate);
                if (doesNoteExist){
                    AlertDialogMaker.getNeutralCustomDialog(ActivityCalendar.this, getString(R.string.error), getString(R.string.choose_note_error)).show();
                }
                else{
                    // A copy is taken because the note's own pregnancy info is set to null below
                    // before it is saved under the new date.
                    if (pt.getPregnancyInfo() != null) {
                        //copy pregnancy info first
                        originalPregnancyInfo = new PregnancyInfo();
                        originalPregnancyInfo.copyDetails(pt.getPregnancyInfo());
                    }
                    pt.setYyyymmdd(newDate);
                    pt.setPregnancyInfo(null);

                    Ptnotes2 originalNote;
                    // The stored note is found by its old date and rewritten with the new date.
                    ApplicationPeriodTrackerLite.getDatabaseUtilities().updateNoteWithNewYyyymmdd(pt, dateForChange);
                    // After the move the old date is looked up again; when nothing is there a
                    // blank note is created to hold the copied pregnancy info, which is null if
                    // the moved note had none.
                    originalNote = Ptnotes2.getNotesForDay(dateForChange);
                    if(originalNote == null){
                        originalNote = new Ptnotes2();
                    }
                    originalNote.setYyyymmdd(dateForChange);
                    originalNote.setPregnancyInfo(originalPregnancyInfo);
                    // The note inserted at the old date is flagged with setProcessChangeOnce(true)
                    // before it is saved.
                    originalNote.setProcessChangeOnce(true);
                    ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(originalNote);
                }
            }
        }
        // Runs on every path, including a refused move and dateForChange of 0.
        populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
    }

	/**
	 * Fills iconNotesSummary with one entry per mood, per symptom other than flow, and per visible
	 * pill; a null note leaves it empty. Image names are normalized by dropping underscores when
	 * the first one is also the last character, then turning spaces into underscores; e.g. "a b_"
	 * becomes "a b" and then "a_b", while "a_b_" stays unchanged because its first underscore is
	 * not last.
	 */
	private void getDataIconInfo(Ptnotes2 pt){
		iconNotesSummary.clear();
		String label;
		String item;

		if (pt != null){
			if (!pt.getMoods().equals("")){
				// Moods are stored as comma-separated ids, each translated for the label and
				// mapped to an image name from the database.
				String[] moods = pt.getMoods().split(",");
				for (int i=0;i<moods.length;i++){

					label = TranslationHelper.getTranslation(Moods.getMoodNameById(moods[i]), this);

                    String imageName = ApplicationPeriodTrackerLite.getDatabaseUtilities().getMoodImageNameById(moods[i]);
					int j = imageName.indexOf("_");
					if (j == imageName.length()-1) {
						imageName = imageName.replace("_","");
					}
					imageName = imageName.replace(" ","_");

					item = moods[i] + "," + imageName + ",mood," + label;
					iconNotesSummary.add(item);
				}
			}
			displayLogs("getData symptoms->"+pt.getSymptoms());
			if (!pt.getSymptoms().equals("")){
				String[] symptoms = pt.getSymptoms().split(",");
				for (int i=0;i<symptoms.length;i++){

					// Symptom entries are stored as "id:amount"; only the id matters for the icon.
					String id = symptoms[i].split(":")[0];

					//no need to show the flow noted icon
					String symptomName = Symptoms.getSymptomNameById(id);
					// Flow symptoms get no icon, matched case-insensitively by name.
					if (symptomName.equalsIgnoreCase("flow notes") || symptomName.equalsIgnoreCase("flow")) {
						continue;
					}

					label = TranslationHelper.getTranslation(symptomName, this);

                    String imageName = ApplicationPeriodTrackerLite.getDatabaseUtilities().getSymptomImageNameById(id);

					int j = imageName.indexOf("_");
					if (j == imageName.length()-1) {
						imageName =  imageName.replace("_","");
					}
					imageName =  imageName.replace(" ","_");

					item = id + "," + imageName + ",symptom," + label;
					iconNotesSummary.add(item);
				}
			}

			// Pills are null-checked as well as checked for empty; hidden pills get no icon.
			if (pt.getPills() != null && !pt.getPills().equals("")) {
				String[] pills = pt.getPills().split(",");
				String visiblePills = "";
				for (int i = 0; i < pills.length; i++) {
                    if (ApplicationPeriodTrackerLite.getDatabaseUtilities().isPillVisible(pills[i])) { //if pill is visible, show on the text info bar
                        visiblePills = visiblePills + ApplicationPeriodTrackerLite.getDatabaseUtilities().getPillNameById(pills[i]);
                        visiblePills = visiblePills + ", ";

                        String imageName = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPillNameById(pills[i]);

                        int j = imageName.indexOf("_");
                        if (j == imageName.length() - 1) {
                            imageName = imageName.replace("_", "");
                        }
                        imageName = imageName.replace(" ", "_");

                        // Pill entries put the literal "pill" in the image field, so
                        // updateIconButtonsDisplay looks up the same pill drawable for every pill,
                        // and the pill name sits in the fourth field as the text to highlight.
                        item = pills[i] + ",pill,pill," + imageName;
                        iconNotesSummary.add(item);
                    }
				}
			}
		}
	}
	
	/**
	 * Builds the day's summary as lines in fixed order: remark, moods, symptoms, weight and
	 * temperature, lifestyle, pills, fertility, pregnancy, and finally a notes line for period
	 * start, period end, intimacy and manual ovulation. Line breaks are only added when text
	 * already precedes them, and an empty result tells populateList to skip the day. The period
	 * checks run even when pt is null, so a day with no note can still produce text.
	 */
	private StringBuilder getDataTextInfo(Ptnotes2 pt, int dateYyyymmdd){
		
		String item;
		StringBuilder notesSummary = new StringBuilder();
		StringBuilder builderTemp;
		displayLogs("getDataTextInfo->dateYyyymmdd="+dateYyyymmdd);
		
		boolean hasIntimacy = false;
		String intimacyString = "";

		if (pt != null){
			
			// The free-text remark comes first, so the later sections start new lines only when it
			// is non-empty.
			notesSummary.append(pt.getRemark());
			displayLogs("getData moods->"+pt.getMoods());
			if (!pt.getMoods().equals("")){
				if ( notesSummary.length() != 0)
					notesSummary.append("\n");
					
				notesSummary.append(getString(R.string.activity_calendar_moods));
				// Moods are translated and joined with ", " after the moods heading, with no
				// separator after the last.
				String[] moods = pt.getMoods().split(",");
				for (int i=0;i<moods.length;i++){
					item = TranslationHelper.getTranslation(Moods.getMoodNameById(moods[i]), this);
					notesSummary.append(item);
					if(i != moods.length-1) {
						notesSummary.append(", ");
					}
				}
			}
			displayLogs("getData symptoms->"+pt.getSymptoms());
			if (!pt.getSymptoms().equals("")){
				
				if ( notesSummary.length() != 0)
					notesSummary.append("\n");
					
				notesSummary.append(getString(R.string.activity_calendar_symptoms));
				String[] symptoms = pt.getSymptoms().split(",");
				for (int i=0;i<symptoms.length;i++){
					String id = symptoms[i].split(":")[0];
					// Every symptom entry needs an "id:amount" form; amount codes 0, 1 and 2
					// become light, medium and heavy, and any other value is shown as stored.
					String amount = symptoms[i].split(":")[1];
					
					if (amount.equals("0")) amount = getString(R.string.light);
					if (amount.equals("1")) amount = getString(R.string.medium);
					if (amount.equals("2")) amount = getString(R.string.heavy);
					String symptomName = Symptoms.getSymptomNameById(id);

					// A flow symptom logged on a day outside a period is shown as spotting
					// instead.
					if ((symptomName.equalsIgnoreCase("flow notes") || symptomName.equalsIgnoreCase("flow")) && !CalendarViewUtils.isDayPeriodDay(pt.getYyyymmdd())) {
						symptomName = getString(R.string.activity_symptoms_spotting);
					}
					item = TranslationHelper.getTranslation(symptomName, this);
					// Produces "name (amount)", the exact form highlightTextNote searches for when
					// a symptom icon is selected.
					item = item + " ("+amount+")";

					notesSummary.append(item);
					displayLogs("getData notesSummary->"+notesSummary);
					
					if(i != symptoms.length-1) {
						notesSummary.append(", ");
					}
					
				}
			}
			// Weight ends with ", " so a following temperature continues on the same line.
			if(pt.getWeight() > 0){
				item = TemperatureWeightUtils.getWeightStringForUI(pt.getWeight(), true) + " " + TemperatureWeightUtils.getWeightMeasurementLabel(this);
				
				if ( notesSummary.length() != 0)
					notesSummary.append("\n");

				notesSummary.append(getString(R.string.text_weight) + ": ");

				notesSummary.append(item);
				notesSummary.append(", ");
			}
			if(pt.getTemp() > 0){
				
				item = TemperatureWeightUtils.getTemperatureStringForUI(pt.getTemp(), true) + " " + TemperatureWeightUtils.getTemperatureDegreesLabel();
				// A new line is started for temperature only when weight did not leave a trailing
				// ", "; with both present the line reads weight, then ", ", then temperature.
				if (!(notesSummary.toString().endsWith(", "))) {
					notesSummary.append("\n");
				}

				notesSummary.append(getString(R.string.text_temperature) + ": ");

				notesSummary.append(item);
				displayLogs("getData notesSummary->"+notesSummary);
			}

			// Removes the separator left when weight was written without a temperature after it.
			if (notesSummary.toString().endsWith(", ")){
				notesSummary.delete(notesSummary.length()-2, notesSummary.length());
			}

            // Lifestyle data supplies its own prebuilt summary line.
            if (pt.hasLifestyleData()){
				if ( notesSummary.length() > 0)
					notesSummary.append("\n");
				
				item = pt.getLifeStyleCalendarSummaryNote();
				notesSummary.append(item);
			}

			// Only pills marked visible are named, joined by ", " with the last separator cut,
			// under the pills heading; if none are visible the section is left out.
			if (pt.getPills() != null && !pt.getPills().equals("")) {
				String[] pills = pt.getPills().split(",");
				String visiblePills = "";
				for (int i = 0; i < pills.length; i++) {
                    if (ApplicationPeriodTrackerLite.getDatabaseUtilities().isPillVisible(pills[i])) { //if pill is visible, show on the text info bar
                        visiblePills = visiblePills + ApplicationPeriodTrackerLite.getDatabaseUtilities().getPillNameById(pills[i]);
                        visiblePills = visiblePills + ", ";
                    }
				}
				if (visiblePills.length() > 0) {
					if (visiblePills.endsWith(", ")) {
						visiblePills = visiblePills.substring(0, visiblePills.length() - 2);
					}
					if (notesSummary.length() != 0) {
						notesSummary.append("\n");
					}
					notesSummary.append(getString(R.string.activity_others_pills) + ": ");
					notesSummary.append(visiblePills);
				}
			}


			// Intimacy is only noted here and written later inside the notes line; it is left out
			// entirely when the hide-intimacy setting is on.
			if (pt.getIntimate() == 1 && !ApplicationPeriodTrackerLite.isHideIntimacy()) {
				hasIntimacy = true;
                intimacyString = pt.getIntimacyNoteSummary();
			}

            // With fertility hidden this whole section is skipped; otherwise a TTC summary
            // replaces the cervical details.
            if (!ApplicationPeriodTrackerLite.isHideOvulAndFertility()) {
                if (pt.hasTTCNote()) {
					if (notesSummary.length() != 0) {
						notesSummary.append("\n");
					}
					notesSummary.append(pt.getTTCNoteSummary());
				} else {
					// Cervical details are collected in a separate builder so the trailing ", "
					// left by the mucus text can be trimmed before appending.
					builderTemp = new StringBuilder();
					if (pt.hasCervicalNotes()) {
						if (notesSummary.length() != 0)
							notesSummary.append("\n");
						builderTemp.append(getString(R.string.activity_others_fertility_cervix) + ": ");
						if (pt.getCm() != 0) {
							builderTemp.append(pt.getCm() != 0 ? FertilityData.getCervicalMucusOriginal(pt.getCm()) + ", " : "");
						}
						if (pt.getCoPosition() > 0 || pt.getCoTexture() > 0 || pt.getCoOpening() > 0) {
							builderTemp.append(pt.getCervicalObservationString(false));
						}
						String text = builderTemp.toString();
						if (text.endsWith(", ")) {
							text = text.substring(0, text.length() - 2);
						}
						notesSummary.append(text);
					}
				}
			}

            // Pregnancy info, when present, adds its own summary as the last section before the
            // notes line.
            if (pt.getPregnancyInfo() != null) {
				if (notesSummary.length() > 0) {
					notesSummary.append("\n");
				}
				notesSummary.append(pt.getPregnancyInfo().getPregnancyInfoSummary(this));
			}
		}
		
		// period entry types: 0 = start, 1 = end, 4 = manual ovulation
		boolean isPeriodStarted = ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(dateYyyymmdd, 0);
		// End entries use type 1 here, while starts use type 0 and manual ovulation type 4, the
		// latter queried only when fertility is shown.
		boolean isPeriodEnd = ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(dateYyyymmdd, 1);
		boolean isManualOvulation = false;
		if (!ApplicationPeriodTrackerLite.isHideOvulAndFertility()) {
			isManualOvulation = ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(dateYyyymmdd, 4);
		}
		
		// The notes heading is written once if any of the four items will follow it.
		if (hasIntimacy || isPeriodStarted || isPeriodEnd || isManualOvulation){
			if ( notesSummary.length() != 0)
				notesSummary.append("\n");
					
			notesSummary.append(getString(R.string.activity_data_notes) + ": ");
		}
		if (isPeriodStarted) {
			// Start, end and intimacy each end with ", " while ovulation, written last, has none;
			// the separator after the final item is trimmed below.
			notesSummary.append(getString(R.string.period_started)).append(", ");
		}
		
		if (isPeriodEnd) {
			notesSummary.append(getString(R.string.activity_calendar_summary_note_period_ended)).append(", ");
		}
		
		if (hasIntimacy) {
			notesSummary.append(getString(R.string.activity_legend_intimate));
            if (intimacyString.length() > 0) {
				notesSummary.append(" (");
				notesSummary.append(intimacyString);
				// With intimacy details, the item becomes the intimate label, a space, the details
				// in parentheses, a space and ", ".
				notesSummary.append(") ").append(", ");
			} else {
				notesSummary.append(", ");
			}
		}

		if (isManualOvulation) {
			notesSummary.append(getString(R.string.activity_others_fertility_ovul));
		}
		
		// E.g. a day with only a period start ends in its label and ", "; the two characters are
		// removed here.
		if (notesSummary.toString().endsWith(", ")) {
			notesSummary.delete(notesSummary.length() - 2, notesSummary.length());
		}

		// A single trailing line break is dropped so the text does not end in a blank line.
		if (notesSummary.length() != 0 && notesSummary.charAt(notesSummary.length() - 1) == '\n') {
			notesSummary.deleteCharAt(notesSummary.length() - 1);
		}
		
		return notesSummary;
	}

	/**
	 * Loads the note for one date and refreshes both summaries from it; callers must run this
	 * before displaying either one.
	 */
	private void getData(int yyyymmdd) {
        displayLogs("getData");
		Ptnotes2 notes = CalendarViewUtils.getNoteForDate(yyyymmdd);
		
		textNotesSummary = getDataTextInfo(notes, yyyymmdd);
		getDataIconInfo(notes);
	}

	/**
	 * The picker fragment and its save listener are built once and reused. On save the calendar's
	 * current day becomes the picked month's date, then the list is rebuilt or the grid moved,
	 * depending on the visible view.
	 */
	private void showMonthYearPicker(){
		if(monthYearFragment == null)
		{
			monthYearFragment = new MonthYearPickerFragment();
			monthYearFragment.setListeners(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
                    // The picked value comes from the fragment's fields, which its dialog updates
                    // as the spinners change.
                    int yyyymmdd = monthYearFragment.getYYYYMMDD();
					Calendar dateSaved = CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd);
					periodCalendarView.setCurrentDay(dateSaved);

                    if(isListView){
                        listViewUpdate = true;
                        calendarMonthTextView.setText(getMonthYearText());

                        populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
                    }
                    else{
                        periodCalendarView.goToDate(CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd), true);
                    }
					hideMonthYearPicker();
				}
			}, null);
		}
		
		// The isAdded check stops a second tap from showing the fragment twice; each opening
		// starts at today's month, not the month on screen.
		if(!(monthYearFragment.isAdded())){
			Calendar todayCalendar = Calendar.getInstance();
            int todayYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(todayCalendar);
            monthYearFragment.setYYYYMMDD(todayYyyymmdd);
			monthYearFragment.show(getSupportFragmentManager(), "monthYearPicker");
		}
	}

	private void hideMonthYearPicker(){
		if(monthYearFragment != null){
			monthYearFragment.dismiss();
		}
	}

	/**
	 * Switches to grid mode, redrawing the grid first only if list actions or navigation marked it
	 * stale.
	 */
	public void onClickCalendar(View v){
		isListView = false;

		if(listViewUpdate){
			listViewUpdate = false;
			periodCalendarView.goToDate(CalendarViewUtils.getCalendarFromYyyymmdd(periodCalendarView.getCurrentYyyymmdd()),true);
		}

		findViewById(R.id.layout_calendar_list).setVisibility(View.GONE);
		findViewById(R.id.layout_calendar).setVisibility(View.VISIBLE);
		pressNavButton(0);
	}
	
	/**
	 * Index 0 marks the calendar button as pressed, index 1 the list button; other values change
	 * nothing. Each theme block is an independent substring test on the skin name, so a skin
	 * matching none of the prefixes keeps its previous backgrounds.
	 */
	private void pressNavButton(int index) {
        displayLogs("pressNavButton");
        String theme = ApplicationPeriodTrackerLite.getSkin();
		switch(index) {
		case 0:
            displayLogs("0");
			((ImageButton)findViewById(R.id.button_list)).setImageResource(R.drawable.icon_list_transparent);
			((ImageButton)findViewById(R.id.button_calendar)).setImageResource(R.drawable.icon_calendar_transparent_pressed);

			if (theme.contains("theme_natureg_")){
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future);
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future_pressed_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future_right);
			}
			if (theme.contains("theme_girlyg_")){
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future);
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future_pressed_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future_right);
			}
			if (theme.contains("theme_beachyg_")){
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future);
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future_pressed_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future_right);
			}
			if (theme.contains("theme_retrog_")){
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future);
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future_pressed_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future_right);
			}
			if (theme.contains("theme_glamg_")){
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future);
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future_pressed_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future_right);
			}
			if (theme.contains("theme_glowg_")){
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future);
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future_pressed_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future_right);
			}
			
			if (theme.contains("theme_holidayg_")){
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future);
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future_pressed_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future_right);
			}
			
			if (theme.contains("theme_luxg_")){
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future);
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future_pressed_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future_right);
			}
			
			if (theme.contains("theme_outdoorsyg_")){
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future);
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future_pressed_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future_right);
			}
			
			if (theme.contains("theme_partyg_")){
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future);
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future_pressed_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future_right);
			}
			if (theme.contains("theme_stageg_")){
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future);
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future_pressed_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future_right);
			}
			if (theme.contains("theme_fantasyg_")){
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future);
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future_pressed_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future_right);
			}

			break;

		case 1:
            displayLogs("1");
			((ImageButton)findViewById(R.id.button_list)).setImageResource(R.drawable.icon_list_transparent_pressed);
			((ImageButton)findViewById(R.id.button_calendar)).setImageResource(R.drawable.icon_calendar_transparent);

			if (theme.contains("theme_natureg_")){
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future);
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future_pressed_right);
			}
			if (theme.contains("theme_girlyg_")){
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future);
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future_pressed_right);
			}
			if (theme.contains("theme_beachyg_")){
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future);
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future_pressed_right);
			}
			if (theme.contains("theme_retrog_")){
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future);
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future_pressed_right);
			}
			if (theme.contains("theme_glamg_")){
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future);
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future_pressed_right);
			}
			if (theme.contains("theme_glowg_")){
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future);
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future_pressed_right);
			}
			
			if (theme.contains("theme_holidayg_")){
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future);
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future_pressed_right);
			}
			
			if (theme.contains("theme_luxg_")){
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future);
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future_pressed_right);
			}
			
			if (theme.contains("theme_outdoorsyg_")){
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future);
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future_pressed_right);
			}
			
			if (theme.contains("theme_partyg_")){
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future);
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future_pressed_right);
			}
			if (theme.contains("theme_stageg_")){
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future);
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future_pressed_right);
			}
			if (theme.contains("theme_fantasyg_")){
				findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future);
				findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future);
				findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future_left);
				findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future_pressed_right);
			}
			
			break;
		}
	}
	
	/**
	 * Shows non-empty text and reapplies the highlight for the stored icon selection, if it has
	 * the four comma fields of an icon entry. Empty text clears the view, which is hidden only in
	 * companion mode.
	 */
	private void updateNoteTextView(String noteText){
		if(noteText != null && noteText.length() > 0){
			note.setVisibility(TextView.VISIBLE);
			note.setText(noteText);

            String savedIcon = ApplicationPeriodTrackerLite.getClickedCalendarIconName();
			if (savedIcon.length() > 0) {
				String[] elements = savedIcon.split(",");
				
				// A stored value of "" or a malformed entry skips the highlight.
				if (elements.length == 4) {
					String itemType = elements[2];
					String iconName = elements[3];
					
					highlightTextNote(iconName, itemType, true);
				}

			}
		}
		else{

            if(ApplicationPeriodTrackerLite.getAppMode() == ApplicationPeriodTrackerLite.COMPANION_APP_MODE){
                note.setVisibility(TextView.GONE);
            }
            
			note.setText("");
		}
		
	}
	
	/**
	 * Deluxe mode only: clears the icon container and lays the entries out as rows of ImageButtons
	 * sized 41 by 34 density-scaled units. Each button is tagged with its full entry string, which
	 * later handlers split to know what to highlight.
	 */
	private void updateIconButtonsDisplay(ArrayList<String> iconNotesSummary){
        displayLogs("updateIconButtonsDisplay");

		if(ApplicationPeriodTrackerLite.isDeluxeMode()){
			buttonsContainer.removeAllViews();

			if(iconNotesSummary != null){
				int w = (int) (41 * getResources().getDisplayMetrics().density); // equivalent to 41dp
				int h = (int) (34 * getResources().getDisplayMetrics().density); // equivalent to 34dp
				int childCount = 0;

				LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);
				// These margins and the 15 used for row capacity are raw pixel values, unlike the
				// density-scaled button size.
				linearLayoutParams.setMargins(12, 5, 0, 3);

				LinearLayout linearLayout = new LinearLayout(getApplicationContext());
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout.setLayoutParams(linearLayoutParams);

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
				layoutParams.setMargins(3, 0, 12, 0);

				Display display = getWindowManager().getDefaultDisplay();
				Point p = new Point();
				display.getSize(p);
				int containerWidth = p.x;

				// Row capacity is the screen width divided by button width plus 15; e.g. density 2
				// gives a width of 82, and a 1080-pixel screen fits 1080 / 97 = 11 buttons per
				// row.
				int numberOfChildren = (containerWidth / (w + 15)); //15 for margin

				for(int i = 0;i < iconNotesSummary.size();i++){
					String imageName;
					String element = iconNotesSummary.get(i);

					if (element != null) {
						imageName = element.split(",")[1];
                        displayLogs("imageName->" + imageName);

						// The drawable is found by name as the entry's image field plus
						// "_calendar_button" in this app's package.
						int imageResource = getResources().getIdentifier(
								"drawable/" + imageName+"_calendar_button", null, ApplicationPeriodTrackerLite.getInstance().getPackageName());


						ImageButton imageButton = new ImageButton(this);
						imageButton.setImageResource(imageResource);
						imageButton.setTag(element);
						imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						imageButton.setLayoutParams(layoutParams);
						imageButton.setPadding(1, 1, 1, 1);
						imageButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {
								showIconsInCalendar(arg0);
							}
						});

                        String savedIcon = ApplicationPeriodTrackerLite.getClickedCalendarIconName();
						// A button matching the stored selection, compared as the whole entry
						// string ignoring case, is drawn pressed and remembered so a later click
						// can unselect it.
						if (element.equalsIgnoreCase(savedIcon)) {
							imageButton.setSelected(true);
							imageButton.setBackgroundResource(R.drawable.calendar_buttonpressed);
							previouslySelectedButton = imageButton;
						} else {
							imageButton.setSelected(false);
							imageButton.setBackgroundResource(R.drawable.calendar_button);
						}

						// On first display the first button is marked unselected before being
						// clicked, so showIconsInCalendar takes its select branch even if it
						// matched the stored selection.
						if (isFirstOpened && i == 0) {
							isFirstOpened = false;
							imageButton.setSelected(false);
							showIconsInCalendar(imageButton); //For the first button
						}

						linearLayout.addView(imageButton);
						linearLayout.invalidate();
                        childCount++;
						// add the row once it is full or this is the last icon
						if(numberOfChildren == childCount || i == iconNotesSummary.size()-1){
							buttonsContainer.addView(linearLayout);
							//we started with a new line...
							if(i < iconNotesSummary.size()-1){
								childCount = 0;
								linearLayout = new LinearLayout(this);
								linearLayout.setOrientation(LinearLayout.HORIZONTAL);
								linearLayout.setLayoutParams(linearLayoutParams);
							}

						}
					}
				}
				buttonsContainer.invalidate();
				// Cleared even when the list was empty, so auto-selection applies only to the
				// first day drawn.
				isFirstOpened = false;
			}
		}
	}
	
	/**
	 * Toggles the clicked icon. Clicking a selected one removes its text highlight and stores ""
	 * as the selection; clicking another unhighlights the previous button, highlights this one and
	 * stores its full entry. Either way the calendar view is asked to refresh its note icons.
	 */
	private void showIconsInCalendar(View v) {
		String iconValue = "";
		ImageButton b = (ImageButton) v;
		
		if (b.isSelected()) { //deselecting a selected button
			try {
				// Fields 2 and 3 of the tag are the item type and the text to highlight; a tag
				// with fewer fields throws and the block is skipped.
				String[] elements = b.getTag().toString().split(",");
				String itemType = elements[2];
				String iconName = elements[3];
				
				highlightTextNote(iconName, itemType, false);
				
				b.setSelected(false);
				b.setBackgroundResource(R.drawable.calendar_button);
				previouslySelectedButton = null;
			} catch (Exception e) {
			}
			
		} else { //pressing a new button from an unselected state
			if (previouslySelectedButton != null) {
				try {
					String[] elements = previouslySelectedButton.getTag().toString().split(",");
					String itemType = elements[2];
					String iconName = elements[3];

					highlightTextNote(iconName, itemType, false);
					previouslySelectedButton.setSelected(false);
					previouslySelectedButton.setBackgroundResource(R.drawable.calendar_button);
				} catch (Exception e) {
				}
			}
			try {
				// iconValue is assigned before the split, so it is stored even if the later steps
				// throw.
				iconValue = b.getTag().toString();
				String[] elements = iconValue.split(",");
				String itemType = elements[2];
				String iconName = elements[3];

				highlightTextNote(iconName, itemType, true);
				previouslySelectedButton = b;

				b.setSelected(true);
				b.setBackgroundResource(R.drawable.calendar_buttonpressed);
			} catch (Exception e) {
			}
		}
		
		// Saved app-wide so updateIconButtonsDisplay and updateNoteTextView can restore the
		// selection for other days and later visits.
		ApplicationPeriodTrackerLite.setClickedCalendarIconName(iconValue);
		periodCalendarView.showHideNoteIcon();
		
	}
	
	/**
	 * Colors one span of the note text green to highlight or black to unhighlight. The span is the
	 * first occurrence of the icon's text; for symptoms it is "name (light)", else "(medium)",
	 * else "(heavy)", tried in that order. Text that is not found leaves the note unchanged.
	 */
	private void highlightTextNote(String iconName, String itemType, boolean highlightGreen) {

		SpannableString textForHighlight;
		int colorHighlight = Color.BLACK;
		
		if (highlightGreen) {
            colorHighlight = Color.rgb(122, 158, 54);
		}
		
		int start = -1;
		int end = -1;

		String noteText = note.getText().toString();

		if (noteText != null && iconName != null){
			// The type is compared ignoring case, so the "symptom" stored in entries matches.
			if (itemType.equalsIgnoreCase("Symptom")) {
				String pattern = iconName+" ("+ getString(R.string.light)+")";
				
				if (noteText.indexOf(pattern) == -1) {
					pattern = iconName+" ("+ getString(R.string.medium)+")";
					
					if (noteText.indexOf(pattern) == -1) {
						pattern = iconName+" ("+ getString(R.string.heavy)+")";
					}
					
				}
				
				start = noteText.indexOf(pattern);
				end = start + pattern.length();
				
			} else {
				// Other types match the bare label, so the first occurrence anywhere in the note
				// is colored, even inside another word.
				start = noteText.indexOf(iconName);
				end = start + iconName.length();
			}
			
			
		}
		
		if(start > -1 && end > -1){
			try {
				// The span string is rebuilt from the plain text, so any previous highlight is
				// dropped and at most one span is colored after this call.
				textForHighlight = new SpannableString(note.getText().toString());
				textForHighlight = CommonUtils.highlightWithColor(textForHighlight, colorHighlight, start, end);
				note.setText(textForHighlight);
			} catch (Exception e) {
				
			}
			
		}
		
	}
	
	/**
	 * Switches to list mode, then updates the toggle, month label and rows for the calendar's
	 * current month.
	 */
	public void onClickList(View v){
		logFirebaseAnalyticsEvent("view_calendar_textnotes", null);

		isListView = true;
		findViewById(R.id.layout_calendar_list).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_calendar).setVisibility(View.GONE);
		pressNavButton(1);
		calendarMonthTextView.setText(getMonthYearText());

		populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());

	}

	/**
	 * Header click handler that opens the month-year picker.
	 */
	public void onClickMonth(View v){
		showMonthYearPicker();
	}
	
	/**
	 * Lists every note in the given month whose summary text is non-empty. The range runs from the
	 * first day's yyyymmdd to that value plus the calendar's day count minus 1; since yyyymmdd
	 * rises by one per day within a month, a 30-day month spans first day to first day + 29.
	 */
	private void populateList(int currentMonth, int currentYear){
        displayLogs("populateList");
        ArrayList<CalendarItem> calArray = new ArrayList<>();

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, currentMonth);
        cal.set(Calendar.YEAR, currentYear);
        cal.set(Calendar.DAY_OF_MONTH, 1);

        int yyyymmddFromCal = CalendarViewUtils.getYyyymmddFromCalendar(cal);
        // The day count comes from the calendar view, so the month passed in must be the one the
        // calendar is showing.
        int endYyyymmdd = yyyymmddFromCal + periodCalendarView.getDaysInCurrentMonth() - 1;
        int date;

        ArrayList<Ptnotes2> notesForRange = Ptnotes2.getPtnotes2Between(yyyymmddFromCal, endYyyymmdd);
        if(notesForRange != null){
            for(Ptnotes2 note : notesForRange){
                date = note.getYyyymmdd();
                displayLogs("populateList date->" + date);

                String notesString = getDataTextInfo(note, date).toString();
                // Notes whose summary comes out empty get no row.
                if (notesString.length() > 0) {
                    calArray.add(new CalendarItem(date, notesString));
                }
            }
        }
        // Every call replaces the full set of rows, even when none were found.
        arrayAdapter.setItemsArray(calArray);
	}

	/**
	 * Date dialog with the day spinner hidden, used to pick a month and year. The save and cancel
	 * listeners must be set before show, since onCreateDialog attaches them to the dialog buttons.
	 */
	public static class MonthYearPickerFragment extends DialogFragment{
		private DialogInterface.OnClickListener saveListener;
		private DialogInterface.OnClickListener cancelListener;

		private int pickerDay;
		private int pickerMonth;
		private int pickerYear;

		public void setListeners(DialogInterface.OnClickListener saveListener, DialogInterface.OnClickListener cancelListener){
			this.saveListener = saveListener;
			this.cancelListener = cancelListener;
		}

		/**
		 * Only month and year are taken from the date; the day is always reset to 1.
		 */
		public void setYYYYMMDD(int yyyymmdd) {
            Calendar calendar = CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd);

            this.pickerDay = 1;
			this.pickerMonth = calendar.get(Calendar.MONTH);
			this.pickerYear = calendar.get(Calendar.YEAR);
		}
		
		/**
		 * Builds yyyymmdd from the zero-based month; e.g. month index 2 gives "03" and day 1 gives
		 * "01", both appended to the year before parsing as an int.
		 */
		public int getYYYYMMDD(){
			String month = (pickerMonth + 1) + "";
			if(pickerMonth+1 < 10){
				month = "0"+(pickerMonth+1);
			}
			
			String day = pickerDay + "";
			if(pickerDay < 10){
				day = "0"+pickerDay;
			}
			
			return Integer.valueOf(pickerYear + month + day);
		}
		
		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
			// No date-set listener is passed; the chosen values reach the fields through
			// onDateChanged instead.
			DatePickerDialog dialog = new DatePickerDialog(getActivity(), null, pickerYear, pickerMonth, pickerDay) {
				@Override
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
					// hide the day
					int dayViewID = getContext().getResources().getIdentifier("android:id/day", null, null);
					if(0 != dayViewID) {
						View dayPicker = findViewById(dayViewID);
						if (null != dayPicker) {
							dayPicker.setVisibility(View.GONE);
						}
                    }
                }

				// Records every spinner change in the fragment's fields, so getYYYYMMDD returns
				// what is currently shown.
				@Override
				public void onDateChanged(DatePicker view, int year, int month, int day) {
					pickerYear = year;
					pickerMonth = month;
					pickerDay = day;
				}
            };

			// The positive button runs the activity's save listener and the negative one the
			// cancel listener, which may be null.
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, 
		        getString(R.string.button_go), 
		        saveListener);		
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
		        getString(R.string.button_cancel), 
		        cancelListener);
			
            return dialog; 
        }
	}
	
	/**
	 * Registers the logout receiver in every mode; companion mode adds the data-updated and alert
	 * receivers, data-share mode only the alert receiver, and the flags record which was done.
	 */
	private void registerReceivers(){
        LocalBroadcastManager.getInstance(this).registerReceiver(companionHasLoggedOut,
                new IntentFilter("PTCompanionLoggedOut"));

		if(ApplicationPeriodTrackerLite.getAppMode() == ApplicationPeriodTrackerLite.COMPANION_APP_MODE){
            LocalBroadcastManager.getInstance(this).registerReceiver(companionDataUpdatedReceiver,
                    new IntentFilter("PTPartnerDBUpdatedNotification"));

            LocalBroadcastManager.getInstance(this).registerReceiver(getCompanionAlertNotificationReceiver(),
                    new IntentFilter("PTCompanionAlertNotification")); //register receiver for companion

            hasRegisteredCompanionReceivers = true;
		}
		else if(ApplicationPeriodTrackerLite.getAppMode() == ApplicationPeriodTrackerLite.DATA_SHARE_APP_MODE){
            hasRegisteredStandardDataReceivers = true;
            LocalBroadcastManager.getInstance(this).registerReceiver(getCompanionAlertNotificationReceiver(),
                    new IntentFilter("PTCompanionAlertNotification"));
			//receiver for standard users
		}
	}
	
	private void unregisterReceivers(){
        // Always unregistered, matching its registration in every mode.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(companionHasLoggedOut);

		if(hasRegisteredCompanionReceivers){
            hasRegisteredCompanionReceivers = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(companionDataUpdatedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(getCompanionAlertNotificationReceiver());
		}
		
		if(hasRegisteredStandardDataReceivers){
            hasRegisteredStandardDataReceivers = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(getCompanionAlertNotificationReceiver());
		}
	}
	
	/**
	 * Companion mode hides the add and navigation buttons, makes the note area and icon container
	 * unclickable, and shows the title. Other modes show the add button and choose navigation or
	 * title by deluxe mode.
	 */
	private void updateUIForAppMode(){

		Button plusButton = (Button)findViewById(R.id.button_calendar_plus);
		View navButtons = findViewById(R.id.relative_calendar_buttons);
		TextView addNoteTextView = (TextView)findViewById(R.id.textview_note);
		LinearLayout buttonsLayout= (LinearLayout)findViewById(R.id.layout_iconsbutton_container);
		TextView titleTextView = (TextView)findViewById(R.id.textview_calendar_title);

		if(ApplicationPeriodTrackerLite.getAppMode() == ApplicationPeriodTrackerLite.COMPANION_APP_MODE){
			plusButton.setVisibility(View.GONE);
			navButtons.setVisibility(View.GONE);
            addNoteTextView.setClickable(false);
            buttonsLayout.setClickable(false);
            titleTextView.setVisibility(View.VISIBLE);
		}
		else{
			plusButton.setVisibility(View.VISIBLE);
            addNoteTextView.setClickable(true);
            buttonsLayout.setClickable(true);

            if(ApplicationPeriodTrackerLite.isDeluxeMode()){
				navButtons.setVisibility(View.VISIBLE);
                titleTextView.setVisibility(View.GONE);
			}
			else{
				navButtons.setVisibility(View.GONE);
                titleTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Uppercased month name of the calendar's current month, a space, then the year.
	 */
	private String getMonthYearText(){
		String monthName = CalendarViewUtils.getMonth(periodCalendarView.getCurrentMonth()).toUpperCase();
		return monthName + " " + periodCalendarView.getCurrentYear();
	}

    /**
     * Sends the named event to Firebase Analytics with the given bundle, which callers here pass
     * as null.
     */
    public void logFirebaseAnalyticsEvent(String eventName, Bundle eventBundle) {
        firebaseAnalyticsInstance.logEvent(eventName, eventBundle);
    }

    /**
     * Applies "destroy", "pause" or "resume" to the ad view, ignoring case; it does nothing when
     * no ad view exists, as in deluxe mode or after destroy set it to null.
     */
    private void manipulateAdsView(String action){
        if(adView != null){
            if (action.equalsIgnoreCase("destroy")){
                adView.destroy();
                adView = null;
            }
            else if (action.equalsIgnoreCase("pause")){
                adView.pause();
            }
            else if (action.equalsIgnoreCase("resume")){
                adView.resume();
            }
        }
    }

    /**
     * Ad setup for non-deluxe modes: hides navigation and legends, shows the key button, and
     * places an ad view at the bottom center of the ad container. The listener adjusts the
     * calendar content height to the saved value less 50 converted to pixels when an ad loads, or
     * back to the saved value and hides the container when loading fails.
     */
    private void requestForAds() {
        findViewById(R.id.relative_calendar_buttons).setVisibility(View.INVISIBLE);

        findViewById(R.id.layout_legends).setVisibility(View.GONE);

        final RelativeLayout.LayoutParams calendarContainer = (RelativeLayout.LayoutParams)findViewById(R.id.layout_calendar_content_container).getLayoutParams();
        // Captured before any ad callback changes it, so both listener paths start from the
        // original height.
        calendarContentContainerHeight = calendarContainer.height;

        findViewById(R.id.image_button_calendar_key).setVisibility(View.VISIBLE);

        final LinearLayout layoutAds = (LinearLayout) findViewById(R.id.layout_ads_container);

        if(layoutAds != null){
            layoutAds.setVisibility(View.VISIBLE);

            // The ad view comes from a shared helper, keyed by an ad id chosen with the argument
            // true.
            adView = DFPAdViewHelper.getSharedInstance().getAdView(ActivityCalendar.this, DFPAdViewHelper.getSharedInstance().getAdID(true));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            adView.setLayoutParams(params);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    layoutAds.setVisibility(View.VISIBLE);

                    calendarContainer.addRule(RelativeLayout.ABOVE, R.id.layout_ads_container);
                    calendarContainer.height = calendarContentContainerHeight - CommonUtils.convertToPixels(50);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    layoutAds.setVisibility(View.GONE);

                    calendarContainer.addRule(RelativeLayout.ABOVE, R.id.layout_ads_container);
                    calendarContainer.height = calendarContentContainerHeight;
                }
            });

            layoutAds.addView(adView);

            PublisherAdRequest calendarAdRequest = ApplicationPeriodTrackerLite.getCalendarAdRequest();
            // A load is requested only when the app supplies a calendar ad request; otherwise the
            // container stays visible with an unloaded ad view.
            if (calendarAdRequest != null){
                adView.loadAd(calendarAdRequest);
            }
        }
    }
}

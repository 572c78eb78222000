/*
 * Draws a month of period-tracking markers onto the day cells supplied by the parent calendar
 * view. drawLegends loads notes, period starts and ends, and projected periods for the shown month
 * and its neighbours through CalendarViewUtils. It then walks the days in order, calling
 * drawPeriod or drawFuture first, then drawFertility, drawNotes and drawCycleDay. Those steps
 * share the inherited periodState map, so each day's drawing depends on the state the previous day
 * left behind. createData has to run before init, because drawLegends writes into the calendars it
 * creates.
 */
package com.solberix.tracker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.DottedLineView;
import com.solberix.tracker.utils.PeriodUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Adds period, projected-period, fertility, note and cycle-day decorations to the cells of the
 * base calendar view.
 */
public class PeriodCalendarView extends CalendarView{
    /**
     * First day of the shown month; drawLegends resets it on each pass and clones it to step
     * through the month.
     */
    private Calendar calStartYyyymmdd;
    /**
     * Last day of the shown month; together with calStartYyyymmdd it bounds the note lookup.
     */
    private Calendar calEndYyyymmdd;
    /**
     * Latch that is cleared at the start of each drawLegends pass and set once an ovulation marker
     * falls on a period or extension day. From then on, later ovulation icons in the month sit
     * lower in their cells.
     */
    private boolean isOverlappingWithPeriod;
    /**
     * Most recent recorded period start, reloaded on each drawLegends pass; dates after it count
     * as the current, open cycle.
     */
    private Periods lastPeriodStart;
    private final boolean enableLogger = false;
    /**
     * Captured once per drawLegends pass; drawPeriod uses it to decide which unconfirmed days show
     * as an extension.
     */
    private Calendar today;
 
    /**
     * Tag placed on manual and ov_master ovulation drawables so other code can find them in a
     * cell.
     */
    public static final String OVULATED_TODAY = "ovulated_today";
    /**
     * Sizes that are passed through getPixelWithDensity are density-scaled; the two margins go
     * into margin arrays as they stand.
     */
    private final int PERIODFERTILE_LINEHEIGHT = 4;
    private final int PERIODFERTILE_LINE_TOP_MARGIN = 7;
    private final int PERIODFERTILE_LINEHEIGHT_OVERLAP_MARGIN = 8;
    private final int DOT_RADIUS = 6;
    private final int FERTILE_DOT_RADIUS = 9;
  
    public PeriodCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
  

   /**
    * Allocates the two month-bound calendars and seeds periodState with its starting keys; it has
    * to be called before init, or drawLegends fails on the null calendars.
    */
   public void createData() {
   	calStartYyyymmdd = Calendar.getInstance();
       calEndYyyymmdd = Calendar.getInstance();
       periodState = new HashMap<String,Object>();
       periodState.put("current_state", "in_period");
       periodState.put("cycle_day", 1);
       periodState.put("past_pregnancy", false);
   }
   
   /**
    * Drops this view's calendars and shared state and also clears the data cached in
    * CalendarViewUtils, so createData must run again before the next draw.
    */
   public void clearData() {
   	calStartYyyymmdd = null;
       calEndYyyymmdd = null;
       periodState = null;
       CalendarViewUtils.clearData();
   }
   
   /**
    * Each init redraws every legend for the current month from freshly loaded data.
    */
   @Override
   protected void init() {
       DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "init");
       drawLegends();
   }

    
    /**
     * Rebuilds all cell decorations for the shown month. The order inside the day loop matters:
     * drawPeriod or drawFuture writes current_state and cycle_day into periodState, and
     * drawFertility, drawNotes and drawCycleDay then read those values for the same day.
     */
    private void drawLegends() {
    	today = Calendar.getInstance();
    	lastPeriodStart = Periods.getLastPeriodStart();
    	
	    DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawLegends");
        boolean pastLastPeriod;
    	
    	// Pins the start calendar to day 1 of the shown month, keeping the time of day from when
    	// it was created.
    	calStartYyyymmdd.set(Calendar.YEAR,getCurrentYear());
        calStartYyyymmdd.set(Calendar.MONTH,getCurrentMonth());
        calStartYyyymmdd.set(Calendar.DATE,1);
        int startYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(calStartYyyymmdd);
        
        calEndYyyymmdd.set(Calendar.YEAR,getCurrentYear());
        calEndYyyymmdd.set(Calendar.MONTH,getCurrentMonth());
        // getActualMaximum gives the month length, for example 28 or 29 for February and 31 for
        // March, so the end date is the month's last day.
        calEndYyyymmdd.set(Calendar.DATE,calStartYyyymmdd.getActualMaximum(Calendar.DATE));
        int endYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(calEndYyyymmdd);
        
        //Notes
        CalendarViewUtils.getNotesForRange(startYyyymmdd, endYyyymmdd);
        
        //Periods
        periodState.put("current_state", "in_period");
        periodState.put("cycle_day", 1);
        periodState.put("past_pregnancy", false);
        // With the state put back to in_period and cycle day 1, the first day of the month is
        // treated as possibly continuing a period that began last month, and the overlap latch
        // starts clear.
        isOverlappingWithPeriod = false;
        
        if (lastPeriodStart != null) {
            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawLegends:lastPeriodStart->"+lastPeriodStart.getYyyymmdd());
            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawLegends recompute all data");
            
            //recalculate all data
            Calendar monthBefore = (Calendar) calStartYyyymmdd.clone();
            // For a shown month of March, monthBefore is the first of February; it lets the end of
            // a period that began last month still be matched to days early in this month.
            monthBefore.add(Calendar.MONTH, -1);
            int monthBeforeYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(monthBefore);
            
            Calendar monthAfter  = (Calendar) calStartYyyymmdd.clone();
            monthAfter.add(Calendar.MONTH,1);
            // monthAfter is the last day of the following month, so for March it is the last day
            // of April; projections and period starts are loaded up to there.
            monthAfter.set(Calendar.DATE,monthAfter.getActualMaximum(Calendar.DATE));
            int monthAfterYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(monthAfter);
            
            //period starts from this month through the end of next month
            CalendarViewUtils.getPeriodStartsForRange(startYyyymmdd, monthAfterYyyymmdd);
            //just an extra month to get last months extended days
            CalendarViewUtils.getPeriodEndsForRange(monthBeforeYyyymmdd, monthAfterYyyymmdd);

            //calculate projected periods
            CalendarViewUtils.computeProjectedPeriods(monthBefore, monthAfter, movement);
            CalendarViewUtils.resetOvulationDates();
        }
        
        ArrayList<RelativeLayout> cells = getCells();
        // Cells are indexed from 0, one per day of the month, so cell i shows the day
        // calStartYyyymmdd + i.
        for (int i=0;i<getDaysInCurrentMonth();i++){
            RelativeLayout cell = cells.get(i);
            int nearestPeriodDate = 0;
            boolean latestStatusIsPregnancy = false;
            Calendar dayInFocus = (Calendar) calStartYyyymmdd.clone();
            dayInFocus.add(Calendar.DATE,i);
            int dayYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(dayInFocus);
            // Each day first gets a per-day key set to false; drawPeriod switches it to true when
            // the day is a period or extension day.
            periodState.put(dayYyyymmdd+"",false);
            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "draw-->"+dayYyyymmdd);
            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "nearestPeriodDate-->"+nearestPeriodDate);
           
            if (lastPeriodStart != null) {
                // Only days strictly after the latest period start can fall under pregnancy,
                // either while pregnancy mode is on or while the cycle is fresh from a pregnancy.
                // When that holds, fertility markers are suppressed.
                pastLastPeriod = dayYyyymmdd > lastPeriodStart.getYyyymmdd();
                latestStatusIsPregnancy = (pastLastPeriod && (PregnancyModeManager.isPregnancyMode() || CalendarViewUtils.isFreshFromPregnancy(lastPeriodStart.getYyyymmdd())));
            }

            // Returns a pair: element 0 is the nearest period start as yyyymmdd, or 0 when there
            // is none; element 1 is the type, where 0 is a period and anything else takes the
            // pregnancy branch.
            int[] periodValue = CalendarViewUtils.getPeriodForDate(dayYyyymmdd);
            nearestPeriodDate = periodValue[0];
            int periodType = periodValue[1];
            if (nearestPeriodDate > 0) {
                DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawLegends nearestPeriodDate-->"+nearestPeriodDate);

                // A start on or before the latest recorded start is a real period, drawn against
                // its stored end. A later start can only be projected, so it goes to drawFuture.
                if(periodType == 0){  //period
                    if(nearestPeriodDate <= lastPeriodStart.getYyyymmdd()){//period exists in past
                        Periods periodEnd = PeriodUtils.getPeriodEndForPeriodStart(nearestPeriodDate);
                        drawPeriod(cell, dayInFocus, nearestPeriodDate, periodEnd);
                    } else{//period exists in future
                        drawFuture(cell, dayInFocus, nearestPeriodDate);
                    }

                    //draw ovulation icon and Fertile dot
                    drawFertility(cell, dayInFocus, latestStatusIsPregnancy);

                    //draw notes icon
                    drawNotes(cell, dayInFocus);
                    // Outside pregnancy mode, cycle days may also be numbered on future dates; in
                    // pregnancy mode, dates after today stay blank.
                    drawCycleDay(cell, dayInFocus, nearestPeriodDate, !PregnancyModeManager.isPregnancyMode());
                }else{ // pregnancy
                    // A pregnancy day gets a cycle count and fertility markers only for dates
                    // after the latest period start while pregnancy mode is on; notes are drawn in
                    // every case.
                    if(nearestPeriodDate > lastPeriodStart.getYyyymmdd() && PregnancyModeManager.isPregnancyMode()){
                        drawCurrentPregnancy(cell, dayInFocus, lastPeriodStart.getYyyymmdd());
                        //draw ovulation icon and Fertile dot
                        drawFertility(cell, dayInFocus, latestStatusIsPregnancy);
                    }

                    //draw notes icon
                    drawNotes(cell, dayInFocus);

                }

            } else {//no any period data
                // Days with no nearby period still get fertility markers and note icons, but they
                // get neither a cycle-day number nor a period line.
                DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "nearestPeriodDate-->"+nearestPeriodDate);
                //draw ovulation icon and Fertile dot
                drawFertility(cell, dayInFocus, latestStatusIsPregnancy);

                //draw notes icon
                drawNotes(cell, dayInFocus);
            }
        }   

    }
    

    /**
     * Refreshes only the note dot and note icon of each cell, without redrawing the period lines.
     * In deluxe mode, a day whose note holds the clicked symptom, mood or pill shows that item's
     * icon, and any other recorded data shows just the dot.
     */
    public void showHideNoteIcon(){
        DisplayLogger.instance().debugLog(enableLogger, "showHideNoteIcon", "showHideNoteIcon");

    	if(ApplicationPeriodTrackerLite.isDeluxeMode()){
            String[] items = null;

            // The clicked item is stored as a comma-separated string; spaces are stripped before
            // splitting, and the parts are id, image name and type.
            if (ApplicationPeriodTrackerLite.getClickedCalendarIconName().length()>0) {
                String itemIcon = ApplicationPeriodTrackerLite.getClickedCalendarIconName();
                itemIcon = itemIcon.replace(" ","");
                items = itemIcon.split(",");
            }

            Calendar monthOnDisplay = Calendar.getInstance();
            monthOnDisplay.set(Calendar.YEAR,getCurrentYear());
            monthOnDisplay.set(Calendar.MONTH,getCurrentMonth());
            monthOnDisplay.set(Calendar.DATE,1);
            // Taken from day 1, so adding i below gives the yyyymmdd of cell i; a first day ending
            // in 01 plus 14 ends in 15. This stays valid because i never passes the month length.
            int firstDayYyyymmdd =CalendarViewUtils.getYyyymmddFromCalendar(monthOnDisplay);


            ArrayList<RelativeLayout> cells = getCells();
            for (int i=0;i<getDaysInCurrentMonth();i++){
                boolean isPresent = false;
                RelativeLayout cell = cells.get(i);

                Ptnotes2 ptnote = CalendarViewUtils.getNoteForDate(firstDayYyyymmdd+i);
                if(ptnote!=null){
                    String imageName = "";
                    if(items != null){
                        // The first three parts are used here; drawNotes also checks that there
                        // are exactly four.
                        String itemId = items[0];
                        imageName = items[1];
                        String itemType = items[2];

                        // Symptoms are stored as id:value pairs, so they match on the id followed
                        // by a colon. Moods match ignoring case, and every other type is compared
                        // against pills exactly.
                        if(itemType.equalsIgnoreCase("Symptom")){
                           String[] symptoms = ptnote.getSymptoms().replace(" ","").split(",");
                            for(String symptom: symptoms) {
                                 if(symptom.startsWith(itemId+":")){
                                     isPresent = true;
                                     break;
                                 }
                            }
                        }else if(itemType.equalsIgnoreCase("Mood")){
                            String moodsString = ptnote.getMoods().replace(" ","");
                            String[] moods = moodsString.split(",");
                            for(String mood: moods){
                                if(mood.equalsIgnoreCase(itemId)){
                                    isPresent = true;
                                    break;
                                }
                            }
                        }else{
                            String pillString = ptnote.getPills().replace(" ","");
                            String[] pills = pillString.split(",");
                            for(String pill: pills){
                                if(pill.equals(itemId)){
                                    isPresent = true;
                                    break;
                                }
                            }
                        }
                    }

                    if(isPresent) {

                        // Looks up the drawable named after the item with a _calendar_icon suffix
                        // at run time; the result is 0 when no such drawable exists.
                        int imageResource = getResources().getIdentifier("drawable/" + imageName+"_calendar_icon", null, ApplicationPeriodTrackerLite.getInstance().getPackageName());
                        updateNoteIcon(cell,imageResource, true);
                    } else if (((!ApplicationPeriodTrackerLite.isHideIntimacy() && ptnote.getIntimate()==1))||
                            ((!ApplicationPeriodTrackerLite.isHideOvulAndFertility() && (ptnote.getCm()>0 || ptnote.getCoOpening()>0 || ptnote.getCoPosition()>0 || ptnote.getCoTexture() > 0)))||
                            (ptnote.getPills().length()>0)||(ptnote.getSymptoms().length()>0)||
                            (ptnote.getRemark().length()>0)||(ptnote.getMoods().length() > 0) || (ptnote.getTemp()>0) || (ptnote.getWeight()>0) ||
                            ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(firstDayYyyymmdd+i, 1) || (ptnote.hasOtherData())
                            ){
                        // The plain dot marks a day that has some recorded data but not the
                        // selected item, and any earlier item icon is hidden. Intimacy and
                        // cervical-fluid data count only when the user has not hidden them.
                        updateNoteIcon(cell,R.drawable.bg_black_dot, false);
                    }
                }
            }
        }

    }


    /**
     * Decides whether a day falls inside a recorded period. It writes the outcome back into
     * periodState for the later steps and, when the day is inside, draws a period line or a dotted
     * extension line. The continuing case relies on the previous day's state, which is why days
     * must be drawn in ascending order.
     */
    private void drawPeriod(RelativeLayout cell, Calendar day, int nearestPeriodDate, Periods periodEnd) {
        int dayYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(day);
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "dayYyyymmdd-->"+dayYyyymmdd);
        boolean isPeriodDay = false;
        boolean isExtension = false;
        int periodDayCount = 1;
        
        // The start day is always a period day, whatever the state left by the previous day.
        if(nearestPeriodDate == dayYyyymmdd )//is first day of period itself
        {
            isPeriodDay = true;
            periodDayCount = 1;
        }else if(periodState.get("current_state").toString().equalsIgnoreCase("in_period") ||
                periodState.get("current_state").toString().equalsIgnoreCase("in_extension")) {
            // A day only continues a period if the day before was still in it or in its extension;
            // once any day sets no_state, no later day before the next start is coloured.
            Calendar periodStartCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(nearestPeriodDate);

            if (periodEnd != null) { //period has end
                // The signed difference, end minus day, is 0 or more exactly when the day is on or
                // before the recorded end.
                int diff = CalendarViewUtils.getDifferenceInDaysWithoutAbs(CalendarViewUtils.getCalendarFromYyyymmdd(periodEnd.getYyyymmdd()), day);
                if (diff >= 0) {
                    // For a period starting on the 3rd, the 5th gives a difference of 2 plus 1, so
                    // it is period day 3.
                    periodDayCount = CalendarViewUtils.getDifferenceInDays(periodStartCalendar, day) + 1;
                    isPeriodDay = true;
                }
            } else {//no period end
                // Without a recorded end, the span runs from the start for the default length plus
                // any extension days. Subtracting one makes the start plus this offset land on the
                // last day rather than one day past it.
                int defaultPeriodLength = ApplicationPeriodTrackerLite.getDefaultPeriodLength() - 1;//excluding last day

                defaultPeriodLength = defaultPeriodLength + ApplicationPeriodTrackerLite.getCurrentPeriodExtensionDays(); //no of extended days;
                // The start calendar now holds the projected last day, so the difference below
                // counts the days from this day up to that end.
                periodStartCalendar.add(Calendar.DATE, defaultPeriodLength);
                int diff = CalendarViewUtils.getDifferenceInDaysWithoutAbs(periodStartCalendar, day);
                // With default length 5 and 2 extension days, the offset is 6. A day 2 after the
                // start gives diff 4, which is at least 2, so periodDayCount is 6 - 4 + 1 = 3.
                if(diff >= ApplicationPeriodTrackerLite.getCurrentPeriodExtensionDays()){
                    isPeriodDay = true;
                    periodDayCount = defaultPeriodLength - diff + 1;
                }else if(diff < ApplicationPeriodTrackerLite.getCurrentPeriodExtensionDays() && diff>=0
                        && CalendarViewUtils.getDifferenceInDaysWithoutAbs(today,day)>=0
                        && CalendarViewUtils.getDifferenceInDaysWithoutAbs(today,day)<ApplicationPeriodTrackerLite.getCurrentPeriodExtensionDays()
                        && CalendarViewUtils.getDifferenceInDaysWithoutAbs(periodStartCalendar, today)>=0){
                    // The last extension-days dates before the projected end show as an extension
                    // only if they are no later than today, lie within that many days before
                    // today, and today has not passed the projected end.
                    isExtension = true;
                }
            }
        }
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawPeriod dayYyyymmdd->"+dayYyyymmdd);
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawPeriod-->"+isPeriodDay);
       
        // This state is what the next day's call and this day's fertility, note and cycle-day
        // steps read.
        if (isExtension){
            periodState.put("current_state", "in_extension");
        } else if (isPeriodDay){
            periodState.put("current_state", "in_period");
        } else {
            periodState.put("current_state", "no_state");
        }
        
        periodState.put(dayYyyymmdd + "", isPeriodDay || isExtension);
        // The day count carries forward, and drawFuture reuses it for the next projected day's
        // line spacing.
        periodState.put("cycle_day", periodDayCount);
        
        
        if(isPeriodDay || isExtension) {
            int lineColor;

            // Flow value 0 draws light, 2 draws dark, and any other value or a missing note draws
            // the normal colour.
            Ptnotes2 note = CalendarViewUtils.getNoteForDate(dayYyyymmdd);
            if (note != null) {
                int flowValue = note.getFlowValue();
                switch (flowValue) {
                    case 0:
                        lineColor = 0xFFFCCBD1; //light
                        break;
                    case 2:
                        lineColor = 0xFFD50224; //dark
                        break;
                    default:
                        lineColor = 0xFFF98197; //normal
                        break;
                }
            }else{
                lineColor = 0xFFF98197; //normal
            }

            // Leaves room for the cycle-day number at the left: count 12 has two digits, giving
            // 20; a period line adds 2, for a left margin of 22.
            int iDaysFont = String.valueOf(periodDayCount).length()*10;
            if(isPeriodDay){
                int padding = 2;

                drawPeriodLine(cell, lineColor, (iDaysFont+padding));

            } else if(isExtension){
                drawExtensionLine(cell,lineColor,(iDaysFont));
            }

        }
    }
    
    /**
     * Draws a grey line on days that CalendarViewUtils reports as part of the projected period
     * from the given start, and sets current_state to in_projected or no_state for the later
     * steps.
     */
    private void drawFuture(RelativeLayout cell, Calendar day, int nearestPeriodDate) {
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawFuture");
        boolean isFuture = CalendarViewUtils.isProjectedPeriod(day,nearestPeriodDate+"");
       
        if (isFuture){
            periodState.put("current_state", "in_projected");
        } else {
            periodState.put("current_state", "no_state");
        }
        
        if(isFuture) {
            int projectedLineColor = 0xFF9E9B9B;
            
            // cycle_day here is whatever the last drawPeriod or the reset in drawLegends stored,
            // not a count for this projected period.
            int periodDayCount = (Integer) periodState.get("cycle_day");
            int iDaysFont = String.valueOf(periodDayCount).length()*10;

            int padding = 4;
            drawPeriodLine(cell, projectedLineColor,(iDaysFont+padding));
        }
    }
        
    /**
     * Draws the note dot or the selected item's icon, the spotting, heart and manual-ovulation
     * markers, and a dot for days that end a period but have no note.
     */
    private void drawNotes(RelativeLayout cell, Calendar day) {
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawNotes");
        
        // Read before any drawing, so it reflects what drawPeriod or drawFuture decided for this
        // day, or what an earlier day left when neither ran.
        String currentState = periodState.get("current_state").toString();

        //show note for date
        int dayYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(day);
    	Ptnotes2 ptnote = CalendarViewUtils.getNoteForDate(dayYyyymmdd);
        boolean isPresent = false;
        if (ptnote != null) {
            String imageName = "";
            if (ApplicationPeriodTrackerLite.isDeluxeMode() && ApplicationPeriodTrackerLite.getClickedCalendarIconName().length() > 0) {
                String itemIcon = ApplicationPeriodTrackerLite.getClickedCalendarIconName().replace(" ", "");
                String[] items = itemIcon.split(",");
                // Only a clicked-item string with exactly four parts is matched; anything else
                // falls through to the generic dot check.
                if (items != null && items.length==4) {
                    String itemId = items[0];
                    imageName = items[1];
                    String itemType = items[2];

                    if (itemType.equalsIgnoreCase("Symptom")) {
                        String symptomString = ptnote.getSymptoms().replace(" ", "");
                        String[] symptoms = symptomString.split(",");
                        for (String symptom : symptoms) {
                            // Symptom entries carry a colon-separated value, so only the id prefix
                            // before the colon is compared.
                            if (symptom.startsWith(itemId + ":")) {
                                isPresent = true;
                                break;
                            }
                        }
                    } else if (itemType.equalsIgnoreCase("Mood")) {
                        String moodString = ptnote.getMoods().replace(" ", "");
                        String[] moods = moodString.split(",");
                        for (String mood : moods) {
                            if (mood.equalsIgnoreCase(itemId)) {
                                isPresent = true;
                                break;
                            }
                        }
                    } else {
                        String pillString = ptnote.getPills().replace(" ", "");
                        String[] pills = pillString.split(",");
                        for (String pill : pills) {
                            if (pill.equals(itemId)) {
                                isPresent = true;
                                break;
                            }
                        }
                    }
                }
            }
            // The matched item's own icon takes precedence over the generic dot, but the dot is
            // still drawn beneath it.
            if (isPresent) {
                int imageResource = getResources().getIdentifier("drawable/" + imageName + "_calendar_icon", null, ApplicationPeriodTrackerLite.getInstance().getPackageName());
                updateNoteIcon(cell, imageResource, true);
            } else if (((!ApplicationPeriodTrackerLite.isHideIntimacy() && ptnote.getIntimate() == 1)) ||
                    ((!ApplicationPeriodTrackerLite.isHideOvulAndFertility() && (ptnote.getCm() > 0 || ptnote.getCoOpening() > 0 || ptnote.getCoPosition() > 0 || ptnote.getCoTexture() > 0))) ||
                    (ptnote.getPills().length() > 0) || (ptnote.getSymptoms().length() > 0) ||
                    (ptnote.getRemark().length() > 0) || (ptnote.getMoods().length() > 0) || (ptnote.getTemp() > 0) || (ptnote.getWeight() > 0) ||
                    ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(dayYyyymmdd, 1) || (ptnote.hasOtherData())
                    ) {
                // Same rule as in showHideNoteIcon: any visible recorded data earns a plain dot,
                // with any earlier item icon hidden.
                updateNoteIcon(cell, R.drawable.bg_black_dot, false);
            }

            //show spotting icon
            int flowValue = ptnote.getFlowValue();
            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawNotes->currentState->"+currentState);
            // A flow value on a day outside a period or extension is drawn as spotting; inside a
            // period, the flow is already shown by the line colour.
            if(!currentState.equalsIgnoreCase("in_period") &&
                    !currentState.equalsIgnoreCase("in_extension") &&
                        flowValue >-1) //spotting
            {
                setCellDrawable(cell,
                        4,
                        new int[]{0,0,1,0},  // left, top, right,bottom
                        R.drawable.spotting);
            }

            // The heart is shown only when intimacy is recorded and not hidden by the user.
            if(!ApplicationPeriodTrackerLite.isHideIntimacy() && ptnote.getIntimate() == 1){
                setCellDrawable(cell,
                        8,
                        new int[]{0,0,3,2},
                        R.drawable.heart);
            }

        } else {
            // With no note, a day that ends a period still gets a dot, checked against the period
            // ends loaded for evaluation.
            Periods periodEnd = PeriodUtils.periodExistOn(CalendarViewUtils.getPeriodEndsForEvaluation(), dayYyyymmdd, 1);
            if(periodEnd!=null) {
                drawNoteDot(cell);
            }
        }
        
        //draw manual ovulation dot
        if (!ApplicationPeriodTrackerLite.isHideOvulAndFertility() && ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(dayYyyymmdd, 4)) {
            // A manual ovulation record, checked with type 4, is marked even on days with no note.
            int[] margin = new int[] {0,3,1,0}; // left, top, right, bottom
            setCellDrawable(cell,
                        6,
                        margin,
                        R.drawable.manovulation,
                        OVULATED_TODAY);
        }
    }
    
    /**
     * Draws the fertile-window dot or an ovulation icon from CalendarViewUtils.fertilityStatus; it
     * draws nothing when the status is empty, when the user hides fertility, or when the day falls
     * under pregnancy.
     */
    private void drawFertility(RelativeLayout cell, Calendar day, boolean isPregnancyOn) {
        //draw ovulation icon and Fertile dot
        if (!ApplicationPeriodTrackerLite.isHideOvulAndFertility() && !isPregnancyOn) {
            String fertileStatus = CalendarViewUtils.fertilityStatus(day);
            if (fertileStatus.length() > 0) {
                if (fertileStatus.equalsIgnoreCase("fertile")){
                    drawFertileDot(cell);
                } else {

                    // Once set, the latch stays true for the rest of the pass, so ovulation
                    // markers after a period overlap stay shifted down.
                    if(!isOverlappingWithPeriod){
                        String currentState = periodState.get("current_state").toString();
                        if(currentState.equalsIgnoreCase("in_period") || currentState.equalsIgnoreCase("in_extension")){
                            isOverlappingWithPeriod = true;
                        }
                    }
                    DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawFertility:isOverlappingWithPeriod->"+isOverlappingWithPeriod);
                    int[] margin = new int[] {0,3,1,0}; // left, top, right, bottom
                    if(isOverlappingWithPeriod){
                        margin = new int[] {0,5,1,0}; //space in below icon
                    }

                    // Manual and ov_master results share the manual icon and tag; any other
                    // non-fertile status gets the standard ovulation icon without a tag.
                    if(fertileStatus.equalsIgnoreCase("manual")){
                        setCellDrawable(cell,
                                6,
                                margin, //margin
                                R.drawable.manovulation,
                                OVULATED_TODAY);
                    }else if (fertileStatus.equalsIgnoreCase("ov_master")){
                        setCellDrawable(cell,
                                6,
                                margin,
                                R.drawable.manovulation,
                                OVULATED_TODAY);
                    } else{
                        setCellDrawable(cell,
                                6,
                                margin, //margin
                                R.drawable.ovulation
                               );
                    }
                }

            }
        }
    }

    /**
     * Numbers the day within its cycle from the nearest period start. Inside an actual, extended
     * or projected period the number is always shown and styled as a period day. Outside one, it
     * is shown only when cycle-day display is on, and a future date is hidden when extendFuture is
     * false.
     */
    private void drawCycleDay(RelativeLayout cell, Calendar day, int nearestPeriodDate, boolean extendFuture) {
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawCycleDay");
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawCycleDay nearestPeriodDate->"+nearestPeriodDate);
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawCycleDay day->"+CalendarViewUtils.getYyyymmddFromCalendar(day));
        
        int cycleDay = 0;
        boolean periodDay = false;
        boolean display = true;
        //showing cycle day logic start
        String currentState = periodState.get("current_state").toString();
        if(currentState.equalsIgnoreCase("in_period") ||
                currentState.equalsIgnoreCase("in_extension") ||
                    currentState.equalsIgnoreCase("in_projected")){
            // Day minus start plus one, so the start itself is day 1 and a day three days later is
            // day 4.
            cycleDay = CalendarViewUtils.getDifferenceInDaysWithoutAbs(day,CalendarViewUtils.getCalendarFromYyyymmdd(nearestPeriodDate)) + 1;
            periodDay = true;
        }else{              
            // When cycle-day display is off, cycleDay stays 0 and the int overload then draws
            // nothing.
            if(ApplicationPeriodTrackerLite.isShowDayCycle()) {
                cycleDay = CalendarViewUtils.getDifferenceInDaysWithoutAbs(day,CalendarViewUtils.getCalendarFromYyyymmdd(nearestPeriodDate))+1;
                Calendar today = Calendar.getInstance();
                // A positive difference means the day is after today; those days stay blank in
                // pregnancy mode.
                if (!extendFuture && CalendarViewUtils.getDifferenceInDaysWithoutAbs(day,today) > 0) {
                    display = false;
                }
            }
        }
        if (display)
            drawCycleDay(cell, cycleDay, periodDay);
    }

    /**
     * Counts days from the latest period start up to and including today, skipping future dates,
     * and only when cycle-day display is on; the number is styled as a non-period day.
     */
    public void drawCurrentPregnancy(RelativeLayout cell, Calendar day, int nearestPeriodDate){
        if(ApplicationPeriodTrackerLite.isShowDayCycle()) {
            Calendar today = Calendar.getInstance();
            if (CalendarViewUtils.getDifferenceInDaysWithoutAbs(day,today) <= 0) {
                int cycleDay = CalendarViewUtils.getDifferenceInDaysWithoutAbs(day, CalendarViewUtils.getCalendarFromYyyymmdd(nearestPeriodDate)) + 1;
                drawCycleDay(cell, cycleDay, false);
            }
        }


    }

    /**
     * Zero or negative counts, such as days before the start, are skipped; valid counts go to the
     * top-left corner text at size 12.
     */
    private void drawCycleDay(RelativeLayout cell, int cycleDay, boolean periodDay) { //periodDay true within an actual or projected period
    	if(cycleDay>0)
        {
            setCornerText(cell, cycleDay, periodDay, 12, new int[]{1, 1, 0, 0});
        }        

    }
   
    private void drawFertileLine(RelativeLayout cell) {
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawFertileLine overlappingWithPeriod->"+isOverlappingWithPeriod);
        int marginTop = PERIODFERTILE_LINE_TOP_MARGIN;
        if(isOverlappingWithPeriod){
            marginTop = PERIODFERTILE_LINEHEIGHT_OVERLAP_MARGIN;
        }
        setCellLineView(cell,
                1,  //fertile
                new int[]{0, marginTop, 0, 0}, // left, top, right, bottom
                getPixelWithDensity(PERIODFERTILE_LINEHEIGHT),  //height
                0xFF498001);  //fertile
    }

    /**
     * Adds a fresh tagged fertile dot, sized by the density-scaled FERTILE_DOT_RADIUS and placed
     * with position code 6 and small top and right margins.
     */
    private void drawFertileDot(RelativeLayout cell) {
        View dot = new View(getContext());
        dot.setTag("fertile_dot");
        dot.setBackgroundResource(R.drawable.bg_fertile_dot);
        RelativeLayout.LayoutParams params = getLayoutParams(6,
                new int[]{0, 5, 5, 0});
        params.height = getPixelWithDensity(FERTILE_DOT_RADIUS);
        params.width = getPixelWithDensity(FERTILE_DOT_RADIUS);
        setCellDrawable(cell, params, dot, "fertile_dot");
    }
        
    /**
     * The left margin leaves room for the cycle-day text, and the line height is density-scaled
     * from PERIODFERTILE_LINEHEIGHT.
     */
    private void drawPeriodLine(RelativeLayout cell, int lineColor, int marginLeft) {
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawPeriodLine->");
        int marginTop = PERIODFERTILE_LINE_TOP_MARGIN;
        setCellLineView(cell,
                6,  //period line
                new int[]{marginLeft, marginTop, 0, 0}, // left, top, right, bottom
                getPixelWithDensity(PERIODFERTILE_LINEHEIGHT),  //height
                lineColor);  //period

    }

    /**
     * Draws an extension day as a dotted line in place of the solid period line, using the same
     * top margin and the caller's left offset.
     */
    private void drawExtensionLine(RelativeLayout cell, int lineColor, int marginLeft){
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawExtensionLine");
        // The line height is taken from the overlap-margin constant, which is twice the solid
        // line's height before scaling.
        int height =  getPixelWithDensity(PERIODFERTILE_LINEHEIGHT_OVERLAP_MARGIN);
        DottedLineView line = new DottedLineView(getContext());
        line.setAttributes(lineColor,
                6,
                height);

        RelativeLayout.LayoutParams params = getLayoutParams(6,
                new int[]{marginLeft, PERIODFERTILE_LINE_TOP_MARGIN, 0, 0});
        params.height = height;
        params.width = RelativeLayout.LayoutParams.FILL_PARENT;

        setCellDrawable(cell, params, line, null);
    }

    /**
     * Builds a solid coloured bar and hands it to setCellDrawable untagged, so it cannot later be
     * found by tag.
     */
    public void setCellLineView(RelativeLayout cell, int position, int[] margin, int height, int lineColor){
        View line = new View(getContext());
        line.setBackgroundColor(lineColor);
        RelativeLayout.LayoutParams params = getLayoutParams(position, margin);
        params.height = height;
        // Set to the device width; the cell's own bounds decide how much of it is visible.
        params.width = CommonUtils.getDeviceWidth();

        setCellDrawable(cell, params, line, null);
    }

    /**
     * Reuses an existing note_dot so repeated calls from drawNotes and showHideNoteIcon never
     * stack a second dot in the same cell.
     */
    private void drawNoteDot(RelativeLayout cell){
        View dot = getBottomViewFromCellWithTag(cell,"note_dot");
        // A new dot is built only when none exists, sized from the density-scaled DOT_RADIUS and
        // placed at position 2 with a small bottom margin.
        if(dot==null){
            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawNoteDot dot view null");
            dot = new View(getContext());
            dot.setTag("note_dot");
            dot.setBackgroundResource(R.drawable.bg_black_dot);
            RelativeLayout.LayoutParams params = getLayoutParams(2,
                    new int[]{0, 0, 0, 5});  //dot

            params.height = getPixelWithDensity(DOT_RADIUS);
            params.width = getPixelWithDensity(DOT_RADIUS);

            setCellDrawable(cell, params, dot, "note_dot");
        } else {
            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawNoteDot dot view not null");
        }
    }
    
    /**
     * Shows the given icon in the note_icon slot, reusing a hidden one when present.
     */
    private void drawNoteIcon(RelativeLayout cell, int imageResource){
        ImageView icon = (ImageView)getBottomViewFromCellWithTag(cell,"note_icon");
        if(icon!=null){
            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawNoteIcon displaying icon view present");
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(imageResource);
        }else{
            setCellDrawable(cell,
                    2,
                    new int[]{0, 0,0,3}, // left, top, right, bottom
                    imageResource,
                    "note_icon");
            // Looked up again by tag so its size can be set below.
            icon = (ImageView)getBottomViewFromCellWithTag(cell,"note_icon");
        }

        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawNoteIcon icon "+icon);
        int value = getPixelWithDensity(12);
        // Both branches end with the icon at 12 density-scaled pixels square.
        icon.getLayoutParams().height = value;
        icon.getLayoutParams().width = value;
    }
    
    /**
     * Sets the icon to GONE rather than removing it, so drawNoteIcon can show it again later.
     */
    private void hideNoteIcon(RelativeLayout cell){
        View icon = getBottomViewFromCellWithTag(cell,"note_icon");
        if(icon!=null) {
            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "hideNoteIcon hiding icon");
            icon.setVisibility(View.GONE);
        }
    }
    
    /**
     * Every caller wants the dot, so it is always drawn; the flag only chooses whether the item
     * icon is shown or hidden.
     */
    private void updateNoteIcon(RelativeLayout cell, int imageResource, boolean showIcons){
        drawNoteDot(cell);
        if(showIcons){
            drawNoteIcon(cell, imageResource);
        }else{
            hideNoteIcon(cell);
        }
    }
    
    /**
     * Returns the first child, in child order, whose tag string equals the given tag ignoring
     * case, or null when none does; children with no tag are skipped.
     */
    private View getBottomViewFromCellWithTag(RelativeLayout cell, String tag) {
    	View childAt = null;
    	for (int p = 0; p < cell.getChildCount(); p++) {
            childAt = cell.getChildAt(p);
            if(childAt.getTag() != null && childAt.getTag().toString().equalsIgnoreCase(tag))
            	break;
            else
            	childAt = null;
        }
        // childAt is null here unless the loop broke on a match.
        return childAt;
    }

    	
}

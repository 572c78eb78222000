/*
 * Builds the JSON data and option objects that a chart page inside a WebView uses to draw one
 * chart, and computes a few summary averages for lifestyle screens. loadChart and refreshChart
 * store the web view, chart name and handler, gather settings, periods, moods, symptoms, pills and
 * ovulations into paramsExceptForNotes, then pick the latest two period starts. displayChart
 * builds that chart's options, adds the notes between each pair of period starts, and passes
 * everything to TTCModule.load_chart. On a first load it does so once the page finishes loading;
 * on a scroll it calls the function directly. Scale bounds are cached in fields, with -1 meaning
 * "not computed yet", and are recomputed only after cleanup() resets them. Scroll and symptom
 * calls reuse state set by loadChart, so loadChart must run first.
 */
package com.solberix.tracker.charts.activity;

import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solberix.tracker.R;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.container.Water;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.other.TTCOvulation;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared through getInstance(), but the constructor is public, so separate instances can exist and
 * each keeps its own cached bounds and chart state.
 */
public class ChartDataManager {

    /**
     * Created on the first getInstance() call and kept for the life of the process.
     */
    private static ChartDataManager instance = null;

    /**
     * Base options shared by every chart; each options builder copies it through a toString round
     * trip, so chart-specific keys never leak into this object.
     */
    private final JSONObject commonOptionsObject;

    /**
     * The web view, chart name and handler are set by loadChart and read by every later display,
     * scroll and symptom call.
     */
    private ChartWebView chartWebView;
    private String chartName;
    private Handler responseHandler;
    /**
     * Settings and lookup data without notes; getDataParams copies it and adds notes, so it must
     * be gathered before any display, and cleanup() sets it back to null.
     */
    private JSONObject paramsExceptForNotes;
    /**
     * Symptom ids from the selector; the symptoms chart iterates this list, so
     * setSymptomDataFromSelector must run before a symptoms chart is displayed.
     */
    private ArrayList<String> selectedSymptomIds;
    /**
     * Weight and temperature bounds; -1 marks them as not yet computed, and they stay -1 when no
     * value is saved, so the lookup repeats on each display.
     */
    private float maxWeight;
    private float minWeight;
    private float maxTemp;
    private float minTemp;
    /**
     * Shared by the steps and sleep charts, so a value computed for one is reused by the other
     * until cleanup() resets it.
     */
    private int maxStep;
    /**
     * Shared by the nutrition and exercise charts in the same way as maxStep.
     */
    private float maxValueFloat;
    private int maxValueInt;

    /**
     * Symptom intensity labels, built lazily once and dropped by cleanup().
     */
    private JSONObject yLabelsObject;
    /**
     * Passed to the page unchanged as symptoms_colors_map.
     */
    private JSONObject symptomIdColorMap;

    /**
     * Sets the four common options, then marks every cached bound with the -1 sentinel that the
     * options builders test for.
     */
    public ChartDataManager() {
        commonOptionsObject = new JSONObject();
        try {
            commonOptionsObject.put("platform", "android");
            commonOptionsObject.put("mode", "continuous");
            commonOptionsObject.put("max_date_today", true);
            commonOptionsObject.put("fixed_height", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        minWeight = -1;
        maxWeight = -1;
        minTemp = -1;
        maxTemp = -1;
        maxStep = -1;
        maxValueFloat = -1;
        maxValueInt = -1;
    }

    /**
     * Creates the instance on first use; later calls return the same object with its cached bounds
     * and chart state.
     */
    public static ChartDataManager getInstance() {
        if (instance == null) {
            instance = new ChartDataManager();
        }

        return instance;
    }

    // reset cached data to initial values
    public void cleanup() {
        // Only the caches are reset; the web view, chart name, handler, symptom ids and color map
        // survive, so a refresh keeps the current chart and selection.
        minWeight = -1;
        maxWeight = -1;
        minTemp = -1;
        maxTemp = -1;
        maxStep = -1;
        maxValueFloat = -1;
        maxValueInt = -1;
        // Because paramsExceptForNotes becomes null here, gatherParamsDataExceptNotes must run
        // again before the next display.
        yLabelsObject = null;
        paramsExceptForNotes = null;
    }

    /**
     * Draws a chart from scratch: passing 0 as the old start makes displayChart reload the page
     * rather than update it in place.
     */
    public void loadChart(ChartWebView inputWebView, String inputChartName, Handler inputResponseHandler) {
        chartWebView = inputWebView;
        chartName = inputChartName;
        responseHandler = inputResponseHandler;

        // Runs after chartName is stored, because the gather step reads it to decide whether to
        // add the water unit setting.
        gatherParamsDataExceptNotes();

        ArrayList<Periods> selectedPeriods = getPeriodsForStart();
        displayChart(selectedPeriods, 0);
    }

    /**
     * Re-reads settings, periods and scale bounds, then redraws from the latest two period starts.
     * It reloads the page because 0 is passed as the old start.
     */
    public void refreshChart() {
        // Clearing first forces every bound and label map to be recomputed from the current saved
        // data.
        cleanup();
        gatherParamsDataExceptNotes();

        ArrayList<Periods> selectedPeriods = getPeriodsForStart();
        displayChart(selectedPeriods, 0);
    }

    public boolean canScrollToLeft(int startPeriodDate) {
        // True when an earlier period start exists, letting the caller stop scrolling past the
        // first cycle.
        return Periods.hasPeriodBeforePeriodStartDate(startPeriodDate);
    }

    /**
     * The current first visible start is nonzero on a scroll, so displayChart updates the loaded
     * page and sends that value as start_chart_on.
     */
    public void displayChartForLeftScrollEvent(int currentFirstVisiblePeriodStart, int newFirstVisiblePeriodStart) {
        ArrayList<Periods> selectedPeriods = getPeriodsForLeft(currentFirstVisiblePeriodStart, newFirstVisiblePeriodStart);
        displayChart(selectedPeriods, currentFirstVisiblePeriodStart);
    }

    public void displayChartForRightScrollEvent(int currentFirstVisiblePeriodStart, int newFirstVisiblePeriodStart) {
        ArrayList<Periods> selectedPeriods = getPeriodsForRight(currentFirstVisiblePeriodStart, newFirstVisiblePeriodStart);
        displayChart(selectedPeriods, currentFirstVisiblePeriodStart);
    }

    /**
     * Toggles one symptom series on the already loaded page by calling chart.show_symptom or
     * chart.hide_symptom with the id; it needs the web view set by loadChart.
     */
    public void updateSymptomChart(String symptomID, boolean toShow) {
        Object[] params = {symptomID};
        if (toShow) {
            chartWebView.runJavascriptFunction("chart.show_symptom", params);
        } else {
            chartWebView.runJavascriptFunction("chart.hide_symptom", params);
        }
    }

    /**
     * Ids must be numeric strings, because the symptoms options convert each one with
     * Integer.valueOf, and a NumberFormatException there is not caught.
     */
    public void setSymptomDataFromSelector(ArrayList<String> symptomIdList, JSONObject idColorMap) {
        selectedSymptomIds = symptomIdList;
        symptomIdColorMap = idColorMap;
    }

    /**
     * Chooses the options builder by chartName; a name outside the eight cases leaves the options
     * null, and the null is still passed to the page.
     */
    private void displayChart(ArrayList<Periods> selectedPeriods, int oldPeriodStart) {
        JSONObject optionsObject = null;
        switch (chartName) {
            case "weight":
                optionsObject = getWeightOptions(oldPeriodStart);
                break;
            case "temperature":
                optionsObject = getTemperatureOptions(oldPeriodStart);
                break;
            case "symptoms":
                optionsObject = getSymptomsOptions(oldPeriodStart);
                break;
            case "steps":
                optionsObject = getStepsOptions(oldPeriodStart);
                break;
            case "sleep":
                optionsObject = getSleepOptions(oldPeriodStart);
                break;
            case "nutrition":
                optionsObject = getNutritionOptions(oldPeriodStart);
                break;
            case "water":
                optionsObject = getWaterOptions(oldPeriodStart);
                break;
            case "exercise":
                optionsObject = getExerciseOptions(oldPeriodStart);
                break;
        }

        // Only the start dates are kept; the notes are selected later from these dates.
        ArrayList<Integer> periodDatesArray = new ArrayList<>(selectedPeriods.size());
        for (Periods p : selectedPeriods) {
            periodDatesArray.add(p.getYyyymmdd());
        }

        // data must be sorted by date asc order
        if (periodDatesArray.size() > 1) {
            // getNotesParams pairs each date with the next one in the list, so ascending order is
            // what makes each pair a start-to-next-start range.
            Collections.sort(periodDatesArray);
        }

        // Notes depend on the period dates chosen for this display, so the data string is rebuilt
        // on every draw and scroll.
        String params = getDataParams(periodDatesArray);
        if (oldPeriodStart == 0) {
            // first time loadChart, draw chart in webview
            drawChartInWebView(periodDatesArray, params, optionsObject);
        } else {
            // scroll event, load chart in webview
            updateChartInWebView(periodDatesArray, params, optionsObject);
        }
    }

    /**
     * Starts the chart page, then installs a client whose page-finished callback loads the chart
     * with the captured arguments; each call replaces the previous client.
     */
    private void drawChartInWebView(final ArrayList<Integer> selectedPeriods, final String dataParams, final JSONObject options) {
        chartWebView.startupWebView(TTCManager.TTC_CHART_HTML_URL, responseHandler);

        chartWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                DisplayLogger.instance().debugLog(true, "ChartDataManager", "url->" + url);
                DisplayLogger.instance().debugLog(true, "ChartDataManager", "TTCManager.TTC_CHART_HTML_URL->" + TTCManager.TTC_CHART_HTML_URL);

                // Pages other than the chart URL are ignored, so load_chart runs only once the
                // chart page itself has finished loading.
                if (url.equalsIgnoreCase(TTCManager.TTC_CHART_HTML_URL)) {
                    updateChartInWebView(selectedPeriods, dataParams, options);
                }
            }

        });
    }

    /**
     * Sends the sorted start dates, the data JSON string and the options object, in that order, to
     * TTCModule.load_chart on the loaded page.
     */
    private void updateChartInWebView(final ArrayList<Integer> selectedPeriods, final String dataParams, final JSONObject options) {
        Object[] params = {
                selectedPeriods, dataParams, options
        };
        chartWebView.runJavascriptFunction("TTCModule.load_chart", params);
    }

    /**
     * Returns the gathered params plus a notes array as a JSON string, or an empty string if a
     * JSONException occurs.
     */
    private String getDataParams(ArrayList<Integer> periodDatesArray) {
        String retVal = "";

        JSONArray notesArray = getNotesParams(periodDatesArray);

        try {
            // Reparses a copy so the notes added below never end up inside the cached
            // paramsExceptForNotes.
            JSONObject paramsObject = new JSONObject(paramsExceptForNotes.toString());

            paramsObject.put("notes", notesArray);

            retVal = paramsObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * For sorted starts A and B it collects notes from A through the day before B, then from B
     * through 60 days after today; each note becomes an object holding yyyymmdd and the value for
     * the current chart.
     */
    private JSONArray getNotesParams(ArrayList<Integer> periodDatesArray) {
        JSONArray notesArray = new JSONArray();

        int size = periodDatesArray.size();

        for (int i = 0; i < size; i++) {

            int startYyyymmdd = periodDatesArray.get(i);
            int endYyyymmdd;
            // The last start has no successor, so 0 marks it for the open-ended range below.
            if (i + 1 < size) {
                endYyyymmdd = periodDatesArray.get(i + 1);
            } else {
                endYyyymmdd = 0;
            }

            // A start of 0 replaces the range with the 60 days up to today; after sorting, such an
            // entry would come first.
            if (startYyyymmdd == 0) {
                // set end date to today Date
                endYyyymmdd = CommonUtils.getTodayYyyyMmDd();

                // set start date to 60 days ago
                Calendar sixtyDaysAgo = CommonUtils.getTodayCalendar();
                sixtyDaysAgo.add(Calendar.DATE, -60);
                startYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(sixtyDaysAgo);

            } else if (endYyyymmdd == 0) {
                // last period start, set end date to 60 days from today
                Calendar sixtyDaysLater = CommonUtils.getTodayCalendar();
                sixtyDaysLater.add(Calendar.DATE, 60);
                endYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(sixtyDaysLater);

            } else {
                // otherwise, select notes between the two period start dates
                // to select all notes between 2 period start dates,
                // subtract Calendar end date by 1 day
                Calendar end = CalendarViewUtils.getCalendarFromYyyymmdd(endYyyymmdd);
                end.add(Calendar.DATE, -1);

                endYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(end);

            }

            // Notes are fetched separately for each range and appended to a single array, in the
            // order the ranges are sorted.
            ArrayList<Ptnotes2> partialNotes = Ptnotes2.getPtnotes2Between(startYyyymmdd, endYyyymmdd);
            for (Ptnotes2 note : partialNotes) {

                JSONObject jsonObject = new JSONObject();
                try {
                    switch (chartName) {
                        case "weight":
                            jsonObject.put("weight", note.getWeight());
                            break;
                        case "temperature":
                            jsonObject.put("temp", note.getTemp());
                            break;
                        case "symptoms":
                            jsonObject.put("symptoms", note.getSymptoms());
                            break;
                        case "steps":
                            // Lifestyle charts add no value when a note has no lifestyle data, but
                            // the note still goes into the array with its date.
                            if (note.hasLifestyleData()) {
                                jsonObject.put("total_steps", note.getLifestyleNote().getTotalSteps());
                            }
                            break;
                        case "sleep":
                            if (note.hasLifestyleData()) {
                                jsonObject.put("total_sleep_secs", note.getLifestyleNote().getTotalSleep());
                            }
                            break;
                        case "nutrition":
                            if (note.hasLifestyleData()) {
                                jsonObject.put("total_nutrition_kcals", note.getLifestyleNote().getTotalCaloriesConsumed());
                            }
                            break;
                        case "water":
                            if (note.hasLifestyleData()) {
                                jsonObject.put("total_water_fl_oz", note.getLifestyleNote().getTotalWaterAmount());
                            }
                            break;
                        case "exercise":
                            if (note.hasLifestyleData()) {
                                jsonObject.put("total_exercise_kcals", note.getLifestyleNote().getTotalCaloriesBurned());
                            }
                            break;
                    }

                    // The date is added for every chart kind, even when the switch above added
                    // nothing.
                    jsonObject.put("yyyymmdd", note.getYyyymmdd());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // An object is appended even after a JSONException, possibly without its date.
                notesArray.put(jsonObject);
            }
        }

        return notesArray;
    }

    /**
     * Collects everything the page needs apart from notes; if a JSONException occurs, the object
     * keeps whatever keys were added before it.
     */
    private void gatherParamsDataExceptNotes() {
        paramsExceptForNotes = new JSONObject();

        try {
            JSONObject settingObject = DbInfo.getAllDbInfoJSONObject();
            // TTC mode is sent as 1 or 0 and overwrites any stored value under the same key.
            settingObject.put("TTCModeKey", TTCManager.isTTCModeEnabled() ? 1 : 0);
            // The water unit is added only for the water chart, and only when the stored settings
            // lack it.
            if (chartName.equalsIgnoreCase("water") && !settingObject.has("WaterIntakeUnitKey")) {
                settingObject.put("WaterIntakeUnitKey", DbInfo.getWaterIntakeUnit());
            }

            paramsExceptForNotes.put("periods", Periods.getAllPeriodsJSONArrayAsc());
            paramsExceptForNotes.put("settings", settingObject);
            paramsExceptForNotes.put("moods", Moods.getAllMoodsInJSONArrayOrderByIDAsc());
            paramsExceptForNotes.put("symptoms", Symptoms.getAllSymptomsJSONArrayOrderByIDAsc());
            paramsExceptForNotes.put("pills", Pill.getAllPillsJSONArrayOrderByIDAsc());
            paramsExceptForNotes.put("ovulations", TTCOvulation.getAllTTCOvulationsInJSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ArrayList<Periods> getPeriodsForStart() {
        // Starts the first view from the two most recent period starts.
        return Periods.getLatestPeriodsStartOfCount(2);
    }

    /**
     * Returns an empty list when no period precedes the current first visible start; displayChart
     * then sends no dates and no notes.
     */
    private ArrayList<Periods> getPeriodsForLeft(int currentFirstVisiblePeriodStart, int newFirstVisiblePeriodStart) {
        ArrayList<Periods> selectedPeriods = new ArrayList<>(2);


        Periods beforePeriod = Periods.getPeriodBeforePeriodStartDate(currentFirstVisiblePeriodStart);
        if (beforePeriod != null) {
            // Uses the cycle at or before the new first visible start as the far end, and falls
            // back to the most recent period start when none is found.
            Periods afterPeriod = Periods.getImmediateCycleBeforeOrEqual(newFirstVisiblePeriodStart);

            if (afterPeriod == null) {
                afterPeriod = Periods.getLastPeriodStart();
            }

            if (afterPeriod != null) {
                // Start loading data from both before and after period, because chart is scrolling to the left
                selectedPeriods.addAll(Periods.getStartPeriodsBetween(beforePeriod.getYyyymmdd(), afterPeriod.getYyyymmdd()));
            }
        }

        return selectedPeriods;
    }

    private ArrayList<Periods> getPeriodsForRight(int currentFirstVisiblePeriodStart, int newFirstVisiblePeriodStart) {
        ArrayList<Periods> selectedPeriods = new ArrayList<>(2);

        // Without a cycle at or before the current first visible start, the list stays empty.
        Periods startPeriod = Periods.getImmediateCycleBeforeOrEqual(currentFirstVisiblePeriodStart);

        if (startPeriod != null) {
            // The far end is the first period start after the new first visible start, or the
            // latest start when none comes after it.
            Periods afterPeriod = Periods.getPeriodStartAfterPeriodStartDate(newFirstVisiblePeriodStart);

            if (afterPeriod == null) {
                afterPeriod = Periods.getLastPeriodStart();
            }

            if (afterPeriod != null) {
                selectedPeriods.addAll(Periods.getStartPeriodsBetween(startPeriod.getYyyymmdd(), afterPeriod.getYyyymmdd()));
            }

        }

        return selectedPeriods;
    }

    /**
     * Sends the lowest and highest saved weight as the axis range; with one value both bounds
     * equal it, and with none both stay -1.
     */
    private JSONObject getWeightOptions(int oldPeriodStart) {

        if (minWeight == -1 || maxWeight == -1) {
            // for first load or after loaded data was purged in cleanup(), load data again
            ArrayList<Float> allWeights = TemperatureWeightUtils.getAllWeightSaved();

            if (allWeights.size() > 1) {
                // After an ascending sort, the first element is the minimum and the last is the
                // maximum.
                Collections.sort(allWeights);
                minWeight = allWeights.get(0);
                maxWeight = allWeights.get(allWeights.size() - 1);
            } else if (allWeights.size() == 1) {
                minWeight = allWeights.get(0);
                maxWeight = allWeights.get(0);
            }

        }

        JSONObject options = null;
        try {
            options = new JSONObject(commonOptionsObject.toString());
            options.put("kind", "weight");
            options.put("start_chart_on", oldPeriodStart);
            options.put("min_value", minWeight);
            options.put("max_value", maxWeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return options;
    }

    /**
     * Works like the weight options, using saved temperatures and the temp kind.
     */
    private JSONObject getTemperatureOptions(int oldPeriodStart) {

        if (minTemp == -1 || maxTemp == -1) {
            // for first load or after loaded data was purged in cleanup(), load data again
            ArrayList<Float> allTemperatures = TemperatureWeightUtils.getAllTemperaturesSaved();
            Collections.sort(allTemperatures);
            if (allTemperatures.size() > 1) {
                Collections.sort(allTemperatures);
                minTemp = allTemperatures.get(0);
                maxTemp = allTemperatures.get(allTemperatures.size() - 1);
            } else if (allTemperatures.size() == 1) {
                minTemp = allTemperatures.get(0);
                maxTemp = allTemperatures.get(0);
            }
        }

        JSONObject options = null;
        try {
            options = new JSONObject(commonOptionsObject.toString());
            options.put("kind", "temp");
            options.put("start_chart_on", oldPeriodStart);
            options.put("min_value", minTemp);
            options.put("max_value", maxTemp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return options;
    }

    /**
     * Sends localized labels for intensity levels 0 to 3 together with the selected symptom ids
     * and their colors.
     */
    private JSONObject getSymptomsOptions(int oldPeriodStart) {
        if (yLabelsObject == null) {
            yLabelsObject = new JSONObject();
            try {
                yLabelsObject.put("0", CommonUtils.getStringOfId(R.string.none));
                yLabelsObject.put("1", CommonUtils.getStringOfId(R.string.light));
                yLabelsObject.put("2", CommonUtils.getStringOfId(R.string.medium));
                yLabelsObject.put("3", CommonUtils.getStringOfId(R.string.heavy));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject options = null;
        try {
            JSONArray symptomsToShow = new JSONArray();
            // Ids go to the page as integers, so the selected list must hold numeric strings.
            for (String id : selectedSymptomIds) {
                symptomsToShow.put(Integer.valueOf(id));
            }

            options = new JSONObject(commonOptionsObject.toString());
            options.put("kind", "symptoms");
            options.put("start_chart_on", oldPeriodStart);
            options.put("y_labels_map", yLabelsObject);
            options.put("symptoms_to_show", symptomsToShow);
            options.put("symptoms_colors_map", symptomIdColorMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return options;
    }

    /**
     * The axis top is the larger of the highest daily step total and the step goal: totals 3000
     * and 12000 with goal 10000 give 12000, and no totals give 10000.
     */
    private JSONObject getStepsOptions(int oldPeriodStart) {
        int stepGoal = DbInfo.getStepsGoal();
        DisplayLogger.instance().debugLog(true, "ChartDataManager", "maxStep->" + maxStep);
        if (maxStep == -1) {
            ArrayList<Integer> allTotalStepNotes = Ptnotes2.getAllTotalStepNotes();
            Collections.sort(allTotalStepNotes);

            // Both branches take the largest total, because after sorting the last element is the
            // maximum and a single element is also the last.
            if (allTotalStepNotes.size() > 1) {
                int stepItem = allTotalStepNotes.get(allTotalStepNotes.size() - 1);
                maxStep = (stepItem > stepGoal ? stepItem : stepGoal);
            } else if (allTotalStepNotes.size() == 1) {
                int stepItem = allTotalStepNotes.get(0);
                maxStep = (stepItem > stepGoal ? stepItem : stepGoal);
            } else {
                maxStep = stepGoal;
            }
        }

        DisplayLogger.instance().debugLog(true, "ChartDataManager", "after assigning maxStep->" + maxStep);

        JSONObject options = null;
        try {
            options = new JSONObject(commonOptionsObject.toString());
            options.put("kind", "step");
            options.put("start_chart_on", oldPeriodStart);
            options.put("min_value", 0);
            options.put("max_value", maxStep);
            options.put("goal", stepGoal);
            // Axis steps of 1000 are sent with a minimum of 0.
            options.put("yincrement", 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return options;
    }

    /**
     * Same rule as steps, using sleep totals cast to int: a longest total of 30600 with a goal of
     * 28800 gives 30600. The value is stored in maxStep, which the steps chart shares.
     */
    private JSONObject getSleepOptions(int oldPeriodStart) {
        int sleepGoal = DbInfo.getSleepGoal();
        DisplayLogger.instance().debugLog(true, "ChartDataManager", "maxStep->" + maxStep);
        if (maxStep == -1) {
            ArrayList<Long> allSleepNotes = Ptnotes2.getAllTotalSleepNotes();
            Collections.sort(allSleepNotes);

            if (allSleepNotes.size() > 1) {
                long sleepItem = allSleepNotes.get(allSleepNotes.size() - 1);
                maxStep = ((int)sleepItem > sleepGoal ? (int)sleepItem : sleepGoal);
            } else if (allSleepNotes.size() == 1) {
                long sleepItem = allSleepNotes.get(0);
                maxStep = ((int)sleepItem > sleepGoal ? (int)sleepItem : sleepGoal);
            } else {
                maxStep = sleepGoal;
            }
        }

        JSONObject options = null;
        try {
            options = new JSONObject(commonOptionsObject.toString());
            options.put("kind", "sleep");
            options.put("start_chart_on", oldPeriodStart);
            options.put("min_value", 0);
            options.put("max_value", maxStep);
            options.put("goal", sleepGoal);
            options.put("yincrement", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return options;
    }

    /**
     * The axis top is the larger of the highest daily calorie intake and the intake goal, stored
     * in maxValueFloat, which the exercise chart shares.
     */
    private JSONObject getNutritionOptions(int oldPeriodStart) {
        final float nutritionGoal = DbInfo.getCalorieIntakeGoal();
        if (maxValueFloat == -1) {
            // for first load or after loaded data was purged in cleanup(), load data again
            ArrayList<Float> allNutritionNotes = Ptnotes2.getAllTotalNutritionNotes();
            Collections.sort(allNutritionNotes);

            if (allNutritionNotes.size() > 1) {
                float nutritionItem = allNutritionNotes.get(allNutritionNotes.size() - 1);
                maxValueFloat = (nutritionItem > nutritionGoal ? nutritionItem : nutritionGoal);
            } else if (allNutritionNotes.size() == 1) {
                float nutritionItem = allNutritionNotes.get(0);
                maxValueFloat = (nutritionItem > nutritionGoal ? nutritionItem : nutritionGoal);
            } else {
                maxValueFloat = nutritionGoal;
            }
        }

        JSONObject options = null;
        try {
            options = new JSONObject(commonOptionsObject.toString());
            options.put("kind", "nutrition");
            options.put("start_chart_on", oldPeriodStart);
            options.put("min_value", 0);
            options.put("max_value", maxValueFloat);
            options.put("goal", nutritionGoal);
            options.put("yincrement", 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return options;
    }

    /**
     * The axis top is the larger of the highest daily water total and the water goal, sent with
     * axis steps of 8.
     */
    private JSONObject getWaterOptions(int oldPeriodStart) {
        final int waterGoal = DbInfo.getWaterIntakeGoal();
        if (maxValueInt == -1) {
            // for first load or after loaded data was purged in cleanup(), load data again
            ArrayList<Integer> allWaterNotes = Ptnotes2.getAllTotalWaterNotes();
            Collections.sort(allWaterNotes);

            if (allWaterNotes.size() > 1) {
                int waterItem = allWaterNotes.get(allWaterNotes.size() - 1);
                maxValueInt = (waterItem > waterGoal ? waterItem : waterGoal);
            } else if (allWaterNotes.size() == 1) {
                int waterItem = allWaterNotes.get(0);
                maxValueInt = (waterItem > waterGoal ? waterItem : waterGoal);
            } else {
                maxValueInt = waterGoal;
            }
        }


        JSONObject options = null;
        try {
            options = new JSONObject(commonOptionsObject.toString());
            options.put("kind", "water");
            options.put("start_chart_on", oldPeriodStart);
            options.put("min_value", 0);
            options.put("max_value", maxValueInt);
            options.put("goal", waterGoal);
            options.put("yincrement", 8);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return options;
    }

    /**
     * The axis top is the highest daily calories burned, or 0 with no data; the goal is always
     * sent as 0.
     */
    private JSONObject getExerciseOptions(int oldPeriodStart) {
        if (maxValueFloat == -1) {
            // for first load or after loaded data was purged in cleanup(), load data again
            ArrayList<Float> allExerciseNotes = Ptnotes2.getAllTotalExerciseNotes();
            Collections.sort(allExerciseNotes);

            if (allExerciseNotes.size() > 1) {
                maxValueFloat = allExerciseNotes.get(allExerciseNotes.size() - 1);
            } else if (allExerciseNotes.size() == 1) {
                maxValueFloat = allExerciseNotes.get(0);
            } else {
                maxValueFloat = 0f;
            }
        }

        JSONObject options = null;
        try {
            options = new JSONObject(commonOptionsObject.toString());
            options.put("kind", "exercise");
            options.put("start_chart_on", oldPeriodStart);
            options.put("min_value", 0);
            options.put("max_value", maxValueFloat);
            options.put("goal", 0);
            options.put("yincrement", 100);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return options;
    }

    /**
     * Returns the goal as display text; sleep uses whole hours with integer division, so 27000
     * gives "7 " with a trailing space, and names with no case give "".
     */
    public String getLifestyleGoalString(String chartName) {
        String s;
        switch (chartName) {
            case "weight":
                s = DbInfo.getWeightGoal() + "";
                break;
            case "steps":
                s = DbInfo.getStepsGoal() + "";
                break;
            case "sleep":
                s = (DbInfo.getSleepGoal() / 3600) + " ";
                break;
            case "nutrition":
                // The calorie goal is truncated to an int, so 1850.7 shows as "1850".
                s = ((int) DbInfo.getCalorieIntakeGoal()) + "";
                break;
            case "water":
                s = Water.getWaterIntakeString(DbInfo.getWaterIntakeGoal());
                break;
            default:
                s = "";
        }

        return s;
    }

    /**
     * Averages steps from the latest period start through today over every day in that span,
     * including days without notes: a difference of 4 days gives a divisor of 5, and totals 2000,
     * 3000 and 5000 give 10000 / 5 = 2000.
     */
    public int getAverageStepsForPeriod() {
        int returnVal = 0;

        Periods latestPeriod = Periods.getLastPeriodStart();
        if (latestPeriod != null) {
            Calendar latestPeriodCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(latestPeriod.getYyyymmdd());
            int divisor = CalendarViewUtils.getDifferenceInDaysWithoutAbs(CommonUtils.getTodayCalendar(), latestPeriodCalendar);
            divisor += 1; // count both the start day and today

            int endYyyymmdd = CommonUtils.getTodayYyyyMmDd();
            ArrayList<Ptnotes2> partialNotes = Ptnotes2.getPtnotes2Between(latestPeriod.getYyyymmdd(), endYyyymmdd);
            for (Ptnotes2 note : partialNotes) {
                Lifestyle lifestyleNote = note.getLifestyleNote();
                if (lifestyleNote != null) {
                    returnVal += lifestyleNote.getTotalSteps();
                }
            }

            // Guards against a zero or negative divisor; in that case the raw sum is returned.
            if (divisor > 0) {
                returnVal = returnVal / divisor;
            }
        }

        return returnVal;
    }

    /**
     * Sums calories consumed from 30 days ago through today and always divides by 30, however many
     * days were logged: a total of 45000 gives 1500.
     */
    public int getAverageCalorieIntakeForPastMonth() {
        int total = 0;
        Calendar pastMonth = CommonUtils.getTodayCalendar();
        pastMonth.add(Calendar.DATE, -30);
        int pastMonthYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(pastMonth);
        int todayYyyymmdd = CommonUtils.getTodayYyyyMmDd();

        ArrayList<Ptnotes2> partialNotes = Ptnotes2.getNotesWithLifestyleBetween(pastMonthYyyymmdd, todayYyyymmdd);
        for (Ptnotes2 note : partialNotes) {
            Lifestyle lifestyleNote = note.getLifestyleNote();
            if (lifestyleNote != null) {
                total += lifestyleNote.getTotalCaloriesConsumed();
            }
        }

        return total / 30;
    }

    /**
     * Converts the summed sleep seconds to whole hours, then divides by 30: 972000 seconds gives
     * 270 hours and then 9.
     */
    public int getAverageSleepForPastMonth() {
        int total = 0;
        Calendar pastMonth = CommonUtils.getTodayCalendar();
        pastMonth.add(Calendar.DATE, -30);
        int pastMonthYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(pastMonth);
        int todayYyyymmdd = CommonUtils.getTodayYyyyMmDd();

        ArrayList<Ptnotes2> partialNotes = Ptnotes2.getNotesWithLifestyleBetween(pastMonthYyyymmdd, todayYyyymmdd);
        for (Ptnotes2 note : partialNotes) {
            Lifestyle lifestyleNote = note.getLifestyleNote();
            if (lifestyleNote != null) {
                total += lifestyleNote.getTotalSleep();
            }
        }

        return total / 3600 / 30;
    }

    /**
     * Sums water amounts over the same 30-day window and divides by a fixed 30, truncating the
     * result.
     */
    public int getAverageWaterForPastMonth() {
        int total = 0;
        Calendar pastMonth = CommonUtils.getTodayCalendar();
        pastMonth.add(Calendar.DATE, -30);
        int pastMonthYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(pastMonth);
        int todayYyyymmdd = CommonUtils.getTodayYyyyMmDd();

        ArrayList<Ptnotes2> partialNotes = Ptnotes2.getNotesWithLifestyleBetween(pastMonthYyyymmdd, todayYyyymmdd);
        for (Ptnotes2 note : partialNotes) {
            Lifestyle lifestyleNote = note.getLifestyleNote();
            if (lifestyleNote != null) {
                total += lifestyleNote.getTotalWaterAmount();
            }
        }

        return total / 30;
    }

    /**
     * Builds a localized sentence with the average calories burned per day since the latest period
     * start, to two decimals, plus the distinct exercise names; it returns "" when there is no
     * period start or no exercise was logged.
     */
    public String getExerciseChartDataForCurrentCycle() {
        String averageString = "";
        float caloriesBurnedAverage = 0;
        StringBuilder exerciseNameBuilder = new StringBuilder();

        Periods latestPeriod = Periods.getLastPeriodStart();
        if (latestPeriod != null) {

            Calendar latestPeriodCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(latestPeriod.getYyyymmdd());
            // Days from the latest period start to today plus one, so both the start day and today
            // count.
            int divisor = CalendarViewUtils.getDifferenceInDaysWithoutAbs(CommonUtils.getTodayCalendar(), latestPeriodCalendar);
            divisor += 1; // count both the start day and today

            // calculating the average calories burned over the current cycle

            int endYyyymmdd = CommonUtils.getTodayYyyyMmDd();
            ArrayList<Ptnotes2> partialNotes = Ptnotes2.getPtnotes2Between(latestPeriod.getYyyymmdd(), endYyyymmdd);
            for (Ptnotes2 note : partialNotes) {
                Lifestyle lifestyleNote = note.getLifestyleNote();
                if (lifestyleNote != null) {
                    ArrayList<Exercise> exerciseNotes = lifestyleNote.getExerciseNoteList();
                    for (Exercise exerciseNote : exerciseNotes) {
                        caloriesBurnedAverage += exerciseNote.getCalories();

                        // concatenating of exercise names that the user has done throughout the cycle
                        String exerciseName = exerciseNote.getName();
                        // The builder holds names as "Run, Swim, "; prefixing ", " lets the first
                        // name match too, so each name is added only once.
                        if (!(", " + exerciseNameBuilder).contains(", " + exerciseName + ", ")) {
                            exerciseNameBuilder.append(exerciseName);
                            exerciseNameBuilder.append(", ");
                        }
                    }
                }
            }

            if (divisor > 0) {
                caloriesBurnedAverage = caloriesBurnedAverage / divisor;
            }

            if (exerciseNameBuilder.length() > 0) {

                // removing of the last comma in the joined names of the exercises
                exerciseNameBuilder = exerciseNameBuilder.delete(exerciseNameBuilder.length() - 2, exerciseNameBuilder.length());
                int lastCommaIndex = exerciseNameBuilder.lastIndexOf(",");

                if (lastCommaIndex != -1) {
                    // replacing the last comma with "and"
                    String andString = " " + CommonUtils.getStringOfId(R.string.and_text);
                    // The last comma is removed and a space plus the localized "and" text is
                    // inserted at its place, turning "Run, Swim" into "Run and Swim"; a single
                    // name has no comma and stays as it is.
                    exerciseNameBuilder = exerciseNameBuilder.replace(lastCommaIndex, (lastCommaIndex + 1), "");
                    exerciseNameBuilder.insert(lastCommaIndex, andString);
                }

                averageString = CommonUtils.getCommonContext().getString(R.string.chart_exercise_burned_calories,
                        String.format(Locale.getDefault(), "%.2f", caloriesBurnedAverage), exerciseNameBuilder.toString());
            }
        }

        return averageString;
    }

}

/*
 * Shows a fertility chart for the charted cycles in a web view and lets the user export it as one
 * image, either by email or as a social group post. onCreate loads the cycle starts newest-first
 * and seeds the selection with one date. onResume refreshes the controls and may reload the HTML
 * page; when the page finishes, the activity pushes the selected dates, the formatted note data
 * and an options object into a JavaScript load function. Sharing runs as a chain: a count request
 * to the page, a count broadcast, one request per image page, page broadcasts that fill an array
 * in arrival order, then stitching into a bitmap. The bitmap is saved to the media store and
 * handed to an email chooser or a post manager. The shouldRefresh flag decides whether onResume
 * reloads the page, so returning from screens that cannot change the chart keeps the current
 * render.
 */
package com.solberix.tracker.ttc.chart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.social.activity.ActivityTTCCategory;
import com.solberix.tracker.social.activity.SocialGroup;
import com.solberix.tracker.ttc.other.TTCOvulationsUpdateManager;
import com.solberix.tracker.ttc.other.TTCWebView;
import com.solberix.tracker.utils.AddNewPostManager;
import com.solberix.tracker.utils.BitmapManipulatorUtil;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.CustomNumberPickerFragment;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.SocialUtility;

import java.util.ArrayList;
import java.util.Calendar;

public class ActivityTTCChart extends SuperActivity {
    /**
     * Passed to most debugLog calls in this class; a few calls pass true directly and log
     * regardless of this flag.
     */
    private final boolean enableLogger = true;

    /**
     * Built in shareChart from the first one or two selected dates; it becomes the email body
     * suffix and the social post message.
     */
    private String ttcPostMessage;
    private TTCWebView ttcWebView;
    private CustomNumberPickerFragment pickerFragment;
    private View shareView;

    /**
     * Index into periodStarts, which is newest first: 0 is the latest cycle and larger values are
     * older. The previous arrow increments it and the next arrow decrements it.
     */
    private int selectedPeriodIndex;
    /**
     * Cycle starts in descending order, loaded once in onCreate; the arrows and the picker both
     * index into this list.
     */
    private ArrayList<Periods> periodStarts;
    /**
     * Start dates as yyyymmdd ints; the first entry drives the coverline screen and the share
     * message. A result from request 1001 can replace it with more than one date.
     */
    private ArrayList<Integer> selectedPeriods;
    private TextView selectedPeriodTextView;
    private TextView prevPeriodTextView;
    private TextView nextPeriodTextView;

    private View loadingView;

    /**
     * When true, refreshChart reloads the chart page and then clears it. Cycle changes and the
     * coverline screen set it; the key screen and the share sheet clear it, so the following
     * onResume keeps the current render.
     */
    private boolean shouldRefresh;
    /**
     * Lets onBackPressed close the share sheet instead of leaving the screen.
     */
    private boolean isShareViewShown;

    /**
     * Request code for the storage permission; onRequestPermissionsResult matches on it and it is
     * also handed to CommonUtils when checking the grant.
     */
    private static final int PERMISSION_WRITE_EXTERNAL = 10;

    /**
     * 0 for email, 1 for social; it is set before the image chain starts and read at its end by
     * stitchImage (layout) and shareChart (destination).
     */
    private int selectedIndex;

    private AddNewPostManager newPostManager;
    /**
     * Set once a social post starts; onResume then calls attemptToPostToSocial so the post
     * continues after returning from screens the post flow opened.
     */
    private boolean sharingToSocial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ttc_chart);

        // Free mode hides the share row and its separator, so sharing is reachable only in deluxe
        // mode.
        if (!ApplicationPeriodTrackerLite.isDeluxeMode()) {
            findViewById(R.id.layout_share).setVisibility(View.GONE);
            findViewById(R.id.include_share_separator).setVisibility(View.GONE);
        }

        selectedPeriodIndex = 0;
        shouldRefresh = true;
        selectedPeriods = new ArrayList<>();
        sharingToSocial = false;
        isShareViewShown = false;

        periodStarts = ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc();

        selectedPeriodTextView = (TextView) findViewById(R.id.textview_ttc_chart_periods_charted);
        prevPeriodTextView = (TextView) findViewById(R.id.textview_prev_period);
        nextPeriodTextView = (TextView) findViewById(R.id.textview_next_period);

        int themeColor = SkinHelper.getSelectedThemeSkinColor();

        selectedPeriodTextView.setTextColor(themeColor);
        prevPeriodTextView.setTextColor(themeColor);
        nextPeriodTextView.setTextColor(themeColor);

        // When this returns null the selection stays empty, and the label code in
        // updateDateForCharting leaves the text as it is.
        Periods currentPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastStartPregPeriod();

        if (currentPeriod != null) {
            selectedPeriods.add(currentPeriod.getYyyymmdd());
        }

        ttcWebView = (TTCWebView) findViewById(R.id.webview_ttc);

        // Returning false leaves the touch unconsumed, so the web view still scrolls and zooms the
        // chart itself.
        ttcWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        ttcWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                DisplayLogger.instance().debugLog(enableLogger, "ActivityTTCChart", "url->" + url);
                DisplayLogger.instance().debugLog(enableLogger, "ActivityTTCChart", "TTCManager.TTC_CHART_HTML_URL->" + TTCManager.TTC_CHART_HTML_URL);

                // Only the chart page triggers the load call; any other URL finishing in this web
                // view is ignored.
                if (url.equalsIgnoreCase(TTCManager.TTC_CHART_HTML_URL)) {
                    String dataParams = getTTCParams();
                    Object params[] = new Object[3];

                    JSONObject options = new JSONObject();
                    try {
                        options.put("platform", "android");
                        // Sent with 0 here; the image count and page requests send only the
                        // platform key.
                        options.put("all", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The JavaScript function gets the date list, the formatted notes and the
                    // options, in this order.
                    params[0] = selectedPeriods;
                    params[1] = dataParams;
                    params[2] = options;

                    ttcWebView.runJavascriptFunction("TTCModule.load_chart", params);
                }
            }
        });

        loadingView = findViewById(R.id.include_loading_ttc_chart);
        // Alpha 200 of 255 gives a mostly opaque dark overlay while the images are gathered.
        loadingView.setBackgroundColor(Color.argb(200, 0, 0, 0));
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch blocks taps on the chart and buttons while the share chain
                // is running.
                return true;
            }
        });

        shareView = findViewById(R.id.layout_chart_share_options);

        // These receivers deliver the page's replies through the response_data extra: one page of
        // image data, or the page count. Both are unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(didChartImageLoadedReceiver,
                new IntentFilter("TTCChartImageLoaded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(imageCountReceiver,
                new IntentFilter("TTCChartImageCount"));

        // Request for Banner Ad
        // Free version only
        if (!ApplicationPeriodTrackerLite.isDeluxeMode()) {
            PublisherAdRequest adRequest = ApplicationPeriodTrackerLite.getAdRequest();
            if (adRequest != null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                // The banner is added only when the application gives an ad request; otherwise the
                // ad container keeps its layout visibility.
                PublisherAdView bannerAd = DFPAdViewHelper.getSharedInstance().getAdView(this, DFPAdViewHelper.getSharedInstance().getAdID(false));
                bannerAd.setLayoutParams(params);
                bannerAd.loadAd(adRequest);

                RelativeLayout adsContainer = (RelativeLayout) findViewById(R.id.include_ads);
                adsContainer.setVisibility(View.VISIBLE);
                adsContainer.addView(bannerAd);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        applySkin(); // Apply selected skin

        // Arrow visibility is recomputed on every resume from periodStarts and
        // selectedPeriodIndex.
        updateNextPrevArrows();

        TextView bubbleMsg = (TextView) findViewById(R.id.textview_ttc_chart_bubble_msg);

        if (TTCManager.shouldDisplayHomepageTips()) {
            bubbleMsg.setText(TTCManager.getBubbleText());
            bubbleMsg.setVisibility(View.VISIBLE);
        } else {
            bubbleMsg.setVisibility(View.GONE);
        }

        View moveContainer = findViewById(R.id.layout_ttc_chart_move_container);
        TextView moveTextView = (TextView) findViewById(R.id.textview_ttc_chart_move);

        // Moving the coverline is only possible with exactly one cycle charted; otherwise the row
        // is not clickable and is greyed out.
        if (isCoverlineEnabled()) {
            moveContainer.setClickable(true);
            moveTextView.setTextColor(Color.BLACK);
        } else {
            moveContainer.setClickable(false);
            moveTextView.setTextColor(Color.LTGRAY);
        }

        moveContainer.invalidate();
        moveTextView.invalidate();

        updateInternetConnectionStatus();
        // Rewrites the period label from selectedPeriods, which a result from request 1001 may
        // have changed.
        updateDateForCharting();

        // Reloads only when shouldRefresh is set; the reload ends in onPageFinished, which draws
        // with the current selection.
        refreshChart();

        if (sharingToSocial) {
            attemptToPostToSocial();
        }
    }

    @Override
    protected void applySkin() {
        // [Skin]
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_ttc_chart_titlebar);
        setBackgroundById(R.id.button_ttc_chart_back);
        // [/Skin]
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result carries the chosen start dates; sortDates then orders the first two before
        // the label and chart use them.
        if (requestCode == 1001 && resultCode == 1002) {
            selectedPeriods = data.getExtras().getIntegerArrayList("selected_period_charted");

            sortDates();
        } else if (resultCode == ActivityTTCCategory.RESULT_GROUP_SELECTED &&
                requestCode == 6000) {
            // The group chosen for sharing goes into the post manager; onResume then calls
            // attemptToPostToSocial, which continues the post.
            SocialGroup selectedGroupForShare = (SocialGroup) data.getExtras().get("selected_social_group");
            newPostManager.setGroupParam(selectedGroupForShare);
        } else if (resultCode == ActivityTTCCategory.RESULT_CANCEL_SHARING) {
            DisplayLogger.instance().debugLog(true, "ActivityTTCChart", "cancel sharing");
            // Cancelling clears the flag, the shared bitmap and the manager's parameters, so the
            // next resume does not retry the post.
            sharingToSocial = false;
            SocialUtility.croppedBitmap = null;
            newPostManager.resetParams();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears any post parameters left from an unfinished social share.
        if (newPostManager != null) {
            newPostManager.resetParams();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(didChartImageLoadedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(imageCountReceiver);
    }

    @Override
    public void onBackPressed() {
        if (isShareViewShown) {
            hideShareView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // A granted permission opens the share sheet; an empty or denied result does nothing.
            case PERMISSION_WRITE_EXTERNAL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    attemptToShareChart();
                }
                return;
            }
        }
    }

    /// Event Handlers

    public void homeClick(View v) {
        // Deletes the saved chart image before leaving.
        cleanupScreenshot();
        onBackPressed();
    }

    public void onClickMoveCoverline(View v) {
        if (isCoverlineEnabled()) {
            Intent i = new Intent(this, ActivityTTCChartSettingsMoveCoverline.class);
            // isCoverlineEnabled has already checked that exactly one date is selected, so index 0
            // is that cycle.
            i.putExtra("selected_period", selectedPeriods.get(0));
            startActivity(i);
            // Set so the chart reloads on resume and shows the moved coverline.
            shouldRefresh = true;
        }
    }

    public void onClickShare(View v) {
        // With the grant already in place the sheet opens at once; otherwise it opens only from
        // onRequestPermissionsResult after a grant.
        if (CommonUtils.isWriteExternalPermissionGranted(this, PERMISSION_WRITE_EXTERNAL)) {
            attemptToShareChart();
        }
    }

    public void onClickKey(View v) {
        Intent i = new Intent(this, ActivityTTCChartSettingsKey.class);
        startActivity(i);
        // The key screen does not change chart data, so the page is not reloaded on return.
        shouldRefresh = false;
    }

    public void onClickShareEmail(View v) {
        hideShareView();
        // The mode is stored before the count request because stitchImage and shareChart read it
        // only when the last page arrives.
        selectedIndex = 0;
        loadingView.setVisibility(View.VISIBLE);
        getChartImageCount();
    }

    public void onClickShareSocial(View v) {
        hideShareView();
        selectedIndex = 1;
        loadingView.setVisibility(View.VISIBLE);
        getChartImageCount();
    }

    public void onClickShareCancel(View v) {
        hideShareView();
    }

    public void onClickPreviousPeriod(View v) {
        // Previous means older, and the list is newest first, so the index grows; for example,
        // going from 0 to 1 charts the second newest cycle. The range is kept by hiding the arrow
        // at each end.
        selectedPeriodIndex++;
        updatePeriodCharted();
        updateNextPrevArrows();

        shouldRefresh = true;
        refreshChart();
    }

    public void onClickPeriod(View v) {
        showDatePicker();
    }

    public void onClickNextPeriod(View v) {
        // Next means newer, so the index shrinks toward 0, the latest cycle.
        selectedPeriodIndex--;
        updatePeriodCharted();
        updateNextPrevArrows();

        shouldRefresh = true;
        refreshChart();
    }

    /**
     * With three starts, index 0 shows only the previous arrow, index 2 only the next arrow, and
     * index 1 both.
     */
    private void updateNextPrevArrows() {

        if (periodStarts.size() <= 1) { // one cycle or none
            prevPeriodTextView.setVisibility(View.INVISIBLE);
            nextPeriodTextView.setVisibility(View.INVISIBLE);
        } else {
            if (selectedPeriodIndex == 0) { // newest cycle
                prevPeriodTextView.setVisibility(View.VISIBLE);
                nextPeriodTextView.setVisibility(View.INVISIBLE);
            } else if (selectedPeriodIndex == (periodStarts.size() - 1)) { // oldest cycle
                nextPeriodTextView.setVisibility(View.VISIBLE);
                prevPeriodTextView.setVisibility(View.INVISIBLE);
            } else {
                prevPeriodTextView.setVisibility(View.VISIBLE);
                nextPeriodTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Number of image pages the page reported; it sizes imageDataContainer.
     */
    private int imageCount;
    /**
     * Base64 page strings, filled in the order the broadcasts arrive.
     */
    private String[] imageDataContainer;
    /**
     * Next free slot in imageDataContainer, and the count of pages received so far.
     */
    private int pageNumber;

    /**
     * Asks the page how many image pages the chart needs; the answer comes back through
     * imageCountReceiver.
     */
    private void getChartImageCount() {
        JSONObject options = new JSONObject();
        try {
            options.put("platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Object params[] = new Object[1];
        params[0] = options;
        ttcWebView.runJavascriptFunction("TTCModule.get_chart_images_count", params);
    }

    private void getChartImages(int imgCount) {
        imageCount = imgCount;

        // Reset first so saveImageData allocates a new array sized for this count.
        refreshChartVariables();

        JSONObject options = new JSONObject();
        try {
            options.put("platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // All page requests are sent at once; replies are stored in arrival order, not by the
        // index sent.
        for (int i = 0; i < imageCount; i++) {
            Object[] params = new Object[2];
            params[0] = i;
            params[1] = options;

            ttcWebView.runJavascriptFunction("TTCModule.get_chart_image", params);
        }
    }

    // BROADCAST RECEIVERS

    private final BroadcastReceiver didChartImageLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                // The page string is kept whole here; stitchImage decodes the part after its first
                // comma as Base64.
                String imageData = intent.getExtras().getString("response_data");

                if (imageData != null) {
                    DisplayLogger.instance().debugLog(enableLogger, "ActivityTTCChart", "pageNumber->" + pageNumber);
                    saveImageData(imageData);
                }
            }
        }
    };

    private final BroadcastReceiver imageCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                // A missing or non-numeric count stays 0, and then no pages are requested and the
                // loading overlay goes.
                int imageCount = 0;
                try {
                    imageCount = Integer.valueOf(intent.getExtras().getString("response_data"));
                } catch (NumberFormatException e) {

                }
                DisplayLogger.instance().debugLog(enableLogger, "ActivityTTCChart", "imageCount->" + imageCount);

                // A positive count starts the page requests; the overlay then stays until
                // shareChart hides it.
                if (imageCount > 0) {
                    getChartImages(imageCount);
                } else {
                    loadingView.setVisibility(View.GONE);
                }
            }
        }
    };

    private void hideShareView() {

        // Cleared at once so a back press during the exit animation leaves the screen; the
        // container is hidden only when the animation ends.
        isShareViewShown = false;

        Animation presentOut = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.present_out);

        presentOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                findViewById(R.id.layout_chart_share_container).setVisibility(View.GONE);
            }
        });

        shareView.startAnimation(presentOut);
    }

    // HELPERS

    // Q: Is there internet connection?
    private void updateInternetConnectionStatus() {
        TextView internetTextView = (TextView) findViewById(R.id.textview_ttc_chart_no_internet);

        // Shows a notice when offline; the chart page is still loaded either way.
        if (!ApplicationPeriodTrackerLite.hasInternetConnection()) { // No, internet connection
            internetTextView.setVisibility(View.VISIBLE);
        } else { // Yes, internet is reachable
            internetTextView.setVisibility(View.GONE);
        }
    }

    // update periods charted here
    private void updateDateForCharting() {
        // Builds "X-Y-", drops the trailing dash, then swaps each dash for three spaces. With two
        // five-character labels, firstDashIndex is 5; the first is coloured 0 to 5 and the second
        // from 6 to the end. One date has no dash and stays plain.
        StringBuilder dateStringBuilder = new StringBuilder();

        for (int i = 0; i < selectedPeriods.size(); i++) {
            dateStringBuilder.append(CalendarViewUtils.getDateString(selectedPeriods.get(i), true));
            dateStringBuilder.append("-");
        }

        DisplayLogger.instance().debugLog(enableLogger, "ActivityTTCChart", "dateStringBuilder->" + dateStringBuilder);

        if (selectedPeriods.size() > 0) {
            dateStringBuilder.deleteCharAt(dateStringBuilder.length() - 1);
            String dateString = dateStringBuilder.toString();
            int firstDashIndex = dateString.indexOf("-");
            dateString = dateString.replace("-", "   ");
            SpannableString coloredString = new SpannableString(dateString);

            if (firstDashIndex != -1) {
                coloredString = CommonUtils.highlightWithColor(coloredString, Color.rgb(8, 0, 254), 0, firstDashIndex);
                coloredString = CommonUtils.highlightWithColor(coloredString, Color.rgb(255, 127, 0), firstDashIndex + 1, dateString.length());
            }

            selectedPeriodTextView.setText(coloredString);
        }
    }

    private void sortDates() {
        // Only the first two entries are compared. When the helper gives a negative day difference
        // for (first, second), the first is moved to the end, which swaps the pair.
        if (selectedPeriods.size() > 1) {
            int date1 = selectedPeriods.get(0);
            int date2 = selectedPeriods.get(1);

            int diffDays = CalendarViewUtils.getDifferenceInDaysWithoutAbs(CalendarViewUtils.getCalendarFromYyyymmdd(date1),
                    CalendarViewUtils.getCalendarFromYyyymmdd(date2));
            if (diffDays < 0) {
                selectedPeriods.remove(0);
                selectedPeriods.add(date1);
            }

            DisplayLogger.instance().debugLog(true, "sortDates", "selectedPeriods 1->" + selectedPeriods.get(0));
            DisplayLogger.instance().debugLog(true, "sortDates", "selectedPeriods 1->" + selectedPeriods.get(1));
        } else {
            DisplayLogger.instance().debugLog(true, "sortDates", "selectedPeriods 1->" + selectedPeriods.get(0));
        }
    }

    /**
     * The reload makes onPageFinished call the load function again with the current selection and
     * notes.
     */
    private void refreshChart() {
        if (shouldRefresh) {
            ttcWebView.startupWebView(TTCManager.TTC_CHART_HTML_URL);
            shouldRefresh = false;
        }
    }

    private String getTTCParams() {
        // Construct array
        ArrayList<String> notesForTTC = new ArrayList<String>();
        // Walks the selection from last to first, so notes for the later entries come first in the
        // list.
        for (int i = selectedPeriods.size() - 1; i >= 0; i--) {
            int yyyymmdd = selectedPeriods.get(i);

            // Each cycle ends the day before the next start; for example, a next start on the 8th
            // gives the 7th, and a next start on the 1st rolls back to the last day of the prior
            // month. With no later start, 0 is passed.
            int endDate = 0;
            Periods nextPeriod = Periods.getPeriodStartAfterPeriodStartDate(yyyymmdd);
            if (nextPeriod != null) {
                Calendar endCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(nextPeriod.getYyyymmdd());
                endCalendar.add(Calendar.DAY_OF_MONTH, -1);
                endDate = CalendarViewUtils.getYyyymmddFromCalendar(endCalendar);
            }

            ArrayList<String> partialNotes = TTCOvulationsUpdateManager.getInstance().notesForTTCEvaluation(yyyymmdd, endDate, true);
            // A null result for a cycle adds nothing, so the page may get fewer notes than cycles.
            if (partialNotes != null) {
                notesForTTC.addAll(partialNotes);
            }
        }

        return TTCManager.formatTTCDataParams(notesForTTC);
    }

    private boolean isCoverlineEnabled() {
        boolean status = false;

        // Exactly one cycle; a comparison of two cycles has no single coverline to move.
        if (selectedPeriods.size() == 1) {
            status = true;
        }

        return status;
    }

    // SHARE RESOURCES

    private void cleanupScreenshot() {
        // Removes the image saved by the last share and clears the static URI, so at most one
        // chart image is kept through TTCManager.
        if (TTCManager.screenshotUri != null) {
            getContentResolver().delete(TTCManager.screenshotUri, null, null);
        }
        TTCManager.screenshotUri = null;
    }

    private void refreshChartVariables() {
        imageDataContainer = null;
        pageNumber = 0;
    }

    private void saveImageData(String imageData) {
        // Allocated on the first page with imageCount slots; for example, a count of 3 fills slots
        // 0, 1 and 2, and stitchImage runs after the third.
        if (imageDataContainer == null) {
            imageDataContainer = new String[imageCount];
        }

        imageDataContainer[pageNumber] = imageData;
        pageNumber++;

        if (pageNumber == imageCount) {
            stitchImage();
        }
    }

    private void stitchImage() {
        DisplayLogger.instance().debugLog(enableLogger, "ActivityTTCChart", "stitchImage");

        int totalWidth = 0;
        int totalHeight = 0;
        int i;
        boolean shouldRescale = false;

        Bitmap[] bitmapContainer = new Bitmap[imageCount];

        // Pages are laid side by side: widths add up, and the height is taken from the last page
        // decoded.
        for (i = 0; imageDataContainer != null && i < imageDataContainer.length; i++) {
            String imageData = imageDataContainer[i];

            int commaIndex = imageData.indexOf(",");
            String parseImageData = imageData.substring(commaIndex + 1);
            byte[] decodedString = Base64.decode(parseImageData, Base64.DEFAULT);
            Bitmap croppedChartImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            totalWidth += croppedChartImage.getWidth();
            totalHeight = croppedChartImage.getHeight();

            bitmapContainer[i] = croppedChartImage;
        }

        float canvasLeft = 0, canvasTop = 0;
        int nwidth = totalWidth;
        int nheight = totalHeight;

        // Email version
        if (selectedIndex == 0) {
            canvasTop = 0;

            nwidth = totalWidth;
            nheight = totalHeight;

            shouldRescale = false;
        } else { // Social version /  squared
            // Portrait
            if (totalWidth <= totalHeight) {
                if (totalWidth != totalHeight) {
                    nwidth = totalHeight;
                    nheight = totalHeight;

                    canvasTop = 0;
                    canvasLeft = (nwidth - totalWidth) / 2;
                }
            } else { // Landscape
                // Landscape strips are padded to a square and centred down; for example, two
                // 300x400 pages make 600x400, giving a 600x600 canvas with top offset 100.
                nwidth = totalWidth;
                nheight = totalWidth;

                canvasTop = (nheight - totalHeight) / 2;
                canvasLeft = 0;
            }

            shouldRescale = true;
        }

        Bitmap resultBitmap = Bitmap.createBitmap(nwidth, nheight, Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(resultBitmap);

        // The white fill shows in the padding around the strip in the social square.
        myCanvas.drawColor(Color.WHITE);

        for (i = 0; bitmapContainer != null && i < bitmapContainer.length; i++) {
            Bitmap croppedChartImage = bitmapContainer[i];
            myCanvas.drawBitmap(croppedChartImage, canvasLeft, canvasTop, null);

            // Moves the draw position right by each page's width, so pages meet edge to edge from
            // the starting offset.
            canvasLeft += croppedChartImage.getWidth();
        }

        if (shouldRescale) {
            // The social square is passed to the sampling helper with 640 by 640 bounds.
            resultBitmap = BitmapManipulatorUtil.decodeSampledBitmapFromBitmap(resultBitmap, 640, 640);
        }
        shareChart(resultBitmap);
    }

    /// SHARE / POST

    private void shareChart(Bitmap bmpChart) {
        DisplayLogger.instance().debugLog(enableLogger, "TTCChart", "bitmap->" + bmpChart);

        // The earlier image is deleted before the new one is inserted, so shares do not build up
        // in the media store.
        cleanupScreenshot();

        // insertImage returns the new content URI as a string; it is parsed and kept in TTCManager
        // for the email attachment and for later deletion.
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), bmpChart, "chart_image", null);
        TTCManager.screenshotUri = Uri.parse(path);

        loadingView.setVisibility(View.GONE);

        StringBuilder messageBuilder = new StringBuilder();
        // The message is the cycle label followed by one date, or by two dates joined with " and
        // ".
        messageBuilder.append(getString(R.string.chart_bar_cycle) + ": ");

        String date1 = CalendarViewUtils.getDateString(selectedPeriods.get(0), true);
        messageBuilder.append(date1);
        if (selectedPeriods.size() > 1) {
            messageBuilder.append(" and ");
            messageBuilder.append(CalendarViewUtils.getDateString(selectedPeriods.get(1), true));
        }

        ttcPostMessage = messageBuilder.toString();

        if (selectedIndex == 0) { // email
            String subject = getString(R.string.ttc_share_chart_subject);
            String emailMsg = getString(R.string.ttc_share_chart_message) + "\n" + ttcPostMessage;

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // NEW_TASK starts the chooser in its own task.
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, TTCManager.screenshotUri);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailMsg);

            emailIntent.setType("image/png");
            startActivity(Intent.createChooser(emailIntent, "Send To"));

        } else { // social
            if (newPostManager == null) {
                newPostManager = AddNewPostManager.getInstance();
            }

            // Old parameters are cleared before this share's context, image and message are set.
            newPostManager.resetParams();
            newPostManager.setParams(this, true);
            sharingToSocial = true;
            // The bitmap travels to the post flow through this static field and is cleared on
            // finish or cancel.
            SocialUtility.croppedBitmap = bmpChart;
            newPostManager.setMessageParam(ttcPostMessage);

            // When the flow opens other screens, onResume continues it because sharingToSocial is
            // set.
            newPostManager.attempNewPost();
        }
    }

    private void attemptToPostToSocial() {
        DisplayLogger.instance().debugLog(true, "ActivityTTCChart", "attemptToPostToSocial->" + 5);
        // Keeps retrying on each resume until the manager reports done or cancelled, then clears
        // the shared state.
        if (newPostManager.getAttemptResult() != newPostManager.STATE_DONE && newPostManager.getAttemptResult() != newPostManager.STATE_CANCEL) {
            newPostManager.attempNewPost();
        } else {
            sharingToSocial = false;
            SocialUtility.croppedBitmap = null;
            newPostManager.resetParams();
        }
    }

    // Outputs options menu (i.e. Share via email / Share via social / Cancel)
    private void attemptToShareChart() {

        View shareViewContainer = findViewById(R.id.layout_chart_share_container);
        // The container is shown before the animation so the slide-in is visible; hideShareView
        // hides it again.
        shareViewContainer.setVisibility(View.VISIBLE);

        Animation presentIn = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.present_in);

        shareView.startAnimation(presentIn);

        isShareViewShown = true;
        // Cleared so the resume after an email chooser or a social screen does not reload the
        // chart.
        shouldRefresh = false;
    }

    // Number Picker
    private void showDatePicker() {
        // The picker is built once. Its values come from periodStarts, which is loaded only in onCreate.
        if (pickerFragment == null) {
            pickerFragment = new CustomNumberPickerFragment(ActivityTTCChart.this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The picker index maps straight to periodStarts, so it sets the index the
                    // arrows use.
                    selectedPeriodIndex = pickerFragment.getSelectedValueIndex();
                    updatePeriodCharted();
                    updateNextPrevArrows();

                    shouldRefresh = true;
                    refreshChart();
                }
            });

            pickerFragment.setDisplayValues(generateSelectionArray());
            pickerFragment.setWrapSelectorWheel(false);
        }

        // Skips a second show while the picker is already attached, such as on a double tap.
        if (!pickerFragment.isAdded()) {
            pickerFragment.setSelectedValueIndex(selectedPeriodIndex); // Preselect current index
            pickerFragment.show(getSupportFragmentManager(), "periodPicker");
        }
    }

    /**
     * Entries are in periodStarts order, so the picker index is the same as selectedPeriodIndex.
     */
    private String[] generateSelectionArray() {
        String[] selectionValues = new String[periodStarts.size()];

        int selectionIndex = 0;
        for (Periods periodItem : periodStarts) {
            // Labels use the same date format as the period label above the chart.
            selectionValues[selectionIndex++] = CalendarViewUtils.getDateString(periodItem.getYyyymmdd(), true);
        }

        return selectionValues;
    }

    private void updatePeriodCharted() {
        // Replaces the selection with the one cycle at the current index, so any two-cycle
        // comparison is dropped and coverline moving is enabled again.
        if(periodStarts.size() > 0) {
            Periods currentPeriod = periodStarts.get(selectedPeriodIndex);
            if (currentPeriod != null) {
                selectedPeriods.clear();
                selectedPeriods.add(currentPeriod.getYyyymmdd());
            }
        }
        // Sets a plain date label with no colour spans; onResume rebuilds the coloured form
        // through updateDateForCharting.
        selectedPeriodTextView.setText(CalendarViewUtils.getDateString(selectedPeriods.get(0), true));
    }
}

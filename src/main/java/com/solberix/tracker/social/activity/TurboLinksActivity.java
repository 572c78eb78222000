/*
 * Hosts the social area in a Turbolinks view backed by the shared default TurbolinksSession, with
 * a second WebView used only to load notification pages. onCreate binds the session to this
 * activity and either visits the start location or waits for an account-status broadcast before
 * visiting. Every navigation proposal, from the session or from the second WebView, is routed by
 * visitProposedToLocationWithAction: "advance" on the social host opens a new instance, "replace"
 * revisits in place, and other locations open other screens. savedLocation is the shared state,
 * reused on restart, revisit and notification checks, while image uploads pass through the chrome
 * client, a permission result, a chooser and onActivityResult.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.basecamp.turbolinks.TurbolinksAdapter;
import com.basecamp.turbolinks.TurbolinksSession;
import com.basecamp.turbolinks.TurbolinksView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.common.CommonWebViewActivity;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.NotificationsUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

public class TurboLinksActivity extends SuperActivity implements TurbolinksAdapter {

    private String TAG = "****TLActivity";
    private static final String INTENT_URL = "intentUrl";
    /**
     * Current page location: taken from the intent (or the social host), refreshed by
     * visitCompleted and replace proposals, and set to null on back press, which turns revisitLink
     * into a no-op.
     */
    private String savedLocation;
    /**
     * Comes from the intent extra, is updated by account-status broadcasts and is passed on to
     * each new instance opened for an advance visit.
     */
    private boolean hasAuthenticatedAccount;
    private TextView titleTextView;
    /**
     * Its client turns every navigation into an advance proposal, so pages loaded here are never
     * shown in this WebView but open through visitProposedToLocationWithAction.
     */
    private WebView otherRequestsWebView;
    private TurbolinksView turbolinksView;

    /**
     * "file:"-prefixed path of the camera output file, set by getCameraIntent and used by
     * onActivityResult when the camera returns no data URI; cleared once a result or cancel is
     * delivered.
     */
    private String photoPath;

    /**
     * Request code passed to both storage permission checks; onRequestPermissionsResult opens the
     * chooser when the first result is granted.
     */
    private final int PERMISSION_EXTERNAL = 13;
    /**
     * Code used for every chooser started by openFileUploadChooser, so its result is delivered to
     * imagePathCallback.
     */
    public static final int LOLI_UPLOAD_FILE_REQUEST_CODE = 1888;
    public static final int UPLOAD_FILE_REQUEST_CODE = 2888;
    private boolean isActivityVisible = true;
    /**
     * True when onCreate deferred the first visit; updateChangeInStatus performs that visit once
     * on the first non-zero status and resets this flag.
     */
    private boolean didSkipInitialVisit = false;
    /**
     * Set when a chosen image is delivered so restartView keeps the current page instead of
     * revisiting; cleared at the end of every navigation proposal.
     */
    private boolean isUploadingImage = false;
    private ValueCallback<Uri[]> imagePathCallback;
    private ValueCallback<Uri> imageBeforeLollipopCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turbo_links);

        showLogs = true;
        displayLogs("onCreate-->");

        // Registered for the whole lifetime of the activity and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(TurboLinksActivity.this).registerReceiver(
                accountStatusChangeReceiver,
                new IntentFilter("AccountStatusChangeNotification"));

        titleTextView = (TextView) findViewById(R.id.textview_tl_title);

        otherRequestsWebView = (WebView)findViewById(R.id.webview_requests);
        // Returning true stops this WebView from loading the link itself; the URL goes to the
        // shared session as an "advance" proposal, which for social-host URLs opens a new
        // TurboLinksActivity.
        otherRequestsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                displayLogs("otherRequestsWebView: shouldOverrideUrlLoading-->"+url);

                TurbolinksSession.getDefault(TurboLinksActivity.this)
                        .activity(TurboLinksActivity.this)
                        .adapter(TurboLinksActivity.this)
                        .view(turbolinksView)
                        .visitProposedToLocationWithAction(url, "advance");

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                displayLogs( "otherRequestsWebView:onPageFinished->"+url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

        });

        turbolinksView = (TurbolinksView) findViewById(R.id.turbolinks_view);

        // The session's WebView may be null, so its settings are changed only when it exists:
        // Lollipop and later block mixed content and use a hardware layer, KitKat gets only the
        // hardware layer.
        WebView tlWebView = TurbolinksSession.getDefault(this).getWebView();
        if (tlWebView != null){
            tlWebView.getSettings().setAllowFileAccess(true);
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                tlWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                tlWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            }
            else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                tlWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            }
        }

        showLogs = true;

        hasAuthenticatedAccount = getIntent().getBooleanExtra("authenticated_status",false);

        // Without a URL extra the activity starts at the social host.
        savedLocation = getIntent().getStringExtra(INTENT_URL) != null ?
                getIntent().getStringExtra(INTENT_URL) : CommonUtils.getWebSocialUrlHost();

        // By Java precedence this reads as (not flagged authenticated and status active) or status
        // connecting; in either case the visit waits for updateChangeInStatus behind the progress
        // layout.
        if (!hasAuthenticatedAccount
                && UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE
                || UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING) {
            didSkipInitialVisit = true;
            findViewById(R.id.layout_authentication_progress).setVisibility(View.VISIBLE);
        } else {
            // Otherwise the shared session is bound to this activity and view and the start
            // location is visited right away.
            TurbolinksSession.getDefault(this)
                    .activity(this)
                    .adapter(this)
                    .view(turbolinksView)
                    .visit(savedLocation);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(TurboLinksActivity.this).unregisterReceiver(accountStatusChangeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();

        // The session is shared by all instances, so the chrome client is reattached on each
        // resume to make file chooser callbacks reach the instance in front.
        TurbolinksSession.getDefault(this).getWebView().setWebChromeClient(tlUploadWebChromeClient);

        showLogs = true;
        // The tap flag is cleared before processing so a later resume does not open the same
        // notification again.
        if (NotificationsUtils.isSocialNotificationTapped()) {
            NotificationsUtils.setIsSocialNotificationTapped(false);
            processNotificationEvent();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // If another social activity took the shared session while this one was stopped,
        // restartView rebinds it here; otherwise listeners are only told to reset their revisit
        // attempt count.
        if (ApplicationPeriodTrackerLite.getTopMostSocialActivity() != this) {
            restartView();
        } else {
            broadcastResetAttemptCount();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isActivityVisible = true;
        // Marks this instance as topmost, which onRestart compares against.
        ApplicationPeriodTrackerLite.setTopMostSocialActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        isActivityVisible = false;

        // When the open-activity count reaches 0, the heartbeat task is stopped and the pusher
        // connection is closed through JavaScript in the session WebView.
        if (ApplicationPeriodTrackerLite.getOpenActivities()==0) {
            TurboLinksSocialActivity.stopHeartBeatRepeatingTask();
            disconnectPusher();
        }
    }


    @Override
    protected void applySkin() {
        // Runs on every resume, so a skin change made elsewhere shows on the title bar when the
        // user returns.
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_tl_titlebar);
    }

    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On Lollipop and later only the chooser request code is handled here; the pre-Lollipop
        // branches below use the single-URI callback.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            if (requestCode == LOLI_UPLOAD_FILE_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    if (imagePathCallback != null) {
                        Uri[] results = null;
                        // A null intent, or one without data, means the camera wrote to the
                        // EXTRA_OUTPUT file recorded in photoPath; otherwise the gallery URI is in
                        // the data string. If neither is present, null is passed.
                        if (data == null) {
                            if (photoPath != null) {
                                results = new Uri[]{Uri.parse(photoPath)};
                            }
                        } else {
                            String dataString = data.getDataString();
                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            } else if (photoPath != null) {
                                results = new Uri[]{Uri.parse(photoPath)};
                            }
                        }
                        // Set before the callback fires so the onRestart that follows the chooser
                        // keeps the page instead of revisiting savedLocation.
                        isUploadingImage = true;
                        imagePathCallback.onReceiveValue(results);
                        imagePathCallback = null;
                        photoPath = null;
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // On cancel the callback still receives null and is cleared, so the WebView's
                    // pending file request is answered.
                    if (imagePathCallback != null)
                        imagePathCallback.onReceiveValue(null);
                    imagePathCallback = null;
                    photoPath = null;
                }


            }

        } else if (requestCode == UPLOAD_FILE_REQUEST_CODE && resultCode == RESULT_OK) {
            //pre LOLLIPOP
            if (imageBeforeLollipopCallback != null) {

                // With no data intent the callback receives null and isUploadingImage stays
                // unchanged.
                Uri result = null;
                if (data != null) {
                    isUploadingImage = true;
                    result = data.getData();
                }
                imageBeforeLollipopCallback.onReceiveValue(result);
                imageBeforeLollipopCallback = null;
            }

        } else if (imageBeforeLollipopCallback != null) {
            // Any other pre-Lollipop result, such as a cancel, answers the pending callback with
            // null.
            imageBeforeLollipopCallback.onReceiveValue(null);
            imageBeforeLollipopCallback = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_EXTERNAL:
                // Only the first grant result decides: granted opens the chooser, anything else
                // answers the stored upload callback with null.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openFileUploadChooser();
                } else {
                    imagePathCallback.onReceiveValue(null);
                    imagePathCallback = null;
                }
                break;
            default:
                // Nothing todo
        }
    }

    @Override
    public void onBackPressed() {
        // Both 401 receivers are removed and savedLocation cleared before finishing, so a later
        // revisit broadcast cannot navigate this instance.
        cleanupRevisitReceiver();
        cleanupAuthenticationErrorReceiver();
        savedLocation = null;

        super.onBackPressed();
    }

    /**
     * After the back handling, any file request still pending is answered with null.
     */
    public void homeClick(View v) {
        onBackPressed();
        if (imagePathCallback != null) {
            imagePathCallback.onReceiveValue(null);
            imagePathCallback = null;
        }
    }
    public String getCurrentLocation() {
        return savedLocation;
    }

    /**
     * Sends the disconnect script as a javascript URL through the session WebView; nothing happens
     * when the session has no WebView.
     */
    private void disconnectPusher() {
        if (TurbolinksSession.getDefault(this).getWebView() != null) {
            String jsString = TurbolinksSocialHelper.getDisconnectPusherJSString();
            DisplayLogger.instance().debugLog(true, "**** TLSocialFragment", "disconnectPusher:jsstring->"+jsString);
            TurbolinksSession.getDefault(this).getWebView().loadUrl(jsString);
        }
    }

    /**
     * Status 0 marks the account as unauthenticated; any other value hides the progress layout
     * and, if onCreate deferred it, performs the first visit exactly once.
     */
    private void updateChangeInStatus(int status) {
        if (status == 0)
            hasAuthenticatedAccount = false;
        else {
            hasAuthenticatedAccount = true;
            findViewById(R.id.layout_authentication_progress).setVisibility(View.GONE);
            if (didSkipInitialVisit) {
                didSkipInitialVisit = false;
                TurbolinksSession.getDefault(this)
                        .activity(TurboLinksActivity.this)
                        .adapter(TurboLinksActivity.this)
                        .view(turbolinksView)
                        .visit(savedLocation);
            }
        }
    }

    /**
     * Offers openable images through ACTION_GET_CONTENT, with the camera intent as an extra choice
     * only when getCameraIntent returns one; an empty array leaves just the content pickers.
     */
    private void openFileUploadChooser(){
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent intentArray[];
        Intent takePictureIntent = getCameraIntent();
        if(takePictureIntent != null)
        {
            intentArray = new Intent[]{takePictureIntent};
        }
        else
        {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, LOLI_UPLOAD_FILE_REQUEST_CODE);
    }

    /**
     * createTempFile adds generated characters between the prefix and ".jpg", so each call creates
     * a new, distinct file in the public Pictures directory.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "PT_temp_social";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName /* prefix */, ".jpg" /* suffix */, storageDir /* directory */);

        return image;
    }

    /**
     * Returns null when there is no camera hardware, no activity can handle the capture intent, or
     * the temp file cannot be created; on success EXTRA_OUTPUT tells the camera where to write.
     */
    private Intent getCameraIntent(){
        // check if device has a camera:
        Intent takePictureIntent = null;
        if (CommonUtils.hasCameraHardware(this)){
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", photoPath);
                } catch (IOException ex) {

                    ex.printStackTrace();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // Recorded because the camera writes to the file, and onActivityResult falls
                    // back to this path when the result intent has no data string.
                    photoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {

                    takePictureIntent = null;
                }
            }
        }

        return takePictureIntent;
    }

    /**
     * For 401 both receivers are removed and recreated, so only one of each listens, before the
     * authentication error is broadcast; whichever reply comes back decides between a revisit and
     * an alert. Any other code goes straight to an alert.
     */
    private void handleError (int code){
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            cleanupRevisitReceiver();
            cleanupAuthenticationErrorReceiver();
            createRevisitLinkReceiver();
            createAuthenticationErrorReceiver();
            broadcastAuthenticationError();
        } else
            showErrorMessage(code);
    }

    /**
     * After an upload only the current URL is recorded, keeping the page; otherwise the shared
     * session is rebound to this instance and savedLocation is visited with the cached snapshot
     * restored.
     */
    private void restartView() {
        if (isUploadingImage) {
            if (TurbolinksSession.getDefault(this).getWebView()!=null) {
                savedLocation = TurbolinksSession.getDefault(this).getWebView().getUrl();
            }
        } else {
            TurbolinksSession.getDefault(this).activity(this)
                    .adapter(this)
                    .restoreWithCachedSnapshot(true)
                    .view(turbolinksView)
                    .visit(savedLocation);
        }
    }

    /**
     * Show an alert message on the screen.
     * @param code
     *            the error number that needs to be displayed on the screen.
     */
    private void showErrorMessage(int code) {
        // Without a connection the no-internet text is shown whatever the code; with one, 404 and
        // 401 get their own strings and, for example, 500 shows the error string followed by "
        // 500".
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                showAlertDialogWithOKButton(getString(R.string.social_404_error));
            } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) { // Un-Authorized
                showAlertDialogWithOKButton(getString(R.string.social_401_error));
            } else {
                String errorMessage = getString(R.string.error) + " " + code;
                showAlertDialogWithOKButton(errorMessage);
            }
        } else {
            showAlertDialogWithOKButton(getString(R.string.no_internet_text));
        }
    }

    private void showAlertDialogWithOKButton(String message) {

        // The neutral OK button has no listener, so it only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.error));

        builder.setMessage(message);
        builder.setNeutralButton(getString(R.string.button_ok), null);

        AlertDialog alertDialog = builder.create();

        // Any exception thrown by show is ignored, so a failed alert never stops the calling flow.
        try {
            alertDialog.show();
        } catch (Exception ex) {

        }
    }

    /* BROADCASTS */

    private final BroadcastReceiver accountStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A missing extra reads as 0, which updateChangeInStatus treats as
                // unauthenticated.
                updateChangeInStatus(intent.getIntExtra("account_status", 0));
            }
        }
    };

    private BroadcastReceiver revisitLinkBroadcastReceiver;

    private void createRevisitLinkReceiver() {
        // Both 401 receivers are removed before revisiting, so a reply acts at most once per
        // handled error.
        revisitLinkBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cleanupRevisitReceiver();
                cleanupAuthenticationErrorReceiver();
                revisitLink();
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(
                revisitLinkBroadcastReceiver,
                new IntentFilter("RevisitLinkNotification"));
    }

    private BroadcastReceiver showAuthenticationErrorBroadcastReceiver;

    private void createAuthenticationErrorReceiver() {
        // Mirrors the revisit receiver: both receivers are removed, then the 401 alert is shown
        // once.
        showAuthenticationErrorBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cleanupRevisitReceiver();
                cleanupAuthenticationErrorReceiver();
                showErrorMessage(HttpURLConnection.HTTP_UNAUTHORIZED);
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(
                showAuthenticationErrorBroadcastReceiver,
                new IntentFilter("ShowAuthenticationAlertNotification"));
    }

    private void revisitLink() {
        // Does nothing after a back press has set savedLocation to null.
        if (savedLocation != null) {
            TurbolinksSession.getDefault(this)
                    .activity(this)
                    .adapter(this)
                    .view(turbolinksView)
                    .visit(savedLocation);
        }
    }

    private void cleanupRevisitReceiver() {
        if (revisitLinkBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(revisitLinkBroadcastReceiver);
            revisitLinkBroadcastReceiver = null;
        }
    }

    private void cleanupAuthenticationErrorReceiver() {
        if (showAuthenticationErrorBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(showAuthenticationErrorBroadcastReceiver);
            showAuthenticationErrorBroadcastReceiver = null;
        }
    }

    private void broadcastAuthenticationError() {
        // Answered by the RevisitLinkNotification or ShowAuthenticationAlertNotification
        // broadcasts that the receivers created in handleError listen for.
        Intent broadcastIntent = new Intent("AuthenticationErrorNotification");

        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance()
                .getApplicationContext()).sendBroadcast(broadcastIntent);
    }

    private void broadcastResetAttemptCount() {
        Intent broadcastIntent = new Intent("ResetRevisitAttemptCountNotification");

        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance()
                .getApplicationContext()).sendBroadcast(broadcastIntent);
    }

    private void processNotificationEvent() {
        displayLogs("processNotificationEvent");

        Map<String, String> socialData = NotificationsUtils.getSocialNotificationData();
        // If the current page already shows the notification's target, nothing is loaded;
        // otherwise open_page.php with the notification's query is loaded in the second WebView,
        // whose client forwards the resulting navigation as an advance proposal.
        if (!TurbolinksSocialHelper.isCurrentLocationShowingNotification(socialData,savedLocation)) {
            String url = CommonUtils.getWebSocialUrlStringWithMethod("open_page.php");
            String notificationQuery = TurbolinksSocialHelper.getQueryParametersForNotificationVisit(socialData);
            String notificationLocation = TurbolinksSocialHelper.urlStringByAddingQueryString(url, notificationQuery);
            otherRequestsWebView.loadUrl(notificationLocation);
        }
        // The stored notification data is cleared whether or not a page was loaded.
        NotificationsUtils.clearFCMObject();
    }

    /* TurbolinksAdapter:BEGIN */

    @Override
    public void onPageFinished() {
        DisplayLogger.instance().debugLog(true,TAG, "onPageFinished-->");
    }

    @Override
    public void onReceivedError(int errorCode) {
        // Load errors and failed status codes both go through handleError, so a 401 is treated the
        // same by either path.
        handleError(errorCode);
    }

    @Override
    public void pageInvalidated() {
        DisplayLogger.instance().debugLog(true, TAG, "pageInvalidated-->");
    }

    @Override
    public void requestFailedWithStatusCode(int statusCode) {
        handleError(statusCode);
    }

    @Override
    public void visitCompleted() {

        // After each visit the title bar and savedLocation follow what the session WebView now
        // shows; nothing changes when there is no WebView.
        WebView tlWebView = TurbolinksSession.getDefault(this).getWebView();
        if (tlWebView!=null) {
            String urlTitle = tlWebView.getTitle();
            if (titleTextView!=null)
                titleTextView.setText(urlTitle);

            savedLocation = tlWebView.getUrl();
            DisplayLogger.instance().debugLog(true, TAG, "visitCompleted-->"+savedLocation);
        }
    }

    @Override
    public void visitProposedToLocationWithAction(String location, String action) {
        DisplayLogger.instance().debugLog(true, TAG, "visitProposedToLocationWithAction-->"+location);
        DisplayLogger.instance().debugLog(true, TAG, "visitProposedToLocationWithAction-->"+action);

        // CASES: Advance Navigation, Replace Navigation, Other
        if (location.startsWith(CommonUtils.getWebSocialUrlHost())) {
            if (action.equalsIgnoreCase("advance")) {
                // Each advance visit stacks a new instance carrying the location and the current
                // authentication flag, which decides in its onCreate whether it visits at once.
                Intent intent = new Intent(this, TurboLinksActivity.class);
                intent.putExtra( INTENT_URL, location);
                intent.putExtra("authenticated_status",hasAuthenticatedAccount);
                startActivity(intent);
            } else if (action.equalsIgnoreCase("replace")) {
                savedLocation = location;
                TurbolinksSession.getDefault(this)
                        .activity(this)
                        .adapter(this)
                        .view(turbolinksView)
                        .visit(savedLocation);
            }
        } else if (location.contains("community-guidelines")){
            Intent i = new Intent(this,ActivityCommunityGuidelines.class);
            startActivity(i);
        } else if (location.equalsIgnoreCase("ptracker://open_push_settings")) {
            String packageName = CommonUtils.getAppSpecificPackageName();
            final Intent intent = new Intent();
            try{
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivityForResult(intent,1000);
            } catch(ActivityNotFoundException e){
                e.printStackTrace();
            }

        } else {
            // Every other location opens in the generic web view activity under the "external_url"
            // extra.
            Intent i = new Intent(this, CommonWebViewActivity.class);
            i.putExtra("external_url", location);
            startActivity(i);
        }
        // Any navigation proposal ends the upload state, so the next restart revisits normally.
        isUploadingImage = false;
    }

    /* TurbolinksAdapter:END */


    /* WEBVIEW CHROME CLIENT - UPLOAD IMAGES */

    private final WebChromeClient tlUploadWebChromeClient = new WebChromeClient() {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams){
            // Stored before the permission check so that either this call or
            // onRequestPermissionsResult can deliver the result; returning true tells the WebView
            // the request is being handled.
            imagePathCallback = filePathCallback;

            boolean permissionGranted =  CommonUtils.isReadExternalPermissionGranted(TurboLinksActivity.this, PERMISSION_EXTERNAL)
                    && CommonUtils.isWriteExternalPermissionGranted(TurboLinksActivity.this,PERMISSION_EXTERNAL);

            if (permissionGranted)
                openFileUploadChooser();

            return true;
        }
    };

}

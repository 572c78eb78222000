/*
 * Hosts the social section as three WebViews plus a TurboLinksFragment: a menu WebView for the tab
 * bar, a hidden login WebView that authenticates by posting the user's token, and a post-receiver
 * WebView whose redirects are forwarded into the fragment as page visits. Account changes, native
 * login, logout completion, invite and highlight requests arrive as local broadcasts.
 * updateChangeInStatus turns the current UserAccountEngine status into either an authentication
 * post or a direct tab visit. Menu taps made while an active account is still authenticating are
 * held in skippedMenuURLString and replayed once the login WebView reports success. Authentication
 * errors trigger revisit broadcasts up to REVISIT_CHANCES times before an alert broadcast, and a
 * static handler sends a heartbeat every ten minutes while the account is active.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.NotificationsUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited members such as showLogs, skinName, displayLogs, setBackgroundById and
 * getDialogNeutral, which are used below without being declared here.
 */
public class TurboLinksSocialActivity extends SuperActivity {

    public static final String ACCOUNT_STATUS_CHANGE_NOTIFICATION = "AccountStatusChangeNotification";
    /**
     * Values sent as the account_status extra of ACCOUNT_STATUS_CHANGE_NOTIFICATION:
     * AUTHENTICATING while the engine is connecting or unknown, AUTHENTICATED once the login
     * WebView redirects.
     */
    public static final int ACCOUNT_STATUS_AUTHENTICATING = 0;
    public static final int ACCOUNT_STATUS_AUTHENTICATED = 1;
    public static final String REMOVE_CHAT_HIGHLIGHT_NOTIFICATION = "RemoveChatHighlightNotification";
    public static final String REMOVE_FOLLOWING_HIGHLIGHT_NOTIFICATION = "RemoveFollowingHighlightNotification";
    public static final String RESET_ATTEMPT_COUNT_NOTIFICATION = "ResetRevisitAttemptCountNotification";
    public static final String SHOW_AUTHENTICATION_ALERT_NOTIFICATION = "ShowAuthenticationAlertNotification";
    public static final String AUTHENTICATION_ERROR_NOTIFICATION = "AuthenticationErrorNotification";
    public static final String REVISIT_LINK_NOTIFICATION = "RevisitLinkNotification";
    /**
     * Number of revisit broadcasts allowed after authentication errors before
     * processRevisitAfterFailedAuthentication broadcasts SHOW_AUTHENTICATION_ALERT_NOTIFICATION
     * instead.
     */
    public static final int REVISIT_CHANCES = 3;
    /**
     * Static so the heartbeat schedule is shared across instances; a non-null repeatingHandlerTask
     * means the heartbeat is running, which stops a second start from scheduling a duplicate loop.
     */
    private static Handler repeatingHandler;
    private static Runnable repeatingHandlerTask;
    /**
     * Heartbeat period in milliseconds: 600000 / 1000 / 60 = 10 minutes.
     */
    private static final int TEN_MINUTES_INTERVAL = 600000;
    private final String TAG = "****TLSocialActivity";

    private ResponseHandler responseHandler;
    private RequestHandler requestHandler;
    private WebView menuWebView;
    private TurboLinksFragment turboLinksFragment;
    private WebView loginWebView;
    private NetworkRequest resendActivationRequest;
    /**
     * True only between the login WebView's redirect and the next setAuthenticationStatus(false);
     * it decides whether menu taps go through and whether an authentication error is handled at
     * once.
     */
    private boolean isAccountAuthenticated;
    /**
     * Maps skin names to the hex color sent as the color parameter of the menu URL; filled in
     * onCreate.
     */
    final private Map<String,String> bgTitleColor = new HashMap<>();
    private WebView postReceiverWebView;
    /**
     * Set by the native-login broadcast; makes the next active status reboot the fragment's
     * session and the next login redirect reload the menu and start tab, after which it is
     * cleared.
     */
    private boolean hasLoggedInNatively = false;
    /**
     * True from onCreate until the first onPause or the first successful login redirect; decides
     * whether the progress overlay and the no-internet alert are shown and whether the start tab
     * is loaded.
     */
    private boolean isActivityJustCreated;
    private boolean isLaunchedFromNotification;
    private boolean isActivityVisible;
    /**
     * Menu URL tapped while authentication was pending; empty means nothing is waiting to be
     * replayed.
     */
    private String skippedMenuURLString = "";
    /**
     * Revisit broadcasts sent since the last reset, from 0 up to REVISIT_CHANCES.
     */
    private int canRevisitAttempt = 0;
    /**
     * Set when an authentication error arrives; consumed by
     * processRevisitAfterFailedAuthentication, either at once or after the next successful login
     * redirect.
     */
    private boolean didReceiveAuthenticationError = false;

    /**
     * Static with a weak reference so pending messages do not keep a destroyed activity alive; a
     * message whose activity has been collected is dropped.
     */
    private static class ResponseHandler extends Handler {
        private WeakReference<TurboLinksSocialActivity> parentRef;

        public ResponseHandler(TurboLinksSocialActivity activity) {
            parentRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TurboLinksSocialActivity parentActivity = parentRef.get();
            if (msg != null && parentActivity != null) {
                // The message object must be a JSONObject; its toString form is pasted into the
                // script as a JavaScript object literal passed to the page's postMessage.
                JSONObject responseData = (JSONObject) msg.obj;
                DisplayLogger.instance().debugLog(true, "Tur", "after response handleMessage->"+responseData);
                String jsString = "javascript: postMessage ("+responseData+")";
                DisplayLogger.instance().debugLog(true, "Tur", "handleMessage: jsstring->"+jsString);
                // The handler is built in onCreate on the main thread, so this WebView call runs
                // on the thread that owns the view.
                parentActivity.menuWebView.evaluateJavascript(jsString, null);
            }
        }
    }

    /**
     * Engine status changes re-run updateChangeInStatus, which may post a new authentication or
     * load a signed-out tab.
     */
    final private BroadcastReceiver userStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateChangeInStatus();
        }
    };

    /**
     * The flag is consumed on the next login redirect, or cleared if the login or signup screen is
     * cancelled.
     */
    final private BroadcastReceiver didLoggedInNativelyNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hasLoggedInNatively = true;
        }
    };

    final private BroadcastReceiver loggedOutOfWebSocialSuccessfulyUpdateReceiver = new BroadcastReceiver() {
        // The web logout finishing re-runs the status check, which then loads the signed-out menu
        // and tab.
        @Override
        public void onReceive(Context context, Intent intent) {
            updateChangeInStatus();
        }
    };

    final private BroadcastReceiver requestResendActivationNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestResendActivation();
        }
    };

    final private BroadcastReceiver sendContactsNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendInviteToContacts();
        }
    };

    /**
     * The revisit runs at once only when authenticated; otherwise the flag stays set and the login
     * WebView's redirect handler processes it after authentication finishes.
     */
    final private BroadcastReceiver authenticationErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            didReceiveAuthenticationError = true;
            if (isAccountAuthenticated) {
                processRevisitAfterFailedAuthentication();
            }
        }
    };

    final private BroadcastReceiver resetRevisitAttemptCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            resetRevisitAttempt();
        }
    };

    final private BroadcastReceiver removeChatHighlightReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            clearChatHighlight();
        }
    };


    final private BroadcastReceiver removeFollowingHighlightReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            clearFollowingHighlight();
        }
    };

    /**
     * Receives replies of network requests started with this handler; msg.obj must be a map
     * holding http_status, request_name and input_stream.
     */
    private static class RequestHandler extends Handler {

        WeakReference<TurboLinksSocialActivity> parentReference;

        public RequestHandler(TurboLinksSocialActivity parent) {
            this.parentReference = new WeakReference<>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            // Cancelled requests leave the UI untouched, including the progress overlay.
            if (msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                return;
            }
            TurboLinksSocialActivity parentActivity = parentReference.get();
            if (parentActivity != null) {
                parentActivity.findViewById(R.id.layout_authentication_progress).setVisibility(View.GONE);
                Map<String,Object> resp = (Map<String, Object>) msg.obj;
                int status = Integer.valueOf(resp.get("http_status").toString());
                String requestType = String.valueOf(resp.get("request_name"));
                // Only 200 and 201 count as success; any other status, such as 404, goes straight
                // to the error dialog without reading the body.
                if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
                    parentActivity.processErrorResponse(requestType);
                } else {
                    // The string form of input_stream is parsed as JSON by processCorrectResponse.
                    String line = resp.get("input_stream").toString();
                    parentActivity.processCorrectResponse(line, requestType);
                }
                // The request has finished either way, so onPause has nothing left to cancel.
                parentActivity.resendActivationRequest = null;
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_turbolinks_social);

        // from_notification makes the first login redirect open the notification page after the
        // start tab has loaded.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isLaunchedFromNotification = extras.getBoolean("from_notification");
        }

        showLogs = true;

        // Skin name to menu color; a skin missing here falls back to the default color in
        // loadMenuURL.
        bgTitleColor.put("theme_beachyg_","33ade3");
        bgTitleColor.put("theme_fantasyg_","381B5E");
        bgTitleColor.put("theme_girlyg_","4A261C");
        bgTitleColor.put("theme_glamg_","996359");
        bgTitleColor.put("theme_glowg_","0F2272");
        bgTitleColor.put("theme_holidayg_","33ADE3");
        bgTitleColor.put("theme_luxg_","33C7E3");
        bgTitleColor.put("theme_natureg_","4A8000");
        bgTitleColor.put("theme_outdoorsyg_","0082AB");
        bgTitleColor.put("theme_partyg_","78478F");
        bgTitleColor.put("theme_retrog_","007DB2");
        bgTitleColor.put("theme_stageg_","3D2E29");

        skinName = ApplicationPeriodTrackerLite.getSkin();

        responseHandler = new ResponseHandler(this);
        requestHandler = new RequestHandler(this);

        // The fragment gets responseHandler before it is added, so its JavaScript messages can be
        // relayed to the menu page.
        turboLinksFragment = new TurboLinksFragment();
        turboLinksFragment.createNativeAppInterfaceWithHandler(responseHandler);

        // Each receiver registered here is unregistered in unregisterReceivers, which both
        // onBackPressed and onDestroy call.
        LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangedReceiver, new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
        LocalBroadcastManager.getInstance(this).registerReceiver(didLoggedInNativelyNotificationReceiver, new IntentFilter("TURBO_LINKS_NATIVE_LOGIN"));
        LocalBroadcastManager.getInstance(this).registerReceiver(loggedOutOfWebSocialSuccessfulyUpdateReceiver, new IntentFilter("TURBO_LINKS_NATIVE_LOGOUT_DONE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(requestResendActivationNotificationReceiver, new IntentFilter("TURBO_LINKS_REQUEST_RESEND"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sendContactsNotificationReceiver, new IntentFilter("TURBO_LINKS_SEND_CONTACTS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(authenticationErrorReceiver, new IntentFilter(AUTHENTICATION_ERROR_NOTIFICATION));
        LocalBroadcastManager.getInstance(this).registerReceiver(resetRevisitAttemptCountReceiver, new IntentFilter(RESET_ATTEMPT_COUNT_NOTIFICATION));
        LocalBroadcastManager.getInstance(this).registerReceiver(removeChatHighlightReceiver, new IntentFilter(REMOVE_CHAT_HIGHLIGHT_NOTIFICATION));
        LocalBroadcastManager.getInstance(this).registerReceiver(removeFollowingHighlightReceiver, new IntentFilter(REMOVE_FOLLOWING_HIGHLIGHT_NOTIFICATION));

        // Both flags start true so the first updateChangeInStatus shows the progress overlay and
        // disables the menu.
        isActivityJustCreated = true;
        isActivityVisible = true;
        menuWebView = (WebView) findViewById(R.id.webView_menu);
        WebSettings settings = menuWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Every menu load goes to the network rather than the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        menuWebView.setVisibility(View.VISIBLE);
        menuWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            // Menu taps never navigate the menu WebView itself; they are routed to the fragment.
            // Users whose status is neither active nor connecting are sent straight through, while
            // active or connecting users wait until authentication succeeds.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                if (UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE && UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING) {
                    parseAndVisitMenuURLString(urlString);
                } else {
                    if (isAccountAuthenticated){
                        parseAndVisitMenuURLString(urlString);
                    } else {
                        // Remember the tapped tab until authentication completes
                        findViewById(R.id.layout_authentication_progress).setVisibility(View.VISIBLE);
                        // Only the latest tap is kept; an earlier pending tap is overwritten.
                        skippedMenuURLString = urlString;
                    }
                }
                // Returning true cancels the menu WebView's own navigation.
                return true;
            }
        });

        // The login WebView receives the token post from updateChangeInStatus; both page
        // completion and load errors hide the progress overlay and re-enable the menu.
        loginWebView = (WebView) findViewById(R.id.webview_login);
        loginWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // menuWebView is set to null in onDestroy, so callbacks arriving after destruction
                // are ignored.
                if (!isDestroyed()) {
                    findViewById(R.id.layout_authentication_progress).setVisibility(View.GONE);
                    menuWebView.setEnabled(true);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (!isDestroyed()) {
                    findViewById(R.id.layout_authentication_progress).setVisibility(View.GONE);
                    menuWebView.setEnabled(true);
                }
            }

            // Any navigation the login page attempts, such as following the redirect_url sent with
            // the token, is taken as authentication success; the URL itself is neither loaded nor
            // inspected.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                if (turboLinksFragment != null) {
                    turboLinksFragment.setTransitioningToLogin(false);
                    // Marks the account authenticated before broadcasting, so receivers and the
                    // fragment see the same state.
                    TurboLinksSocialActivity.this.setAuthenticationStatus(true);
                    Intent intent = new Intent(ACCOUNT_STATUS_CHANGE_NOTIFICATION);
                    intent.putExtra("account_status", ACCOUNT_STATUS_AUTHENTICATED);
                    LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
                    // The first success after creation or after a native login loads the menu and
                    // the start tab; later successes only replay a held menu tap.
                    if (isActivityJustCreated || hasLoggedInNatively) {
                        isActivityJustCreated = false;
                        hasLoggedInNatively = false;
                        loadMenuURL();

                        // Moderators in moderator mode start on the abuse report tab, everyone
                        // else on the following tab.
                        if (isInModeratorMode()) {
                            visitLinkInFragment(getUrlStringWithMethod("abuse_report.php"), "replace", true, "abuse_report");
                        } else {
                            visitLinkInFragment((getCompleteFollowingTabUrlString(getUrlStringWithMethod("following.php"))), "replace", true, "following");
                        }

                        // The notification page opens only after the start tab, and only once per
                        // launch.
                        if (isLaunchedFromNotification) {
                            isLaunchedFromNotification = false;
                            processNotificationEvent();
                        }
                    } else {
                        if (skippedMenuURLString.length() > 0) {
                            TurboLinksSocialActivity.this.parseAndVisitMenuURLString(skippedMenuURLString);
                            skippedMenuURLString = "";
                        }

                    }

                    // An authentication error that arrived while unauthenticated is handled now
                    // that the account is authenticated.
                    if (didReceiveAuthenticationError) {
                        processRevisitAfterFailedAuthentication();
                    }
                }
                return true;
            }
        });

        // Receives pages posted or loaded by switchAccountType, sendInviteToContacts and
        // processNotificationEvent; each redirect is forwarded to the fragment instead of loading
        // here.
        postReceiverWebView = (WebView) findViewById(R.id.webview_post_requests);
        postReceiverWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                // Ampersands inside names would split the query, so each name list is re-escaped.
                // Example: ...first_names=A&B,C&last_names=D&E gives the segments
                // first_names=A&B,C (ending one character before last_names, dropping the joining
                // &) and last_names=D&E, which become first_names=A%26B,C and last_names=D%26E.
                if (urlString.contains("invite_friends")) {
                    int firstStart = urlString.indexOf("first_names",0);
                    int lastStart = urlString.indexOf("last_names",0);
                    String firstNames = urlString.substring(firstStart,lastStart -1);
                    String newFirstNames = firstNames.replace("&","%26");
                    urlString = urlString.replace(firstNames, newFirstNames);
                    // last_names is located again because the first replacement may have
                    // lengthened the string and shifted its index.
                    lastStart = urlString.indexOf("last_names",0);
                    String lastNames = urlString.substring(lastStart,urlString.length());
                    String newLastNames = lastNames.replace("&","%26");
                    urlString = urlString.replace(lastNames, newLastNames);
                    visitLinkInFragment(urlString, "advance", false, "");
                } else if (urlString.contains("following")) {
                    loadMenuURL();
                    urlString = getCompleteFollowingTabUrlString(urlString);
                    visitLinkInFragment(urlString, "replace", false, "");
                } else {
                    // Any other redirect is pushed onto the history under the following tab key.
                    visitLinkInFragment(urlString, "advance", false, "following");
                }
                return true;
            }
        });
        // The first status check runs only after all three WebViews are set up, since it may post
        // to the login WebView or visit a tab.
        updateChangeInStatus();
    }

    @Override
    public void onDestroy() {
        // Teardown order matters: receivers first so no broadcast reaches a half-destroyed
        // activity, then the shared heartbeat, the fragment and the menu WebView's client.
        super.onDestroy();
        DisplayLogger.instance().debugLog(true, "**** TLSocialActivity", "onDestroy");
        unregisterReceivers();
        stopHeartBeatRepeatingTask();
        if (turboLinksFragment != null && turboLinksFragment.isAdded()) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(turboLinksFragment).commit();
            turboLinksFragment = null;
        }

        if (menuWebView != null) {
            menuWebView.stopLoading();
            menuWebView.setWebViewClient(null);
            menuWebView = null;
        }
        // Clears the top-most pointer that onStart sets and onRestart compares against.
        ApplicationPeriodTrackerLite.setTopMostSocialActivity(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        displayLogs("onRestart");
        // If another social activity became top-most while this one was stopped, the fragment is
        // told it is being restarted; if this one is still top-most only the revisit counter is
        // reset.
        if (ApplicationPeriodTrackerLite.getTopMostSocialActivity() != this) {
            if (turboLinksFragment.isAdded()) {
                turboLinksFragment.restartedView();
            }
        } else {
            resetRevisitAttempt();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isActivityVisible = true;
        ApplicationPeriodTrackerLite.setTopMostSocialActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        isActivityVisible = false;
        // The heartbeat and the fragment's connection stop only when getOpenActivities reports
        // zero, not on every stop of this activity.
        if (ApplicationPeriodTrackerLite.getOpenActivities()==0) {
            stopHeartBeatRepeatingTask();
            if (turboLinksFragment.isAdded()) {
                turboLinksFragment.disconnectPusher();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();

        // A tapped social notification is consumed once: the flag is cleared before the
        // notification page is opened.
        if (NotificationsUtils.isSocialNotificationTapped()) {
            NotificationsUtils.setIsSocialNotificationTapped(false);
            processNotificationEvent();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Once paused, a later login redirect is treated as a return, not a first load.
        isActivityJustCreated = false;

        // Cancels an unfinished resend-activation request; RequestHandler ignores messages whose
        // what is REQUEST_CANCELLED.
        if (resendActivationRequest != null) {
            resendActivationRequest.cancel(true);
            resendActivationRequest = null;
        }
    }

    @Override
    protected void applySkin(){
        setBackgroundById(R.id.layout_tl_social_titlebar);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the fragment's login and signup screens are handled. Cancelling clears the
        // native-login flag so the next authentication does not reboot the session; any other
        // result re-checks the account status.
        if (requestCode == TurboLinksFragment.SOCIAL_LOGIN_REQUEST || requestCode == TurboLinksFragment.SOCIAL_SIGNUP_REQUEST) {
            if (resultCode == RESULT_CANCELED) {
                hasLoggedInNatively = false;
            } else {
                updateChangeInStatus();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Receivers and the heartbeat stop before finishing, and the login WebView's client is
        // detached so a late redirect cannot count as authentication.
        unregisterReceivers();
        menuWebView.clearCache(true);
        if (loginWebView != null) {
            loginWebView.stopLoading();
            loginWebView.setWebViewClient(null);
            loginWebView = null;
        }
        stopHeartBeatRepeatingTask();
        finish();
    }

    /**
     * Click handler for the home button; behaves like back.
     * @param v the clicked view
     */
    public void homeClick(View v){
        onBackPressed();
    }

    public String getCurrentLocation() {
        // Null once the fragment has been released in onDestroy.
        return (turboLinksFragment != null) ? turboLinksFragment.getCurrentLocation() : null;
    }


    private void parseAndVisitMenuURLString(String urlString){
        if (urlString.equalsIgnoreCase("ptracker://switch_to_moderator_account")) {
            ApplicationPeriodTrackerLite.setIsSocialModerator(true);
            switchAccountType(true);
        } else if (urlString.equalsIgnoreCase("ptracker://switch_to_user_account")) {
            ApplicationPeriodTrackerLite.setIsSocialModerator(false);
            switchAccountType(false);
        } else {
            String tabKey = "";
            if (urlString.contains("following")) {
                urlString = getCompleteFollowingTabUrlString(urlString);
                tabKey = "following";
            } else if (urlString.contains("abuse_report")){
                urlString = getCompleteFollowingTabUrlString(urlString);
                tabKey = "abuse_report";
            } else if (urlString.contains("chats")){
                urlString = getCompleteChatsTabUrlString(urlString);
                tabKey = "chats";
            } else if (urlString.contains("group_menu")){
                urlString = getCompleteGroupTabUrlString(urlString);
                tabKey = "group_menu";
            } else if (urlString.contains("more_menu")){
                urlString = getCompleteMoreMenuTabUrlString(urlString);
                tabKey = "more_menu";
            }
            visitLinkInFragment(urlString, "replace", true, tabKey);
        }
    }


    /**
     * Posts data as the request body, encoded with the platform default charset; a null WebView,
     * such as loginWebView after onBackPressed, skips the post.
     */
    private void sendPostRequestToWebview(WebView webview, String urlString, String data) {
        if (webview != null) {
            webview.postUrl(urlString, data.getBytes());
        }
    }

    /**
     * Maps the engine status to one of four actions. Active with a profile: start the heartbeat,
     * mark unauthenticated and post the token to authenticate.php. Connecting or unknown:
     * broadcast AUTHENTICATING and wait. No internet: alert only on first creation. Any other
     * status: show the signed-out menu and tab.
     */
    private void updateChangeInStatus() {
        if (turboLinksFragment!=null) {
            if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE && UserAccountEngine.userInfo != null) {
                // startHeartBeatRepeatingTask does nothing if the heartbeat is already running, so
                // repeated status changes do not stack loops.
                startHeartBeatRepeatingTask();
                // Stays unauthenticated until the login WebView redirects, so menu taps made
                // meanwhile are held.
                setAuthenticationStatus(false);
                // After a native login the fragment's session restarts so pages load under the new
                // account.
                if (turboLinksFragment.isAdded() && hasLoggedInNatively) {
                    turboLinksFragment.setTransitioningToLogin(true);
                    turboLinksFragment.rebootTLSession();
                }
                if (isActivityJustCreated) {
                    findViewById(R.id.layout_authentication_progress).setVisibility(View.VISIBLE);
                }
                if (isActivityVisible) {
                    menuWebView.setEnabled(false);
                }

                String redirectURL = "&redirect_url=" + getUrlStringWithMethod("following.php");
                String forModerator = "&for_moderator=0";
                if (UserAccountEngine.userInfo != null && UserAccountEngine.userInfo.isCanModerate() && ApplicationPeriodTrackerLite.isSocialModerator()) {
                    forModerator = "&for_moderator=1";
                    redirectURL = "&redirect_url=" + getUrlStringWithMethod("abuse_report.php");
                }
                sendPostRequestToWebview(loginWebView, getUrlStringWithMethod("authenticate.php") ,"authentication_token="+UserAccountEngine.userInfo.getToken()+forModerator+redirectURL);
            } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING || UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_UNKNOWN) {
                setAuthenticationStatus(false);
                Intent intent = new Intent(ACCOUNT_STATUS_CHANGE_NOTIFICATION);
                intent.putExtra("account_status", ACCOUNT_STATUS_AUTHENTICATING);
                LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);

                if (isActivityJustCreated){
                    findViewById(R.id.layout_authentication_progress).setVisibility(View.VISIBLE);
                }
            }
            else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_NOINTERNET) {
                if (isActivityJustCreated){
                    showOKAlertDialog(getString(R.string.error),getString(R.string.no_internet_text),null);
                }
            } else {
                stopHeartBeatRepeatingTask();
                setAuthenticationStatus(false);
                findViewById(R.id.layout_authentication_progress).setVisibility(View.GONE);
                if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
                    // The web session is logged out only when the engine flags it and the status
                    // is logged out; otherwise the menu and following tab load with logged_out=1
                    // or inactive=1 added by getCompleteFollowingTabUrlString.
                    if (UserAccountEngine.shouldSocialProcessLoggedOut && UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT) {
                        visitLinkInFragment(getUrlStringWithMethod("login.php?action=logout"), "replace", false, "");
                    } else {
                        loadMenuURL();
                        menuWebView.setEnabled(true);
                        visitLinkInFragment(getCompleteFollowingTabUrlString(getUrlStringWithMethod("following.php")), "replace", true, "following");
                    }
                } else {
                    showOKAlertDialog(getString(R.string.error), getString(R.string.no_internet_text), null);
                }
            }
        }
    }

    /**
     * The reply page lands in postReceiverWebView, whose redirect handler loads the result in the
     * fragment.
     */
    private void switchAccountType(boolean isForModerator) {
        if (isForModerator) {
            sendPostRequestToWebview(postReceiverWebView, getUrlStringWithMethod("switch_account.php") + "?for_moderator=1", "");

        } else {
            sendPostRequestToWebview(postReceiverWebView, getUrlStringWithMethod("switch_account.php") + "?for_moderator=0", "");
        }
    }

    /**
     * The first call adds the fragment with the URL and action as arguments, ignoring
     * visitFromTabs and tabKey; later calls make either a tab visit or a plain visit with the
     * given action, such as replace or advance. turboLinksFragment must be non-null, which holds
     * until onDestroy.
     */
    private void visitLinkInFragment(String urlString, String action, boolean visitFromTabs, String tabKey) {

        showLogs = true;
        if (!turboLinksFragment.isAdded()) {
            displayLogs("visitLinkInFragment:fragment not added->"+urlString);
            Bundle argsBundle = new Bundle();
            argsBundle.putString("url_string", urlString);
            argsBundle.putString("action", action);
            turboLinksFragment.setArguments(argsBundle);

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.view_social_fragment_container, turboLinksFragment, "turboLinksFragment");
            fragmentTransaction.commit();
        } else {

            displayLogs("visitLinkInFragment:fragment added->"+urlString);
            if (visitFromTabs) {
                turboLinksFragment.visitLinkFromTabClick(urlString, tabKey);
                turboLinksFragment.switchingTabs();
            } else {
                turboLinksFragment.visitLink(urlString, action);
            }
        }
    }


    /**
     * Builds the menu URL from the moderator state and the skin color. Example: a user who can
     * moderate but is not in moderator mode, with skin "theme_retrog_", gets the menu.php URL +
     * "?can_moderate=1&color=007DB2".
     */
    private void loadMenuURL() {
        if (menuWebView != null) {
            // Example with a profile that cannot moderate and a skin missing from bgTitleColor:
            // the menu.php URL + ?can_moderate=0&color=4A8000.
            String assignedMenuURL = getUrlStringWithMethod("menu.php");
            UserProfile userInfo = UserAccountEngine.userInfo;
            if (userInfo != null) {
                if (userInfo.isCanModerate()) {
                    if (ApplicationPeriodTrackerLite.isSocialModerator()) {
                        assignedMenuURL = assignedMenuURL + "?for_moderator=1";
                    } else {
                        assignedMenuURL = assignedMenuURL + "?can_moderate=1";
                    }
                } else {
                    assignedMenuURL = assignedMenuURL + "?can_moderate=0";
                }
            } else {
                assignedMenuURL = assignedMenuURL + "?can_moderate=0";
            }

            // HashMap.get returns null for a skin missing from the map, including a null skinName,
            // so such skins get the fallback color.
            String colorHex = bgTitleColor.get(skinName);
            if (colorHex == null){
                colorHex = "4A8000";
            }

            if (assignedMenuURL.contains("?")) {
                assignedMenuURL = assignedMenuURL + "&color="+colorHex;
            } else {
                assignedMenuURL = assignedMenuURL + "?color="+colorHex;
            }

            menuWebView.loadUrl(assignedMenuURL);

        }
    }

    /**
     * Adds inactive=1 for inactive accounts and logged_out=1 for logged-out or invalid ones; any
     * other status leaves the URL unchanged.
     */
    private String completeTabURLStringForNotActiveState(String tabUrl) {
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
            tabUrl = TurbolinksSocialHelper.urlStringByAddingQueryString(tabUrl, "inactive=1");
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT || UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID) {
            tabUrl = TurbolinksSocialHelper.urlStringByAddingQueryString(tabUrl, "logged_out=1");
        }
        return tabUrl;
    }

    /**
     * An active user who has not seen the feed onboarding gets show_onboarding=1; every other case
     * falls through to the status flags, which add nothing for an active user.
     */
    private String getCompleteFollowingTabUrlString(String followingUrl) {
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE && !ApplicationPeriodTrackerLite.hasShownFeedOnboard()) {
            followingUrl = TurbolinksSocialHelper.urlStringByAddingQueryString(followingUrl, "show_onboarding=1");
        } else {
            followingUrl = completeTabURLStringForNotActiveState(followingUrl);
        }
        return followingUrl;
    }

    private String getCompleteChatsTabUrlString(String chatsUrl) {
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE && !ApplicationPeriodTrackerLite.hasShownChatOnboard()) {
            chatsUrl = TurbolinksSocialHelper.urlStringByAddingQueryString(chatsUrl, "show_onboarding=1");
        } else {
            chatsUrl = completeTabURLStringForNotActiveState(chatsUrl);
        }
        return chatsUrl;
    }

    /**
     * Unlike the other tabs, the group tab never gets the inactive or logged_out flags.
     */
    private String getCompleteGroupTabUrlString(String groupUrl) {
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE && !ApplicationPeriodTrackerLite.hasShownGroupOnboard()) {
            groupUrl = TurbolinksSocialHelper.urlStringByAddingQueryString(groupUrl, "show_onboarding=1");
        }
        return groupUrl;
    }

    /**
     * The more menu has no onboarding; only the status flags apply.
     */
    private String getCompleteMoreMenuTabUrlString(String moreMenuUrl) {
        moreMenuUrl = completeTabURLStringForNotActiveState(moreMenuUrl);
        return moreMenuUrl;
    }

    /**
     * Shows the progress overlay, which RequestHandler hides when the reply arrives; if building
     * the request throws UnsupportedEncodingException the overlay is hidden here instead. The
     * returned request is kept so onPause can cancel it.
     */
    private void requestResendActivation(){
        if (ApplicationPeriodTrackerLite.hasInternetConnection()){
            try {
                findViewById(R.id.layout_authentication_progress).setVisibility(View.VISIBLE);
                String email = ApplicationPeriodTrackerLite.getEmailForBackup();
                resendActivationRequest = UserAccountEngine.resendActivation(email, requestHandler);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                findViewById(R.id.layout_authentication_progress).setVisibility(View.GONE);
            }

        } else {
            showOKAlertDialog(getString(R.string.error), getString(R.string.no_internet_text), null);
        }
    }

    /**
     * Builds emails, first_names and last_names as parallel comma-separated lists from the
     * fragment's contacts and posts them to show_invite_friends.php; the resulting redirect is
     * re-escaped in postReceiverWebView's handler.
     */
    private void sendInviteToContacts(){
        String dataParams = "";

        StringBuilder firstNames = new StringBuilder(), lastNames = new StringBuilder(), emailsString = new StringBuilder();
        String firstName = "", lastName = "", emailAddress;

        ArrayList<Map<String, String>> contactsList = turboLinksFragment.getContactsList();

        // Empty, so commas inside names are removed rather than breaking the comma-separated
        // lists, and missing names become empty entries that keep the lists aligned.
        String commaReplacement = "";
        for (Map<String, String> contactMap : contactsList) {
            firstName = (contactMap.get("first_name") != null) ? contactMap.get("first_name") : commaReplacement;
            lastName = (contactMap.get("last_name") != null) ? contactMap.get("last_name") : commaReplacement;
            emailAddress = contactMap.get("email_address");

            try {
                if (!emailAddress.contains("&")) {
                    firstName = (firstName.length() > 0) ? URLEncoder.encode(firstName.replace(",", commaReplacement), "UTF-8").replace("&", "%26") : commaReplacement;
                    lastName = (lastName.length() > 0) ? URLEncoder.encode(lastName.replace(",", commaReplacement), "UTF-8").replace("&", "%26") : commaReplacement;
                    emailAddress = (emailAddress.length() > 0) ? URLEncoder.encode(emailAddress, "UTF-8") : commaReplacement;

                    firstNames.append(firstName + ",");
                    lastNames.append(lastName + ",");
                    emailsString.append(emailAddress + ",");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Each append added a trailing comma; these trim the last one, so a,b, becomes a,b.
        if (firstNames.length() > 0) {
            firstNames = firstNames.deleteCharAt(firstNames.length() - 1);
        }

        if (lastNames.length() > 0) {
            lastNames = lastNames.deleteCharAt(lastNames.length() - 1);
        }

        if (emailsString.length() > 0) {
            emailsString = emailsString.deleteCharAt(emailsString.length() - 1);
        }

        // With no usable contacts the body stays empty, but the post is still sent.
        if (emailsString.length() > 0) {
            dataParams = "emails=" + emailsString.toString() + "&first_names=" + firstNames.toString() + "&last_names=" + lastNames.toString();
        }
        sendPostRequestToWebview(postReceiverWebView, getUrlStringWithMethod("show_invite_friends.php"), dataParams);
    }


    private String getUrlStringWithMethod(String urlMethod) {
        return CommonUtils.getWebSocialUrlStringWithMethod(urlMethod);
    }

    /**
     * Expects a body shaped like {response: {status: 200}}; for resendActivation an inner status
     * of 200 shows the confirmation with the backup email. A missing response object, bad JSON or
     * any other status shows the error dialog, and other request names are ignored.
     */
    private void processCorrectResponse(String response, String requestName) {
        try {
            JSONObject jsonObject = new JSONObject(response).getJSONObject("response");
            if (requestName.equalsIgnoreCase("resendActivation")) {
                if (jsonObject.optInt("status") == 200) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    String email = ApplicationPeriodTrackerLite.getEmailForBackup();
                    String dialogText = getString(R.string.resend_activation_alert_text, email);
                    builder.setMessage(dialogText);
                    builder.setPositiveButton(getString(R.string.button_ok), null);
                    AlertDialog dialog = builder.create();
                    showDialog(dialog);
                } else {
                    processErrorResponse(requestName);
                }
            }
        } catch (JSONException e) {
            processErrorResponse(requestName);
        }
    }

    /**
     * Only resendActivation has an error dialog; failures of other requests show nothing.
     */
    private void processErrorResponse(String requestName){
        if (requestName.equalsIgnoreCase("resendActivation")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String errorText = getString(R.string.social_resend_activation_error);
            builder.setMessage(errorText);
            builder.setPositiveButton(getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            showDialog(dialog);
        }
    }


    private void showOKAlertDialog(String title, String message, DialogInterface.OnClickListener OKlistener){

        AlertDialog dialog = getDialogNeutral(title, message, getString(R.string.button_ok),OKlistener);
        showDialog(dialog);

    }

    /**
     * Skips showing while the activity is finishing, since the dialog would have no live window to
     * attach to.
     */
    private void showDialog(AlertDialog dialog) {
        if (!isFinishing()) dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case TurboLinksFragment.MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    turboLinksFragment.startReadingContacts();
                }
                return;
            }
            case TurboLinksFragment.PERMISSION_EXTERNAL: {
                turboLinksFragment.externalStorageReadPermission(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                return;
            }
        }
    }

    /**
     * Keeps the activity's flag and the fragment's copy in step; the fragment is skipped after
     * onDestroy releases it.
     */
    private void setAuthenticationStatus (boolean isAuthenticated){
        isAccountAuthenticated = isAuthenticated;
        if (turboLinksFragment != null) {
            turboLinksFragment.setIsAuthenticated(isAuthenticated);
        }
    }


    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loggedOutOfWebSocialSuccessfulyUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(didLoggedInNativelyNotificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(requestResendActivationNotificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendContactsNotificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(authenticationErrorReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resetRevisitAttemptCountReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(removeChatHighlightReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(removeFollowingHighlightReceiver);
    }

    /**
     * True only when the profile can moderate and moderator mode is chosen; a null profile gives
     * false.
     */
    private boolean isInModeratorMode() {
        boolean isInIt = false;
        UserProfile userInfo = UserAccountEngine.userInfo;
        if (userInfo != null && userInfo.isCanModerate() && ApplicationPeriodTrackerLite.isSocialModerator()) {
            isInIt = true;
        }
        return isInIt;
    }


    private void broadcastRevisitNotification() {
        Intent intent = new Intent(REVISIT_LINK_NOTIFICATION);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private void broadcastAuthenticationErrorNotification(){
        Intent intent = new Intent(SHOW_AUTHENTICATION_ALERT_NOTIFICATION);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }


    /**
     * Example: with REVISIT_CHANCES 3, the first three calls raise the count to 1, 2 and 3 and
     * each broadcast a revisit; the fourth finds 3, resets to 0 and broadcasts the alert. The
     * error flag is cleared on every call.
     */
    private void processRevisitAfterFailedAuthentication() {
        didReceiveAuthenticationError = false;
        if (canRevisitAttempt != REVISIT_CHANCES) {
            canRevisitAttempt ++;
            broadcastRevisitNotification();
        } else {
            resetRevisitAttempt();
            broadcastAuthenticationErrorNotification();
        }
    }

    /**
     * Called on reset broadcasts and on restart while still top-most, giving the next run of
     * errors a fresh set of chances.
     */
    private void resetRevisitAttempt(){
        canRevisitAttempt = 0;
    }


    /**
     * Loads open_page.php with the stored notification's parameters into postReceiverWebView,
     * whose redirect then opens the target page in the fragment, and clears the stored
     * notification so it is not replayed.
     */
    private void processNotificationEvent(){
        displayLogs("processNotificationEvent");
        Map<String, String> socialNotificationData = NotificationsUtils.getSocialNotificationData();
        String socialURL = getUrlStringWithMethod("open_page.php");
        String parametersString = TurbolinksSocialHelper.getQueryParametersForNotificationVisit(socialNotificationData);
        postReceiverWebView.loadUrl(TurbolinksSocialHelper.urlStringByAddingQueryString(socialURL,parametersString));
        NotificationsUtils.clearFCMObject();
    }


    /**
     * Sends {to: menu_webview, body: remove_highlight_following_tab} to the menu page's
     * postMessage; skipped once destroyed, when menuWebView is null.
     */
    private void clearFollowingHighlight() {
        if (!isDestroyed()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("to", "menu_webview");
                jsonObject.put("body", "remove_highlight_following_tab");
                String jsString = "javascript: postMessage (" + jsonObject.toString() + ")";
                DisplayLogger.instance().debugLog(true, "**** TLSocialActivity", "handleMessage: jsstring->"+jsString);
                menuWebView.evaluateJavascript(jsString, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same as clearFollowingHighlight, with body remove_highlight_chat_tab for the chat tab.
     */
    private void clearChatHighlight() {
        if (!isDestroyed()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("to", "menu_webview");
                jsonObject.put("body", "remove_highlight_chat_tab");
                String jsString = "javascript: postMessage (" + jsonObject.toString() + ")";
                DisplayLogger.instance().debugLog(true, "**** TLSocialActivity", "handleMessage: jsstring->"+jsString);
                menuWebView.evaluateJavascript(jsString, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * POSTs to the host's heartbeat method with no result handler.
     */
    private void sendHeartBeatRequest(){
        displayLogs("sendHeartBeatRequest");
        String heartbeatMethod = "heartbeat";
        String urlString = CommonUtils.getHostServer() + heartbeatMethod;
        NetworkRequest heartbeatRequest = new NetworkRequest(null);
        heartbeatRequest.execute(new GeneralHttpClient(urlString, null, "POST", "heartbeat"));
    }


    /**
     * Runs the first heartbeat at once, then each run schedules the next in ten minutes. The
     * Handler binds to the calling thread's looper, the main thread when called from
     * updateChangeInStatus.
     */
    private void startHeartBeatRepeatingTask(){
        if (repeatingHandlerTask == null) {
            repeatingHandler = new Handler();
            displayLogs("startHeartBeatRepeatingTask");
            repeatingHandlerTask = new Runnable() {
                @Override
                public void run() {
                    sendHeartBeatRequest();
                    repeatingHandler.postDelayed(repeatingHandlerTask, TEN_MINUTES_INTERVAL);
                }
            };
            repeatingHandlerTask.run();
        }
    }

    /**
     * Static so the shared heartbeat can be stopped without an instance; clearing the task lets a
     * later start schedule a new loop.
     */
    public static void stopHeartBeatRepeatingTask(){
        if (repeatingHandlerTask != null) {
            DisplayLogger.instance().debugLog(true, "TLSocialActivity", "stopHeartBeatRepeatingTask");
            repeatingHandler.removeCallbacks(repeatingHandlerTask);
            repeatingHandlerTask = null;
        }
    }
}

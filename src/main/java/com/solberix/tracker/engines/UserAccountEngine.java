/*
 * Keeps the app's signed-in account state. It sends login, signup, logout and account-maintenance
 * requests to the host server, and one shared static handler routes the replies to login, logout
 * and remote-device requests by their request name. The status, the parsed user profile and the
 * last-used credentials are static and shared by every method. A status change made through
 * updateUserStatus reaches the partner, social and lifestyle engines and usually a local
 * broadcast. Device registration relies on the profile that a successful login builds, and a
 * logout can wait for this device's registration to be deleted before it runs.
 */
package com.solberix.tracker.engines;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.RemoteDevice;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.lifestyle.FitbitWebServiceEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.WebServiceManager;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedAssignment")
public class UserAccountEngine {
    /**
     * Log tag used by the remote-device methods; most other methods pass their own literal tag.
     */
    private static String TAG = "**** UserAccountEngine";
    /**
     * Set to "" on a 403 or 200 login reply and to the server's error_message on a 401; error
     * replies leave it unchanged.
     */
    public static String loginError;
    /**
     * Days left to activate, read from a 403 login reply; reset to 0 on a 200.
     */
    public static int activationExpirationDaysLeft;
    /**
     * Built only from a 200 login body; cleared when connecting, on 401/403, on errors and on
     * logout, so readers must check for null first.
     */
    public static UserProfile userInfo = null;
    /**
     * Set to true before the logged-out status is published; this class never sets it back to
     * false.
     */
    public static boolean shouldSocialProcessLoggedOut = false;
    /**
     * Intent action of the local status broadcast; receivers must register for this exact string.
     */
    public static String USER_STATE_BROADCAST = "UserState";
    /**
     * Read by backupIfMonthPassed to skip the monthly backup; cleared after every login reply,
     * login error and cancelled request.
     */
    private static boolean isManualLogin = false;

    /**
     * Built on the first connectToPusher call and dropped by disConnectFromPusher, so at most one
     * client exists at a time.
     */
    private static Pusher pusher;
    private static HttpAuthorizer authorizer;
    /**
     * Pusher app keys, one per server type; getPusherServer picks one.
     */
    private static String PRODUCTION_PUSHER_KEY = "YOUR_PRODUCTION_PUSHER_KEY";
    private static String STAGING_PUSHER_KEY = "YOUR_STAGING_PUSHER_KEY";
    private static String DEVELOPMENT_PUSHER_KEY = "YOUR_DEVELOPMENT_PUSHER_KEY";

    /**
     * Pair from the latest loginToAccount call; processLoginResponse saves these as the backup
     * credentials, so they must still hold the attempted pair when the reply arrives.
     */
    private static String email;
    private static String password;

    /**
     * Installed as the JVM-wide default cookie handler before each login, so connections that
     * consult the default handler keep the session cookie.
     */
    public static CookieManager globalCookieManager = new CookieManager();

    /**
     * The no-argument Handler constructor binds it to the Looper of the thread that first loads
     * this class, and every routed reply is handled on that thread.
     */
    private static final RequestHandler requestHandler = new RequestHandler();

    /**
     * getIntOfCurrentStatus and getStatusOfIntValue store these as ints, 0 for UNKNOWN through 7
     * for LOGGED_OUT. Both switches name each constant, so reordering the constants leaves the
     * codes unchanged.
     */
    public static enum User_Status {
        PTSGENGINE_USER_STATUS_UNKNOWN,
        PTSGENGINE_USER_STATUS_CONNECTING,
        PTSGENGINE_USER_STATUS_ACTIVE,
        PTSGENGINE_USER_STATUS_INACTIVE, /* active but not confirm */
        PTSGENGINE_USER_STATUS_INVALID,
        PTSGENGINE_USER_STATUS_ERROR,
        PTSGENGINE_USER_STATUS_NOINTERNET,
        PTSGENGINE_USER_STATUS_LOGGED_OUT
    }

    /**
     * Null until first set; getStatus turns null into UNKNOWN.
     */
    private static User_Status status;

    /**
     * Makes the reply to a remote-device deletion, success or failure, continue into a logout;
     * cleared as soon as it is used.
     */
    private static boolean logoutAfterDeregister;

    /**
     * Stores only. It neither notifies the engines nor broadcasts; updateUserStatus does both.
     */
    private static void setUserStatus(User_Status st) {
        status = st;
        DisplayLogger.instance().debugLog(false, "UserAccountEngine", "setUserStatus->" + status);
    }

    /**
     * Never returns null, because a missing status is replaced with UNKNOWN and kept.
     */
    public static User_Status getStatus() {
        if (status == null) {
            status = User_Status.PTSGENGINE_USER_STATUS_UNKNOWN;
        }
        DisplayLogger.instance().debugLog(false, "**** UserAccountEngine", "getUserStatus->" + status);
        return status;
    }

    /**
     * Stores the status and notifies the engines, then broadcasts unless a profile with a positive
     * companion status exists while the language is not English. For example, with companion
     * status 2 in another language the engines are told, but no broadcast is sent.
     */
    public static void updateUserStatus(User_Status st) {
        DisplayLogger.instance().debugLog(false, "UserAccountEngine", "updateUserStatus->" + st);
        setUserStatus(st);
        updateAppWithStatusUpdate();
        if ((userInfo != null && userInfo.getCompanionStatus() == 0)
                || (userInfo != null && userInfo.getCompanionStatus() > 0 && CommonUtils.isLanguageEnglish())
                || (userInfo == null)) {
            sendUserStateBroadcast();
        }
    }

    /**
     * Does nothing unless the language is English or the app is in companion or data-share mode.
     * Offline it publishes NOINTERNET. Online, the persisted social state decides whether to log
     * in again with the backup credentials or to stay logged out.
     */
    public static void start() {
        if (CommonUtils.isLanguageEnglish() || ApplicationPeriodTrackerLite.getAppMode() == ApplicationPeriodTrackerLite.COMPANION_APP_MODE
                || ApplicationPeriodTrackerLite.getAppMode() == ApplicationPeriodTrackerLite.DATA_SHARE_APP_MODE) {
            Log.d("**** UserAccountEngine", "start");
            if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
                int intVal = ApplicationPeriodTrackerLite.getSocialState();
                // A saved 2 (ACTIVE) or 5 (ERROR) both lead to a new login; a saved 7, or any
                // value outside 0 to 6 such as -1, counts as logged out.
                if (getStatusOfIntValue(intVal) != User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT) {
                    DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "start->has user info");
                    String email = ApplicationPeriodTrackerLite.getEmailForBackup();
                    String password = ApplicationPeriodTrackerLite.getPasswordForBackup();
                    loginToAccount(email, password);
                } else {
                    DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "start->user is logged out");
                    userInfo = null;
                    // Assigned directly, so neither the engines nor broadcast receivers hear of
                    // this state.
                    status = User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT;
                }
            } else {
                updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_NOINTERNET);
            }
        }
    }

    /**
     * Resets only when the language is English; otherwise the current status stays.
     */
    public static void stop() {
        if (CommonUtils.isLanguageEnglish()) {
            status = User_Status.PTSGENGINE_USER_STATUS_UNKNOWN;
        }
    }

    /**
     * Builds a URL-encoded form body and sends it asynchronously. The reply comes back through the
     * given handler under the name "LOGIN", which RequestHandler matches case-insensitively as
     * "login".
     */
    private static NetworkRequest login(String email, String password, Handler handler) throws UnsupportedEncodingException, IllegalCharsetNameException {
        Log.d("**** UserAccountEngine", "login");
        String urlstring = null;
        urlstring = CommonUtils.getHostServer() + "sessions.json";
        // Encoding keeps an '&' or '=' in a password from splitting fields; "a&b" is sent as
        // "a%26b".
        String params = "email=" + URLEncoder.encode(email, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8");
        String device_id = ApplicationPeriodTrackerLite.getDeviceId_2();
        // Device fields are added only when a device id exists; otherwise the body holds just
        // email and password.
        if (device_id != null) {
            String device_model = CommonUtils.getDeviceModel();
            String device_os = String.format("Android %s", android.os.Build.VERSION.RELEASE);

            String deviceParams = "&device_id=" + URLEncoder.encode(device_id, "UTF-8") +
                    "&device_model=" + URLEncoder.encode(device_model, "UTF-8") +
                    "&device_os=" + URLEncoder.encode(device_os, "UTF-8");
            params += deviceParams;
            // Logs only the device fields, never the credentials.
            DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login params->" + deviceParams);
        }
        DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login urlstring->" + urlstring);
        NetworkRequest request = new NetworkRequest(handler);
        request.execute(new GeneralHttpClient(urlstring, params, "POST", "LOGIN"));
        return request;
    }

    /**
     * Nests the fields under user[...] and replies through the caller's handler, not the shared
     * one. userProfileInfo is appended after '&' as is, so it must already be form-encoded
     * key=value pairs.
     */
    public static NetworkRequest signup(String email, String password, String passwordConfirm, String userProfileInfo, Handler handler) throws  UnsupportedEncodingException{
        String urlString = null;
        urlString = CommonUtils.getHostServer() + "users.json";
        String params = "user[email]=" + URLEncoder.encode(email, "UTF-8")
                + "&user[password]=" + URLEncoder.encode(password, "UTF-8")
                + "&user[password_confirmation]=" + URLEncoder.encode(passwordConfirm, "UTF-8")
                + "&user[device_model]=" + URLEncoder.encode(CommonUtils.getDeviceModel(), "UTF-8")
                + "&user[device_os]=" + URLEncoder.encode("Android " + android.os.Build.VERSION.RELEASE, "UTF-8");
        DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "signup->");
        String deviceID = ApplicationPeriodTrackerLite.getDeviceId_2();
        if ( deviceID != null) {
            params += "&device_id=" + deviceID;
        }
        if (userProfileInfo != null) {
            params += "&"+ userProfileInfo;
        }
        NetworkRequest networkRequest = new NetworkRequest(handler);
        networkRequest.execute(new GeneralHttpClient(urlString, params, "POST", "SIGNUP"));
        return networkRequest;
    }

    /**
     * A GET with no body. logoutFromAccount passes null and does not wait, while
     * logoutFromAccountExpectingResponse passes the shared handler so the reply is routed.
     */
    private static NetworkRequest logout(Handler handler) {
        String params = null;
        DisplayLogger.instance().debugLog(true, "**** User Account Engine", "logout->");
        String urlstring;
        urlstring = CommonUtils.getHostServer() + "logout.json";
        NetworkRequest request = new NetworkRequest(handler);
        request.execute(new GeneralHttpClient(urlstring, params, "GET", "LOGOUT"));
        return request;
    }

    /**
     * Sends only when an email from the latest login is stored. It returns null when none is
     * stored or when building the request throws, so callers must check.
     */
    public static NetworkRequest deleteAccount(Handler handler) {
        String params = null;
        NetworkRequest request = null;
        if (email != null && email.length() > 0) {
            try  {
                String urlstring = CommonUtils.getHostServer() + "users/remove.json";
                request = new NetworkRequest(handler);
                request.execute(new GeneralHttpClient(urlstring, params, "DELETE", "deleteAccount"));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return request;
    }

    /**
     * Exceptions are printed and null is returned, so a null result means no request was sent.
     */
    public static NetworkRequest changePassword(String password, Handler handler) {
        String params = null;
        NetworkRequest request = null;
        try {
            String urlstring = CommonUtils.getHostServer()+"users/change_password.json";
            params = "user[password]="+URLEncoder.encode(password, "UTF-8");
            request = new NetworkRequest(handler);
            request.execute(new GeneralHttpClient(urlstring, params, "POST", "changePassword"));
        } catch (Exception er) {
            er.printStackTrace();
        }
        return request;
    }

    /**
     * Encoding errors propagate to the caller instead of being caught.
     */
    public static NetworkRequest requestPassword(String email, Handler handler) throws UnsupportedEncodingException {
        String params = "email=" + URLEncoder.encode(email, "UTF-8");
        String urlString = CommonUtils.getHostServer() + "password_resets.json";
        NetworkRequest request = new NetworkRequest(handler);
        request.execute(new GeneralHttpClient(urlString, params, "POST", "REQUESTPASSWORD"));
        return request;
    }

    /**
     * Sends an empty POST; the server identifies the account itself.
     */
    public static NetworkRequest resetEmail(Handler handler) throws UnsupportedEncodingException {
        String params = null;
        String urlString = CommonUtils.getHostServer() + "email_changes.json";
        NetworkRequest request = new NetworkRequest(handler);
        request.execute(new GeneralHttpClient(urlString, params, "POST", "resetEmail"));
        return request;
    }

    /**
     * Same form and reply path as requestPassword, but to the activation endpoint.
     */
    public static NetworkRequest resendActivation(String email, Handler handler) throws UnsupportedEncodingException {
        String params = "email=" + URLEncoder.encode(email, "UTF-8");
        String urlString = CommonUtils.getHostServer() + "users/send_activation.json";
        NetworkRequest request = new NetworkRequest(handler);
        request.execute(new GeneralHttpClient(urlString, params, "POST", "resendActivation"));
        return request;
    }

    /**
     * Sends the caller's body verbatim as a PUT to users/me.json; it returns null if setup throws.
     */
    public static NetworkRequest updateUserWithInfo(String body, Handler handler) {
        String params = body;
        NetworkRequest networkRequest = null;
        try {
            String urlString = CommonUtils.getHostServer() + "users/me.json";
            GeneralHttpClient put = new GeneralHttpClient(urlString, params, "PUT", "updateUserWithInfo");
            networkRequest  = new NetworkRequest(handler);
            networkRequest.execute(put);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return networkRequest;
    }

    /**
     * Passes a null body and hands both maps to the client with the method string "PUT_IMAGE"; it
     * returns null if setup throws.
     */
    public static NetworkRequest updateUserWithInfo(Map<String, String> userParams, Map<String, Object> imageParams, Handler handler) {
        String params = null;
        NetworkRequest networkRequest = null;
        try {
            String urlString = CommonUtils.getHostServer() + "users/me.json";
            GeneralHttpClient post = new GeneralHttpClient(urlString, params, "PUT_IMAGE", "updateUserWithInfo");
            post.setImageParams(imageParams);
            post.setUserParams(userParams);
            networkRequest  = new NetworkRequest(handler);
            networkRequest.execute(post);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return networkRequest;
    }

    /**
     * Clears the profile, then sets CONNECTING and broadcasts directly without notifying the
     * engines. It sends the request only when both values are non-empty. Otherwise it sets
     * LOGGED_OUT silently, so the last broadcast still reported CONNECTING.
     */
    public static void loginToAccount(String em, String pa) {
        Log.d("**** UserAccountEngine", "login");
        userInfo = null;
        status =  User_Status.PTSGENGINE_USER_STATUS_CONNECTING;
        sendUserStateBroadcast();
        try {
            email = em;
            password = pa;
            if (email != null && email.length() > 0 && password != null && password.length() > 0 ) {
                DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login->proceed");
                // Installed before the request so the cookie from the session reply is captured.
                CookieHandler.setDefault(globalCookieManager);
                login(email, password, requestHandler);
            } else {
                DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login->set to logged out");
                userInfo = null;
                status = User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT;
            }
        } catch (Exception err) {
            // If encoding throws, no request is sent and the status stays CONNECTING.
            err.printStackTrace();
        }
    }

    /**
     * A reply without a "response" object, or one that isn't valid JSON, becomes ERROR. A status
     * of 403, 401 or 200 selects the branch, and any other value changes nothing except the saved
     * social state. The manual-login flag is cleared on every path.
     */
    private static void processLoginResponse(String string) {
        try {
            JSONObject dict = new JSONObject(string);
            JSONObject body = dict.optJSONObject("response");
            if (body == null) {
                processLoginErrorResponse();
            } else {
                DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login body->"+ body);
                // Reading through toString accepts both a JSON number and a numeric string, e.g.
                // 200 or "200"; a missing key throws JSONException and takes the error path.
                int requestStatus = Integer.valueOf(body.get("status").toString());
                // The account exists but is not activated. Credentials are saved so a later
                // start() retries, and the first-login flag makes the eventual 200 log the
                // activation event.
                if (requestStatus == 403) {
                    userInfo = null;
                    loginError = "";
                    ApplicationPeriodTrackerLite.setAccountInActive(true);
                    activationExpirationDaysLeft = Integer.valueOf(body.get("days_left_before_expiry").toString()).intValue();
                    ApplicationPeriodTrackerLite.saveEmailForBackup(email);
                    ApplicationPeriodTrackerLite.savePasswordForBackup(password);
                    ApplicationPeriodTrackerLite.saveLoginStatusForBackup("403");
                    ApplicationPeriodTrackerLite.setFirstTimeLoginStatus(true);
                    updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_INACTIVE);
                } else if (requestStatus == 401) {
                    DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login 401");
                    loginError = body.get("error_message").toString();
                    userInfo = null;
                    ApplicationPeriodTrackerLite.saveLoginStatusForBackup("401");
                    updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_INVALID);
                } else if (requestStatus == 200) {
                    DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login successful");
                    // Logs "signup_activated" once, on the first 200 after a 403, then clears the
                    // flag.
                    if (ApplicationPeriodTrackerLite.getFirstTimeLoginStatus() == true) {
                        Context ctx = CommonUtils.getCommonContext();
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
                        firebaseAnalytics.logEvent("signup_activated", null);
                        ApplicationPeriodTrackerLite.setFirstTimeLoginStatus(false);
                    }
                    activationExpirationDaysLeft = 0;
                    ApplicationPeriodTrackerLite.saveEmailForBackup(email);
                    ApplicationPeriodTrackerLite.savePasswordForBackup(password);
                    ApplicationPeriodTrackerLite.saveLoginStatusForBackup("200");
                    ApplicationPeriodTrackerLite.setAccountInActive(false);
                    loginError = "";

                    // Built before registerDeviceToServer, which reads this profile's companion
                    // status and remote devices.
                    userInfo = new UserProfile(CommonUtils.getMapOfJSonObject(body));
                    UserAccountEngine.registerDeviceToServer();
                    updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_ACTIVE);
                    // Runs after ACTIVE is published and only on this 200 path.
                    backupIfMonthPassed();
                }
            }

            // Persists the social state after every reply that parsed, whatever its status; the
            // JSON error path skips it.
            ApplicationPeriodTrackerLite.saveSocialState();
        } catch (JSONException err) {
            err.printStackTrace();
            processLoginErrorResponse();
        }

        setIsManualLogin(false);
    }

    // On the start's own login: a manual one, on a new device, would overwrite the backup before it is restored.
    private static void backupIfMonthPassed() {
        // The due date is the stored year and day-of-year plus one calendar month, keeping the
        // current time of day. For example, day 40 (9 February) becomes day 68 in a non-leap year,
        // and the backup runs once today is on or after that date.
        Calendar due = Calendar.getInstance();
        due.set(Calendar.YEAR, ApplicationPeriodTrackerLite.getMonthlyBackupYear());
        due.set(Calendar.DAY_OF_YEAR, ApplicationPeriodTrackerLite.getMonthlyBackupDayOfYear());
        due.add(Calendar.MONTH, 1);
        // Any schedule other than exactly "Monthly", such as the "" set by logout, skips the
        // backup.
        if (!isManualLogin && ApplicationPeriodTrackerLite.getBackupSchedule().equals("Monthly") && !due.after(Calendar.getInstance())) {
            // The XML is built on the calling thread; only the blocking upload moves to a new
            // thread.
            final String xml = ApplicationPeriodTrackerLite.getDatabaseUtilities().databaseToXml();
            new Thread(() -> backupNow(xml)).start();
        }
    }

    // Blocks: call it off the main thread.
    public static boolean backupNow(String xml) {
        // Only a successful upload records today's year and day-of-year as the base of the next
        // due date, plus a medium-date, short-time display string. A failure changes nothing, so
        // the next qualifying login tries again.
        boolean done = ApplicationPeriodTrackerLite.getAmazonClientMgr().putBackup(xml);
        if (done) {
            Calendar now = Calendar.getInstance();
            ApplicationPeriodTrackerLite.setMonthlyBackupTAGS(now.get(Calendar.YEAR), now.get(Calendar.DAY_OF_YEAR));
            ApplicationPeriodTrackerLite.setLastBackup(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(now.getTime()));
        }
        return done;
    }

    /**
     * Shared by a missing body, bad JSON and non-2xx login replies; the profile is cleared before
     * ERROR is published.
     */
    private static void processLoginErrorResponse() {
        setIsManualLogin(false);
        userInfo = null;
        updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_ERROR);
    }

    /**
     * Called by updateUserStatus for every published change, in this order, before any broadcast.
     */
    private static void updateAppWithStatusUpdate() {
        PartnerWebServiceEngine.getInstance().processUserStateChange();
        SocialEngine.receivedUserStateChange();
        FitbitWebServiceEngine.getInstance().processUserStateChange();
    }

    public static Pusher getPusherInstance() {
        return pusher;
    }

    public static HttpAuthorizer getAuthorizer() {
        return authorizer;
    }

    /**
     * Returns when offline or outside companion and data-share modes. An existing client is
     * reused, so repeated calls connect the same instance. The listener only logs errors.
     */
    public static void connectToPusher() {
        if (!ApplicationPeriodTrackerLite.hasInternetConnection())
            return;

        if (ApplicationPeriodTrackerLite.getAppMode() != ApplicationPeriodTrackerLite.COMPANION_APP_MODE &&
                ApplicationPeriodTrackerLite.getAppMode() != ApplicationPeriodTrackerLite.DATA_SHARE_APP_MODE)
            return;

        if (pusher == null) {
            String authURL = "auth_pusher";
            // Endpoint on the host server that Pusher calls to authorize channel subscriptions.
            authorizer = new HttpAuthorizer(CommonUtils.getHostServer() + authURL);//API endpoint which returns the auth string
            PusherOptions options = new PusherOptions();
            options.setAuthorizer(authorizer);
            pusher = new Pusher(getPusherServer(), options);
        }
        pusher.connect(new ConnectionEventListener() {
            @Override
            public void onConnectionStateChange(ConnectionStateChange change) {
                if (change.getCurrentState().equals(ConnectionState.CONNECTED)) {
                }
            }

            @Override
            public void onError(String message, String code, Exception e) {
                DisplayLogger.instance().debugLog(true, "**** SocialEngine", "Error");
            }
        }, ConnectionState.ALL);
    }

    /**
     * Clearing both references lets the next connectToPusher build a fresh client and authorizer.
     */
    public static void disConnectFromPusher() {
        if (pusher != null) {
            pusher.disconnect();
            pusher = null;
        }
        if (authorizer != null) {
            authorizer = null;
        }
    }

    /**
     * Compares ignoring case. Any server type other than Production or Staging, for example "Dev",
     * gets the development key.
     */
    public static String getPusherServer() {
        String pusherKey;

        if (ApplicationPeriodTrackerLite.serverType.equalsIgnoreCase("Production")) {
            pusherKey = PRODUCTION_PUSHER_KEY;
        } else if (ApplicationPeriodTrackerLite.serverType.equalsIgnoreCase("Staging")){
            pusherKey = STAGING_PUSHER_KEY;

        } else {
            pusherKey = DEVELOPMENT_PUSHER_KEY;
        }

        return pusherKey;
    }

    /**
     * The reply goes through the shared handler: 200/201 runs processLogoutResponse, anything else
     * publishes ERROR.
     */
    public static NetworkRequest logoutFromAccountExpectingResponse() {
        return logout(requestHandler);
    }

    /**
     * For deluxe, mode 1, or mode 2 with companion status 2, the device registration is deleted
     * before logging out. Otherwise the logout request is sent without a handler, and local
     * cleanup runs at once without waiting for the server.
     */
    public static void logoutFromAccount() {
        if (ApplicationPeriodTrackerLite.isDeluxe() || ApplicationPeriodTrackerLite.getAppMode() == 1 ||
                (ApplicationPeriodTrackerLite.getAppMode() == 2 && userInfo != null && userInfo.getCompanionStatus() == 2)) {
            deregisterDeviceAndLogout();
        } else {
            logout(null);
            processLogoutResponse();
        }
    }

    /**
     * Local account data is kept; only the status changes to ERROR.
     */
    private static void processLogoutErrorResponse() {
        updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_ERROR);
    }

    /**
     * The social flag is set before the status change, so it is already true when updateUserStatus
     * notifies the engines.
     */
    public static void processLogoutResponse() {
        DisplayLogger.instance().debugLog(true, "**** User Account Engine", "proceedWithLogout->");
        shouldSocialProcessLoggedOut = true;
        cleanupAccountInformation();
        updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT);
        ApplicationPeriodTrackerLite.saveSocialState();
    }

    /**
     * Clears the backup client's credentials, the profile and every saved backup setting. The
     * empty schedule stops monthly backups, because backupIfMonthPassed requires "Monthly".
     */
    private static void cleanupAccountInformation() {
        DisplayLogger.instance().debugLog(true, "**** User Account Engine", "cleanupAccountInformation->");
        ApplicationPeriodTrackerLite.getAmazonClientMgr().clearCredentials();
        if (userInfo != null) {
            userInfo.cleanup();
            userInfo = null;
        }

        ApplicationPeriodTrackerLite.setLastBackup("never");
        ApplicationPeriodTrackerLite.setBackupSchedule("");
        ApplicationPeriodTrackerLite.saveEmailForBackup("");
        ApplicationPeriodTrackerLite.savePasswordForBackup("");
        ApplicationPeriodTrackerLite.clearMonthlyBackup();
        ApplicationPeriodTrackerLite.setAccountInActive(false);
    }

    /**
     * Uses the same mode condition as logoutFromAccount. Nothing is sent if this device's token
     * and package already appear in the profile. Otherwise the reply, named "sendRemoteDevice",
     * appends the new device to the profile.
     */
    public static void registerDeviceToServer() {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "registerDeviceToServer->");

        if (ApplicationPeriodTrackerLite.isDeluxe() || ApplicationPeriodTrackerLite.getAppMode() == 1 ||
                (ApplicationPeriodTrackerLite.getAppMode() == 2 && userInfo.getCompanionStatus() == 2)) {
            String token = FirebaseInstanceId.getInstance().getToken();
            String appId = CommonUtils.getCommonContext().getPackageName();
            String rdId = getRemoteDeviceAssignedId();
            if (rdId == null) {
                DisplayLogger.instance().debugLog(true, TAG, "registerDeviceToServer->");
                WebServiceManager.sendRemoteDevice(token, appId, requestHandler);
            }
        }
    }

    /**
     * When no registered id is found, no request is sent and the pending-logout check runs at
     * once, so a waiting logout still goes ahead.
     */
    public static void deleteRemoteDevice() {
        DisplayLogger.instance().debugLog(true, TAG, "deleteRemoteDevice->");

        String remDevId = getRemoteDeviceAssignedId();
        if (remDevId != null) {
            DisplayLogger.instance().debugLog(true, TAG, "deregisterDeviceFromServer->");
            WebServiceManager.deleteRemoteDevice(remDevId, requestHandler);
        } else {
            logoutIfDeregisterPending();
        }

    }
    /**
     * Clears the pending flag first, so a deregistration alone never leads to a logout.
     */
    public static void deregisterDeviceFromServer() {
        DisplayLogger.instance().debugLog(true, TAG, "deregisterDeviceFromServer->");
        if (ApplicationPeriodTrackerLite.isDeluxe() || ApplicationPeriodTrackerLite.getAppMode() == 1 ||
                (ApplicationPeriodTrackerLite.getAppMode() == 2 && userInfo.getCompanionStatus() == 2)){

            logoutAfterDeregister = false;
            deleteRemoteDevice();
        }
    }

    // The logout waiting for the device's deregistration goes on, whatever the server answered.
    private static void logoutIfDeregisterPending() {
        if (logoutAfterDeregister) {
            logoutAfterDeregister = false;
            logoutFromAccountExpectingResponse();
        }
    }

    /**
     * The flag is set before the request so the reply handler sees it.
     */
    public static void deregisterDeviceAndLogout() {
        DisplayLogger.instance().debugLog(true, TAG, "deregisterDeviceAndLogout->");
        logoutAfterDeregister = true;
        deleteRemoteDevice();
    }

    /**
     * Returns the first profile entry whose app id, OS "android" and current messaging token all
     * match, ignoring case. It returns null with no profile, no list or no match, so a changed
     * token no longer matches the old entry.
     */
    public static String getRemoteDeviceAssignedId() {
        String remDevId = null;
        String token = FirebaseInstanceId.getInstance().getToken();
        String appId = CommonUtils.getCommonContext().getPackageName();
        if (userInfo != null) {
            ArrayList<RemoteDevice> remoteList = userInfo.getRemoteDevices();
            if (remoteList != null) {
                for (RemoteDevice remDevice : remoteList) {
                    if (remDevice.getAppId().equalsIgnoreCase(appId) && remDevice.getOperatingSystem().equalsIgnoreCase("android") && remDevice.getToken().equalsIgnoreCase(token)) {
                        DisplayLogger.instance().debugLog(true, TAG, "getRemoteDeviceASsignedId->" + remDevice.getId());
                        return remDevice.getId();
                    }
                }
            }
        }

        DisplayLogger.instance().debugLog(true, TAG, "getRemoteDeviceASsignedId->" + remDevId);
        return remDevId;
    }

    /**
     * Removes every entry whose id matches ignoring case. Going through the iterator avoids
     * ConcurrentModificationException during removal; a null id in an entry is skipped.
     */
    public static void removeRemoteDeviceWithId(String remoteDeviceId) {
        DisplayLogger.instance().debugLog(true, TAG, "removeRemoteDeviceWithId->");

        if (userInfo != null) {
            ArrayList<RemoteDevice> remoteList = userInfo.getRemoteDevices();
            if (remoteList != null) {
                Iterator<RemoteDevice> iter = remoteList.iterator();
                while (iter.hasNext()) {
                    RemoteDevice remDevice = iter.next();
                    if (remDevice != null && remDevice.getId().equalsIgnoreCase(remoteDeviceId)) {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * For "sendRemoteDevice", parses the returned remote_device and appends it to the profile. For
     * "deleteRemoteDevice", looks the id up again by token, removes it and continues any pending
     * logout. Other names are ignored.
     */
    private static void processTokenCorrectResponse(String requestName, String returnString) {
        DisplayLogger.instance().debugLog(true, TAG, "processCorrectResponse->"+requestName);
        DisplayLogger.instance().debugLog(false, TAG, "processCorrectResponse->"+returnString);
        if (requestName.equalsIgnoreCase("sendRemoteDevice")) {
            try {
                JSONObject obj = new JSONObject(returnString);
                // optString yields "" when the key is absent, and that string is handed to
                // RemoteDevice as is.
                RemoteDevice rdObj = new RemoteDevice(obj.optString("remote_device"));

                if (userInfo != null) {
                    ArrayList<RemoteDevice> remDevices = userInfo.getRemoteDevices();
                    // Added only when a profile exists; without one the parsed device is
                    // discarded.
                    remDevices.add(rdObj);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                processTokenErrorResponse(requestName);
            }
        } else if (requestName.equalsIgnoreCase("deleteRemoteDevice"))  {
            String remDevId = getRemoteDeviceAssignedId();
            removeRemoteDeviceWithId(remDevId);
            logoutIfDeregisterPending();
        }
    }

    /**
     * A failed registration changes nothing. A failed deletion still continues a pending logout,
     * so the user is not left signed in.
     */
    private static void processTokenErrorResponse(String requestName) {
        DisplayLogger.instance().debugLog(true, TAG, "processErrorResponse->"+requestName);
        String errorString = "";
        if (requestName.equalsIgnoreCase("sendRemoteDevice")) {
        } else if (requestName.equalsIgnoreCase("deleteRemoteDevice"))  {
            Context ctxt = CommonUtils.getCommonContext();
            errorString = ctxt.getString(R.string.error);
            logoutIfDeregisterPending();
        }
    }

    /**
     * Compares exactly, case-sensitive, with the profile's unique id; false when no profile is
     * loaded.
     */
    public static boolean isCurrentUser(String uniqueId) {
        if (userInfo != null) {
            DisplayLogger.instance().debugLog(true, TAG, "current user ID->" + userInfo.getUniqueID());
            return userInfo.getUniqueID().equals(uniqueId);
        }

        return false;
    }

    /**
     * Inverse of getStatusOfIntValue: UNKNOWN 0 to NOINTERNET 6, with LOGGED_OUT falling to the
     * default 7.
     */
    public static int getIntOfCurrentStatus() {
        int intVal;
        switch (status) {
            case PTSGENGINE_USER_STATUS_UNKNOWN:
                intVal = 0;
                break;
            case PTSGENGINE_USER_STATUS_CONNECTING:
                intVal = 1;
                break;
            case PTSGENGINE_USER_STATUS_ACTIVE:
                intVal = 2;
                break;
            case PTSGENGINE_USER_STATUS_INACTIVE:
                intVal = 3;
                break;
            case PTSGENGINE_USER_STATUS_INVALID:
                intVal = 4;
                break;
            case PTSGENGINE_USER_STATUS_ERROR:
                intVal = 5;
                break;
            case PTSGENGINE_USER_STATUS_NOINTERNET:
                intVal = 6;
                break;
            default:
                intVal = 7;
                break;
        }
        return intVal;
    }

    /**
     * Any value outside 0 to 6, e.g. 7, 42 or -1, maps to LOGGED_OUT.
     */
    public static User_Status getStatusOfIntValue(final int intVal) {
        User_Status statusVal;
        switch (intVal) {
            case 0:
                statusVal = User_Status.PTSGENGINE_USER_STATUS_UNKNOWN;
                break;
            case 1:
                statusVal = User_Status.PTSGENGINE_USER_STATUS_CONNECTING;
                break;
            case 2:
                statusVal = User_Status.PTSGENGINE_USER_STATUS_ACTIVE;
                break;
            case 3:
                statusVal = User_Status.PTSGENGINE_USER_STATUS_INACTIVE;
                break;
            case 4:
                statusVal = User_Status.PTSGENGINE_USER_STATUS_INVALID;
                break;
            case 5:
                statusVal = User_Status.PTSGENGINE_USER_STATUS_ERROR;
                break;
            case 6:
                statusVal = User_Status.PTSGENGINE_USER_STATUS_NOINTERNET;
                break;
            default:
                statusVal = User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT;
                break;
        }
        return statusVal;
    }

    /**
     * The Intent carries no extras, so receivers must read the new state through getStatus.
     */
    private static void sendUserStateBroadcast() {
        DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "sendUserStateBroadcast->" +getIntOfCurrentStatus());
        Intent intent = new Intent(USER_STATE_BROADCAST);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Expects msg.obj to be a map holding http_status, request_name and input_stream. Replies are
     * routed by request name, ignoring case, and only 200 and 201 count as success.
     */
    private static class RequestHandler extends Handler {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(final Message msg) {

            // A cancelled or null message only clears the manual-login flag; the status is
            // untouched, so it may stay CONNECTING.
            if (msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                setIsManualLogin(false);
                return;
            }

            final Map<String, Object> resp = (Map<String, Object>) msg.obj;
            // Read through toString so a number or a numeric string both parse; a 201 is handled
            // exactly like a 200.
            int requestStatus = Integer.valueOf(resp.get("http_status").toString());
            String requestType = String.valueOf(resp.get("request_name"));

            // Handle a good or possibly valid response.
            if (requestStatus == 200 || requestStatus == 201) {
                String line = resp.get("input_stream").toString();

                if (requestType.equalsIgnoreCase("login")) {
                    processLoginResponse(line);
                } else if (requestType.equalsIgnoreCase("logout")) {
                    processLogoutResponse();
                } else {
                    processTokenCorrectResponse(requestType, line);
                }
            } else {
                // On failure, login publishes ERROR, logout publishes ERROR, and remote-device
                // names go to processTokenErrorResponse.
                if (requestType != null) {
                    if (requestType.equalsIgnoreCase("login")) {
                        processLoginErrorResponse();
                    } else if (requestType.equalsIgnoreCase("logout"))  {
                        processLogoutErrorResponse();
                    } else {
                        processTokenErrorResponse(requestType);
                    }
                }
            }
        }
    }

    /**
     * Form-encodes with UTF-8, e.g. "a b&c" becomes "a+b%26c"; it returns "" if the charset is
     * rejected.
     */
    public static String getEncodedString(String unencodedString) {
        String encoded = "";
        try {
            encoded = URLEncoder.encode(unencodedString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encoded = "";
        }

        return encoded;
    }

    public static boolean getIsManualLogin() {
        return isManualLogin;
    }

    /**
     * Cleared after every login reply, login error or cancelled request, so it applies only to the
     * login in progress.
     */
    public static void setIsManualLogin(boolean val) {
        isManualLogin = val;
    }
}

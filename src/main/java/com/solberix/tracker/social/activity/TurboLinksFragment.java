/*
 * Hosts the social web pages in a Turbolinks web view and connects page events to native screens,
 * file pickers, contacts and login flows. Every method works through the one default
 * TurbolinksSession, and per-tab TurbolinksView instances are kept in a map and swapped into a
 * single container. The adapter callbacks route each proposed visit: social-host URLs load in
 * place or in a new activity, custom-scheme URLs start login, signup, logout, onboarding or
 * contact-invite actions, and any other URL opens a separate screen. File inputs are answered in
 * onActivityResult, contacts come from two chained loaders and are announced by local broadcast,
 * and a 401 starts a broadcast handshake with the host. The fields location, isUploadingImage,
 * isSelectingFileUpload and didRestoreContent are shared across these paths and decide whether
 * restartedView reloads and whether visitCompleted clears tab highlights.
 */
package com.solberix.tracker.social.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.basecamp.turbolinks.TurbolinksAdapter;
import com.basecamp.turbolinks.TurbolinksSession;
import com.basecamp.turbolinks.TurbolinksView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivityNewAccount;
import com.solberix.tracker.common.CommonWebViewActivity;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The shared session calls this fragment's TurbolinksAdapter methods once loadTurbolinks or
 * visitLink has set adapter(this); the LoaderCallbacks serve the two contact queries.
 */
public class TurboLinksFragment extends Fragment implements TurbolinksAdapter, LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Both onCreateLoader and onLoadFinished switch on these ids, so the two values must stay
     * distinct.
     */
    private final int ALL_CONTACTS_ID_LOADER = 0;
    /**
     * Loader ids: all contacts are read first, and then the details loader reads their names and
     * emails.
     */
    private final int DETAILS_CONTACTS_ID_LOADER = 1;
    private final String TAG = "****TurboLinksFragment";
    /**
     * openFileUploadChooser always starts with LOLI_UPLOAD_FILE_REQUEST_CODE, and onActivityResult
     * checks it on Lollipop and later; UPLOAD_FILE_REQUEST_CODE is checked only below Lollipop.
     */
    public static final int LOLI_UPLOAD_FILE_REQUEST_CODE = 1888;
    public static final int UPLOAD_FILE_REQUEST_CODE = 2888;
    /**
     * Extra key that carries the target URL to TurboLinksActivity when an 'advance' visit opens a
     * new screen.
     */
    private static final String INTENT_URL = "intentUrl";
    /**
     * The permission request goes through the activity, so its result arrives in the activity's
     * permission callback rather than in this fragment.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1000;
    /**
     * These login and signup codes are passed to getActivity().startActivityForResult, so their
     * results go to the host activity, not to this fragment's onActivityResult.
     */
    public static final int SOCIAL_LOGIN_REQUEST = 1500;
    public static final int SOCIAL_SIGNUP_REQUEST = 2500;

    /**
     * The view now attached to the container. createTurbolinksView replaces it, and loadTurbolinks
     * and visitLink bind it to the session.
     */
    private TurbolinksView turbolinksView;
    /**
     * Holds the last URL given to loadTurbolinks, or the web view URL that restartedView captures
     * after an upload. It is null until the first load, and revisitLink and restartedView reload
     * it.
     */
    private String location;
    /**
     * Passed to TurboLinksActivity as authenticated_status on every 'advance' visit.
     */
    private boolean isAuthenticated;
    private View fragmentView;
    private NativeAppInterface nativeAppInterface;
    /**
     * Contacts that have an email address, each a map of first_name, last_name and email_address.
     * Once the list is non-empty, startReadingContacts broadcasts it again instead of querying.
     */
    private ArrayList<Map<String, String>> contactsList = new ArrayList<>();
    /**
     * isUploadingImage becomes true when a picked file is handed to the page, and it is cleared by
     * switchingTabs or the next proposed visit. Together with isSelectingFileUpload it keeps
     * restartedView from reloading the page during a file pick.
     */
    private boolean isUploadingImage = false;
    private boolean isSelectingFileUpload = false;
    /**
     * True between onStart and onStop. The error callbacks ignore failures that arrive while the
     * fragment is not visible.
     */
    private boolean isViewVisible = false;
    /**
     * Set from outside through setTransitioningToLogin and cleared in onPause. While it is true,
     * restartedView skips the reload.
     */
    private boolean isTransitioningToLogin;
    /**
     * Set only by a restoring loadTurbolinks and reset at the end of every visitCompleted, so it
     * affects just the first completion after a restore.
     */
    private boolean didRestoreContent = false;
    /**
     * Maps a tab key to the view created for that tab, so returning to a tab reuses its view and
     * page.
     */
    private Map<String, TurbolinksView> savedTurbolinksViewMap;
    public static final int PERMISSION_EXTERNAL = 2000;
    /**
     * Both receivers are non-null only while a 401 handshake waits for a reply, and each handler
     * unregisters both of them.
     */
    private BroadcastReceiver revisitLinkBroadcastReceiver;
    private BroadcastReceiver showAuthenticationErrorBroadcastReceiver;

    /**
     * Set by getCameraIntent to "file:" plus the absolute path of the camera output file, and
     * cleared after each Lollipop chooser result.
     */
    private String photoPath;
    private ValueCallback<Uri> imageBeforeLollipopCallback;
    private ValueCallback<Uri[]> imagePathCallback;
    /**
     * Installed on the session web view only between onResume and onPause, so file inputs are
     * handled only while the fragment is resumed.
     */
    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // The callback is stored so that onActivityResult or externalStorageReadPermission can
            // answer it later.
            imagePathCallback = filePathCallback;

            // Set before the chooser opens so that restartedView, which runs when the screen comes
            // back, does not reload the page and lose the pending file input.
            isSelectingFileUpload = true;
            // Permission check:
            if (CommonUtils.isReadExternalPermissionGranted(getActivity(), PERMISSION_EXTERNAL)
                    && CommonUtils.isWriteExternalPermissionGranted(getActivity(), PERMISSION_EXTERNAL)) {
                // If either check reports false, the chooser is not opened here.
                // externalStorageReadPermission then opens it or answers the callback with null.
                openFileUploadChooser();
            }

            // Returning true tells the WebView that the app handles this request, so the stored
            // callback has to receive a value later, even if that value is null.
            return true;
        }
    };

    public TurboLinksFragment() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept because createTurbolinksView looks up the container inside it.
        View v = inflater.inflate(R.layout.activity_turbolinks_fragment, container, false);
        this.fragmentView = v;

        // append app info to UA string
        WebView tlWebView = TurbolinksSession.getDefault(getActivity()).getWebView();
        if(tlWebView != null) {
            String userAgentInfo = tlWebView.getSettings().getUserAgentString();
            PackageInfo pInfo;
            // This fixed fallback is used only if the package lookup below throws.
            String appVersion = "3.1.3";
            try {
                pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                appVersion = pInfo.versionName;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // The version is appended to the existing string, so a user agent of X becomes "X
            // AndroidPeriodTrackerApp/<versionName>".
            userAgentInfo = userAgentInfo + " AndroidPeriodTrackerApp/" + appVersion;
            tlWebView.getSettings().setUserAgentString(userAgentInfo);

            DisplayLogger.instance().debugLog(true, TAG, "onCreateView-->" + nativeAppInterface);

            // This registers whatever nativeAppInterface holds at this moment, so
            // createNativeAppInterfaceWithHandler must run before the view is created.
            // onDestroyView removes the same name.
            tlWebView.addJavascriptInterface(nativeAppInterface, "NativeAppInterface");
        }

        // handle case where to load from intent string
        Bundle fragmentArguments = getArguments();
        if (fragmentArguments != null) {
            // A non-empty url_string argument loads at once into a view stored under the key
            // "following", and a later createTurbolinksView call with that key reuses it.
            String urlLocation = fragmentArguments.getString("url_string");
            if (urlLocation != null && urlLocation.length() > 0) {
                createTurbolinksView("following");
                loadTurbolinks(urlLocation,false);
            }
        }

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The map is created here, so onCreate must run before any createTurbolinksView call.
        this.savedTurbolinksViewMap = new HashMap();
        this.location = null;

        // Clears the web cache and cold-boots the current default session, then drops it, so the
        // next getDefault call builds a new session.
        TurbolinksSession.getDefault(this.getActivity()).getWebView().clearCache(true);
        TurbolinksSession.getDefault(this.getActivity()).resetToColdBoot();
        TurbolinksSession.resetDefault();

        this.location = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause detaches the client again, so file requests are served only while the fragment
        // is resumed.
        TurbolinksSession.getDefault(getActivity()).getWebView().setWebChromeClient(webChromeClient);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.isViewVisible = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        this.isViewVisible = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A flagged login transition lasts only until the fragment next pauses.
        this.isTransitioningToLogin = false;
        TurbolinksSession.getDefault(getActivity()).getWebView().setWebChromeClient(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the interface under the same name that onCreateView used to add it.
        TurbolinksSession.getDefault(getActivity()).getWebView().removeJavascriptInterface("NativeAppInterface");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs before the interface is destroyed, while the session web view can still be reached.
        disconnectPusher();
        if(nativeAppInterface != null) {
            nativeAppInterface.destroy();
            nativeAppInterface = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lollipop and later deliver a Uri[] callback. Older versions use the single-Uri callback,
        // which is handled in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(requestCode == LOLI_UPLOAD_FILE_REQUEST_CODE) {
                if(resultCode == Activity.RESULT_OK) {
                    // Without a stored callback there is nothing to answer, and photoPath is left
                    // as it is.
                    if (null == imagePathCallback) {
                        return;
                    }
                    Uri[] results = null;
                    // A camera capture written to EXTRA_OUTPUT comes back with no data Intent, or
                    // one without data. The file path recorded by getCameraIntent is then the only
                    // way to find the photo.
                    if(data == null) {
                        // Check for photo path
                        if(photoPath != null) {
                            // photoPath already carries the "file:" scheme, so Uri.parse gives a
                            // file URI that the page can read.
                            Uri mediaUri = Uri.parse(photoPath);
                            results =  new Uri[]{ mediaUri };
                        }

                    } else {
                        // A gallery pick returns its content URI here. A data Intent with no data
                        // string falls back to the camera file.
                        String dataString = data.getDataString();

                        if (dataString != null) {
                            results = new Uri[]{ Uri.parse(dataString) };
                        } else if (photoPath != null) {
                            results = new Uri[]{ Uri.parse(photoPath) };
                        }
                    }
                    // This keeps restartedView from reloading the page while the chosen file is
                    // handed to it.
                    isUploadingImage = true;
                    // results can still be null when neither source gave a URI, and the page then
                    // sees no file chosen. The callback and path are cleared so that the next
                    // chooser starts fresh.
                    imagePathCallback.onReceiveValue(results);
                    imagePathCallback = null;
                    photoPath = null;

                } else if(resultCode == Activity.RESULT_CANCELED) {
                    if (imagePathCallback != null)
                        imagePathCallback.onReceiveValue(null);
                    imagePathCallback = null;
                    photoPath = null;
                    isSelectingFileUpload = false;
                }
            }

        } else {
            // Only an OK result with the pre-Lollipop code takes this path. Every other result
            // answers the old-style callback with null.
            if (requestCode == UPLOAD_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                if (null == imageBeforeLollipopCallback) {
                    return;
                }

                Uri result = null;
                if(data != null) {
                    // The upload flag is set only when an Intent came back, even though the
                    // callback is answered in both cases.
                    isUploadingImage = true;
                    result = data.getData();
                }
                imageBeforeLollipopCallback.onReceiveValue(result);
                imageBeforeLollipopCallback = null;

            } else {
                imageBeforeLollipopCallback.onReceiveValue(null);
                imageBeforeLollipopCallback = null;
            }
        }
    }

    /**
     * Builds the object that onCreateView exposes to page scripts as NativeAppInterface, so it
     * must be called before the view is created.
     */
    public void createNativeAppInterfaceWithHandler(Handler responseHandler) {
        nativeAppInterface = new NativeAppInterface();
        nativeAppInterface.setResponseHandler(responseHandler);
    }

    private void openFileUploadChooser() {
        // Picks openable image content. The camera, if available, is added as an extra option in
        // the same chooser.
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent[] intentArray;
        // getCameraIntent also records photoPath as a side effect, which onActivityResult needs,
        // so it runs before the chooser starts.
        Intent cameraIntent = getCameraIntent();
        if (cameraIntent != null) {
            intentArray = new Intent[]{ cameraIntent };
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        // With no camera intent an empty array is passed, and the chooser shows only the content
        // pickers.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, LOLI_UPLOAD_FILE_REQUEST_CODE);
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return imageFile;
    }

    private Intent getCameraIntent() {
        Intent takePictureIntent = null;
        // Without camera hardware the method returns null and the chooser offers no camera.
        if (CommonUtils.hasCameraHardware(getActivity())) {
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure this device can take pictures
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    // If file creation throws, photoFile stays null and the intent is dropped
                    // below.
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", photoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // photoPath is set only after the file exists, with a "file:" prefix so that
                    // onActivityResult can parse it straight into a URI.
                    photoPath = "file:" + photoFile.getAbsolutePath();

                    // With EXTRA_OUTPUT the camera writes into this file, which is why the result
                    // can come back without data.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                } else {
                    // A failed file creation removes the camera option rather than offering a
                    // capture with nowhere to save it.
                    takePictureIntent = null;
                }

            }
        }

        return takePictureIntent;
    }

    /*
     * TurbolinksAdapter Methods
     */
    @Override
    public void onPageFinished() {}

    /**
     * Network errors go to handleError only while the fragment is visible.
     */
    @Override
    public void onReceivedError(int errorCode) {
        DisplayLogger.instance().debugLog(true, TAG, "onReceivedError");
        if(this.isViewVisible) {
            handleError(errorCode);
        }
    }

    @Override
    public void pageInvalidated() {}

    @Override
    public void requestFailedWithStatusCode(int statusCode) {
        // HTTP failures share the visibility check, and a 401 here starts the authentication
        // handshake in handleError.
        DisplayLogger.instance().debugLog(true, TAG, "requestFailedWithStatusCode");
        if(this.isViewVisible) {
            handleError(statusCode);
        }
    }

    @Override
    public void visitCompleted() {
        DisplayLogger.instance().debugLog(true, TAG, "visitCompleted-->");

        WebView tlWebView = TurbolinksSession.getDefault(getActivity()).getWebView();
        if(tlWebView != null) {
            DisplayLogger.instance().debugLog(true, TAG, "visitCompleted-->" + tlWebView.getUrl());
            String webUrl = tlWebView.getUrl();

            // The whole query must equal "action=logout", ignoring case, so a URL with the query
            // "a=1&action=logout" does not match.
            Uri uri = Uri.parse(tlWebView.getUrl());

            if(uri != null && uri.getQuery() != null
                    && uri.getQuery().equalsIgnoreCase("action=logout")) {
                // After a server logout the flag is cleared, the session is cold-booted and the
                // host is told through TURBO_LINKS_NATIVE_LOGOUT_DONE.
                UserAccountEngine.shouldSocialProcessLoggedOut = false;
                rebootTLSession();
                LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(new Intent("TURBO_LINKS_NATIVE_LOGOUT_DONE"));
            }
            // Following Icon Removal
            else if(webUrl.contains("following.php") && !didRestoreContent){
                LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(new Intent("RemoveFollowingHighlightNotification"));
            }
            // Chat Icon Removal
            else if(webUrl.contains("chats.php") && !didRestoreContent){
                LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(new Intent("RemoveChatHighlightNotification"));
            }
        }

        // Reset after every completion, so only the first completion after a restore is skipped.
        didRestoreContent = false;
    }

    @Override
    public void visitProposedToLocationWithAction(String location, String action) {
        DisplayLogger.instance().debugLog(true, TAG, "visitProposedToLocationWithAction-->" + location);
        DisplayLogger.instance().debugLog(true, TAG, "visitProposedToLocationWithAction-->" + action);
        Intent i;
        Uri locationUri = Uri.parse(location);
        // Matched by prefix, so any URL that starts with the social host string stays in
        // Turbolinks.
        if(location.startsWith(CommonUtils.getWebSocialUrlHost())) {
            // 'advance' stacks a new TurboLinksActivity for the URL, and 'replace' reloads in this
            // fragment. Any other action on a host URL does nothing.
            if(action.equalsIgnoreCase("advance")){
                i = new Intent(getActivity(), TurboLinksActivity.class);
                i.putExtra(INTENT_URL,location);
                i.putExtra("authenticated_status", isAuthenticated);
                startActivity(i);
            } else if(action.equalsIgnoreCase("replace")) {
                loadTurbolinks(location, false);
            }
        }
        else if (locationUri.getScheme().contains("ptracker")) {
            Intent broadcastIntent;

            // Launch new account screen to allow user to sign up
            if (locationUri.getHost().equalsIgnoreCase("sign_up")) {
                // Each login or signup path first broadcasts TURBO_LINKS_NATIVE_LOGIN and then
                // starts its screen through the activity, so the result reaches the host with a
                // SOCIAL_* code.
                broadcastIntent = new Intent("TURBO_LINKS_NATIVE_LOGIN");
                LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(broadcastIntent);

                i = new Intent(getActivity(), ActivityNewAccount.class);
                i.putExtra("from_social_signup",true);
                getActivity().startActivityForResult(i, SOCIAL_SIGNUP_REQUEST);
            }
            // Launch password login screen
            else if (locationUri.getHost().equalsIgnoreCase("login_in")) {
                broadcastIntent = new Intent("TURBO_LINKS_NATIVE_LOGIN");
                LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(broadcastIntent);
                i = new Intent(getActivity(), ActivitySocialLogin.class);
                i.putExtra("presented", true);

                getActivity().startActivityForResult(i, SOCIAL_LOGIN_REQUEST);
            }

            // Launch intro signup/login screen
            else if (locationUri.getHost().equalsIgnoreCase("login_in_or_sign_up")) {

                broadcastIntent = new Intent("TURBO_LINKS_NATIVE_LOGIN");
                LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(broadcastIntent);
                i = new Intent(getActivity(), ActivitySignupLogin.class);
                i.putExtra("from_social_signup",true);

                getActivity().startActivityForResult(i, SOCIAL_SIGNUP_REQUEST);
            }
            // If pending activation, re-send activation flow
            else if (locationUri.getHost().equalsIgnoreCase("resend_activation")) {
                // Resending activation only sends a broadcast. No screen is started here.
                broadcastIntent = new Intent("TURBO_LINKS_REQUEST_RESEND");
                LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(broadcastIntent);
            }
            // User wants to use a different account: show the signup/login screen
            else if (locationUri.getHost().equalsIgnoreCase("login_with_different_account")) {
                broadcastIntent = new Intent("TURBO_LINKS_NATIVE_LOGIN");
                LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(broadcastIntent);
                i = new Intent(getActivity(), ActivitySignupLogin.class);
                i.putExtra("from_social_signup",true);
                getActivity().startActivityForResult(i, SOCIAL_SIGNUP_REQUEST);
            }
            // Log out of the account
            else if (locationUri.getHost().equalsIgnoreCase("logout")) {
                // Opens a confirmation dialog. The logout itself runs only if the user confirms.
                this.logout();
            }
            // Hide following onboarding after user has interacted with it
            else if (locationUri.getHost().equalsIgnoreCase("hide_following_onboarding")) {
                // Each onboarding host records that its onboarding was shown and then replaces the
                // current page with the matching tab page.
                ApplicationPeriodTrackerLite.setHasShownFeedOnboard();
                visitLink(CommonUtils.getWebSocialUrlStringWithMethod("following.php"),"replace");
            }
            // Hide groups onboarding after user has interacted with it
            else if (locationUri.getHost().equalsIgnoreCase("hide_groups_onboarding")) {
                ApplicationPeriodTrackerLite.setHasShownGroupOnboard();
                visitLink(CommonUtils.getWebSocialUrlStringWithMethod("group_menu.php"),"replace");
            }
            // Hide chats onboarding after user has interacted with it
            else if (locationUri.getHost().equalsIgnoreCase("hide_chats_onboarding")) {
                ApplicationPeriodTrackerLite.setHasShownChatOnboard();
                visitLink(CommonUtils.getWebSocialUrlStringWithMethod("chats.php"),"replace");
            }
            // read the contacts the user can invite
            else if (locationUri.getHost().equalsIgnoreCase("invite_friends")) {
                // Checks the contacts permission first. The contacts are read only if it is
                // already granted.
                showContacts();
            }
        } else if (location.contains("community-guidelines")) {
            i = new Intent(getActivity(), ActivityCommunityGuidelines.class);
            startActivity(i);
        } else {
            // Load external links in a separate webview
            i = new Intent(getActivity(), CommonWebViewActivity.class);
            i.putExtra("external_url",location);
            startActivity(i);
        }

        // Any proposed visit ends the upload state, so restartedView will reload the page again
        // afterwards.
        isUploadingImage = false;
    }

    /*
     * Utility Methods
     */
    private void loadTurbolinks(String locationURLString, boolean hasPreviousSavedStatus) {
        
        DisplayLogger.instance().debugLog(true, TAG, "loadTurbolinks-->" + locationURLString);
        // loading social url
        if(hasPreviousSavedStatus) {
            // Restoring sets didRestoreContent, so visitCompleted skips the highlight broadcasts,
            // and asks the session to show its cached snapshot.
            this.didRestoreContent = true;
            TurbolinksSession.getDefault(getActivity())
                    .activity(getActivity())
                    .adapter(this)
                    .restoreWithCachedSnapshot(true)
                    .view(this.turbolinksView)
                    .visit(locationURLString);
        } else {
            //Visit the URL in the same session you started
            TurbolinksSession.getDefault(getActivity())
                    .activity(getActivity())
                    .adapter(this)
                    .view(this.turbolinksView)
                    .visit(locationURLString);
        }

        // location is recorded when the visit starts, whatever its outcome, so the 401 handshake
        // and restartedView revisit this URL.
        this.location = locationURLString;
    }

    /**
     * Swaps in the view kept for the tab key and then starts a fresh visit, not a restore.
     */
    public void visitLinkFromTabClick(String location, String key) {
        DisplayLogger.instance().debugLog(true, TAG, "visitLinkFromTabClick-->" + location);
        createTurbolinksView(key);
        loadTurbolinks(location, false);
    }

    /**
     * Binds this adapter and the current view before the session is asked to propose the visit.
     * The onboarding hosts call this with 'replace'.
     */
    public void visitLink(String location, String action) {
        TurbolinksSession.getDefault(getActivity())
                .activity(getActivity())
                .adapter(this)
                .view(turbolinksView)
                .visitProposedToLocationWithAction(location, action);
    }

    private void handleError(int code) {
        if(code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Both receivers are removed before they are registered again, so repeated 401s leave
            // one of each registered.
            cleanupRevisitReceiver();
            cleanupAuthenticationErrorReceiver();
            createRevisitLinkReceiver();
            createAuthenticationErrorReceiver();
            // The broadcast is sent after the receivers are registered, so a reply sent at once is
            // not missed.
            broadcastAuthenticationError();
        }
        else {
            // Every code except 401 goes straight to an error dialog.
            showErrorMessage(code);
        }
    }

    private void showErrorMessage(int code) {
        DisplayLogger.instance().debugLog(true, TAG, "showErrorMessage-->" + code);
        try{
            // Check for no internet:
            if(!ApplicationPeriodTrackerLite.hasInternetConnection()) {
                showNoInternetDialog();
            }
            // 404 error
            else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                showAlertDialogWithOKButton(getString(R.string.social_404_error));
            }
            // 401 error
            else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                showAlertDialogWithOKButton(getString(R.string.social_401_error));
            }
            //  all other errors
            else {
                // For example, code 500 shows the error string, a space, and then "500".
                String errorMessage = getString(R.string.error) + " " + (String.valueOf(code));
                showAlertDialogWithOKButton(errorMessage);
            }

        }catch (Exception e) {

        }

    }

    private void showContacts() {

        // When permission is already granted, the contacts are read at once. Otherwise the
        // permission is requested and nothing is read here.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestContactsPermissions();
        } else {
            startReadingContacts();
        }

    }

    private void requestContactsPermissions() {

        // When permission is not granted by user, show them message why this permission is needed.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                android.Manifest.permission.READ_CONTACTS)) {

            // Show dialog explaining why we need this permission
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String text = getString(R.string.social_invite_friends);
            builder.setMessage(text);

            builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{android.Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

            // No explanation needed, we can request the permission.
        } else {

            // Permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.READ_CONTACTS},
                    MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        }

    }

    /*
     * ContentResolver & Loader Methods for Contacts accessing
     */

    public void startReadingContacts() {

        // A filled cache is broadcast again without a query. An empty result from an earlier load
        // therefore queries again next time.
        if(contactsList.size() > 0) {//re-use info first
            broadcastContacts();
        } else {
            // No contacts loaded yet, start the loader
            getLoaderManager().initLoader(ALL_CONTACTS_ID_LOADER, null, this);
        }
    }

    /**
     * Returns the field itself, which each details load clears and refills.
     */
    public ArrayList<Map<String, String>> getContactsList() {
        return this.contactsList;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null for the details loader when there are no lookup keys.
        CursorLoader cursorLoader = null;
        switch (id){
            case ALL_CONTACTS_ID_LOADER:
                // All columns of every contact are read, but only the lookup key is used, to build
                // the arguments for the details query.
                cursorLoader = new CursorLoader(getActivity(), ContactsContract.Contacts.CONTENT_URI, null,
                        null
                        , null
                        ,null);
                break;
            case DETAILS_CONTACTS_ID_LOADER:

                Uri contentUri = ContactsContract.Data.CONTENT_URI;
                // args must carry LOOKUP_KEY, and only onLoadFinished supplies it.
                String[] lookupKeys = args.getStringArray("LOOKUP_KEY");
                // With zero contacts no details query runs. The keys are those of every contact,
                // so the rows are picked by kind, names and emails, and not by one bound key per
                // contact, which would pass SQLite's limit of 999 variables.
                if(lookupKeys.length > 0) {
                    // With makePlaceholders(2) the selection reads "MIMETYPE IN (?,?)", bound to
                    // the structured-name and email item types.
                    String selection =
                            ContactsContract.Data.MIMETYPE + " IN "
                                    + "("
                                    + makePlaceholders(2)
                                    + ")";
                    cursorLoader = new CursorLoader(getActivity(), contentUri,
                            null,
                            selection,
                            new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                            null);
                }
                break;

        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The loader id tells which query produced the cursor, and a null cursor is ignored.
        int loaderID = loader.getId();
        if(data != null) {
            switch (loaderID) {
                case ALL_CONTACTS_ID_LOADER :
                    int index = 0;
                    // The array is sized to the row count and filled in cursor order.
                    String[] lookupKeys = new String[data.getCount()];
                    while (data.moveToNext()) {
                        String lookupKey = data.getString(data.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                        lookupKeys[index++] = lookupKey;
                    }

                    Bundle args = new Bundle();
                    args.putStringArray("LOOKUP_KEY", lookupKeys);
                    // Chains the second query, restarted on each new load of the contacts.
                    getLoaderManager().restartLoader(DETAILS_CONTACTS_ID_LOADER, args, this);

                    break;
                case DETAILS_CONTACTS_ID_LOADER:

                    // Rows are grouped by raw contact id, used as a string key, so all name and
                    // email rows of one raw contact fill one map.
                    Map<String, Map<String, String>> contactRefMap = new HashMap<>();
                    Map<String, String> contactDict;

                    while((data.moveToNext())) {
                        // Grouping uses the raw contact id, so a person stored in two accounts
                        // yields two entries.
                        long contactId = data.getLong(data.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                        contactDict = contactRefMap.get(String.valueOf(contactId));

                        if(contactDict == null) {
                            contactDict = new HashMap<>();
                            contactRefMap.put(String.valueOf(contactId), contactDict);
                        }

                        String mimeType = data.getString(data.getColumnIndex(ContactsContract.Data.MIMETYPE));
                        // Missing name parts are stored as empty strings, so a map has both name
                        // keys once any name row has been seen.
                        if(mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                            String firstName = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                            String lastName = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));

                            if(firstName == null) {
                                firstName = "";
                            }

                            contactDict.put("first_name", firstName);

                            if(lastName == null){
                                lastName = "";
                            }

                            contactDict.put("last_name", lastName);

                        } else if(mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                            String email = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            // Empty emails are skipped. A later email row overwrites an earlier
                            // one, so each entry keeps the last email read.
                            if(email!= null && email.length() > 0) {
                                contactDict.put("email_address", email);
                            }
                        }
                    }

                    // The list is rebuilt with only the maps that have an email. For example, raw
                    // contact 5 with a name and an email is kept, and raw contact 6 with only a
                    // name is dropped.
                    this.contactsList.clear();
                    for(Map<String, String> mapEntry : contactRefMap.values()) {
                        if(mapEntry.get("email_address") != null) {
                            this.contactsList.add(mapEntry);
                        }
                    }

                    // The broadcast is sent only after the list is complete.
                    broadcastContacts();
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    //creates a string with required placeholders for content resolver to search certain keys from the given strings
    private String makePlaceholders(int len) {
        // The capacity of 2*len-1 matches the output length. For len 2 the result is "?,?", which
        // has 3 characters.
        StringBuilder sb = new StringBuilder(len * 2-1);
        sb.append("?");
        for (int i = 1; i < len; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /*
     * Utility Methods
     */
    private void broadcastContacts() {
        // The intent carries no extras. The list itself is public through getContactsList.
        Intent broadcastIntent = new Intent("TURBO_LINKS_SEND_CONTACTS");
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(broadcastIntent);
    }

    private void showNoInternetDialog() {
        String msg = getString(R.string.no_internet_text);
        showAlertDialogWithOKButton(msg);
    }

    /**
     * Shows a titled dialog with a single OK button that only closes it. If showing the dialog
     * throws, the error is dropped.
     */
    private void showAlertDialogWithOKButton(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error));
        builder.setMessage(message);
        builder.setNeutralButton(getString(R.string.button_ok), null);

        AlertDialog dialog = builder.create();
        try{
            dialog.show();
        }catch (Exception ex){

        }
    }

    /**
     * The message depends on whether TTC mode is on. Cancel does nothing.
     */
    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if(TTCManager.isTTCModeEnabled()) {
            builder.setMessage(getString(R.string.logging_out_message_with_ttc));
        } else {
            builder.setMessage(getString(R.string.logging_out_message));
        }

        builder.setPositiveButton(getString(R.string.logout_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A non-standard app mode logs out the companion through the partner engine. The
                // standard mode logs out the user account.
                if(ApplicationPeriodTrackerLite.getAppMode() != ApplicationPeriodTrackerLite.STANDARD_APP_MODE){
                    PartnerWebServiceEngine.getInstance().logoutCompanion();
                }
                else {
                    UserAccountEngine.logoutFromAccount();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.button_cancel),null);
        AlertDialog dialog = builder.create();
        try {
            dialog.show();
        } catch(Exception e){

        }
    }

    /**
     * onPause clears this flag again.
     */
    public void setTransitioningToLogin(boolean isTransitioningToLogin) {
        this.isTransitioningToLogin = isTransitioningToLogin;
    }

    /**
     * Cold-boots the current default session. visitCompleted calls it after a logout page loads.
     */
    public void rebootTLSession() {
        TurbolinksSession.getDefault(getActivity()).resetToColdBoot();
    }

    /**
     * Finishes a file request that onShowFileChooser left waiting for storage permission, by
     * opening the chooser or answering null.
     */
    public void externalStorageReadPermission(boolean isGranted) {
        if(isGranted) {
            openFileUploadChooser();
        } else {
            imagePathCallback.onReceiveValue(null);
            imagePathCallback = null;
        }

    }

    /**
     * Called when the screen comes back. With no upload in progress it restores the last location
     * from the cache, unless a login transition is flagged.
     */
    public void restartedView() {
        DisplayLogger.instance().debugLog(true, TAG, "-->restartedView");
        // For example, after a gallery pick isSelectingFileUpload and isUploadingImage are both
        // true, so the page is kept and only its URL is recorded.
        if(!isUploadingImage && !isSelectingFileUpload) {
            if(!isTransitioningToLogin) {
                loadTurbolinks(this.location, true);
            }
        } else {

            // keep the web view's current url as location after a file upload
            if(TurbolinksSession.getDefault(getActivity()).getWebView() != null) {
                // The current URL becomes location, so the next restore shows the page the upload
                // left open.
                this.location = TurbolinksSession.getDefault(getActivity()).getWebView().getUrl();
            }

            // Only the selection flag is cleared here. isUploadingImage stays set until
            // switchingTabs or the next proposed visit.
            isSelectingFileUpload = false;
        }
    }

    public void setIsAuthenticated(boolean status) {
        this.isAuthenticated = status;
    }

    /**
     * Ends the upload state, so the next restartedView reloads the page.
     */
    public void switchingTabs() {
        isUploadingImage = false;
    }

    public String getCurrentLocation() {
        return this.location;
    }

    public void disconnectPusher() {

        // Runs the script string from TurbolinksSocialHelper in the session web view through
        // loadUrl, and skips it when the session has no web view.
        if(TurbolinksSession.getDefault(getActivity()).getWebView() != null) {
            String jsString = TurbolinksSocialHelper.getDisconnectPusherJSString();
            DisplayLogger.instance().debugLog(true, "**** TLSocialFragment", "disconnectPusher:jsstring->" + jsString);
            TurbolinksSession.getDefault(getActivity()).getWebView().loadUrl(jsString);
        }

    }

    /*
     * Manages the number of Turbolinks Views for different social tabs
     */
    private void createTurbolinksView(String key) {
        // Needs fragmentView, so this works only after onCreateView.
        LinearLayout tlContainer =
                (LinearLayout) fragmentView.findViewById(R.id.layout_turbolinks_container);

        TurbolinksView savedTLView = savedTurbolinksViewMap.get(key);
        DisplayLogger.instance().debugLog(true, TAG, "createTurbolinksView-->" + savedTLView);
        // A new key gets a fresh view that replaces the current one and is stored under that key.
        // A known key swaps in its saved view. A key whose view is already current changes
        // nothing.
        if (savedTLView == null) {
            if (this.turbolinksView != null) {
                tlContainer.removeView(this.turbolinksView);
                this.turbolinksView = null;
            }

            this.turbolinksView = new TurbolinksView(getActivity());

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            this.turbolinksView.setLayoutParams(layoutParams);

            tlContainer.addView(this.turbolinksView);
            // The view is remembered, so switching back to this tab finds it instead of building a
            // new one.
            setTLViewForTab(key, this.turbolinksView);
        } else if (this.turbolinksView != savedTLView) {
            // The saved view keeps its page state, and only its attachment to the container
            // changes.
            tlContainer.removeView(this.turbolinksView);
            this.turbolinksView = null;
            this.turbolinksView = savedTLView;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            this.turbolinksView.setLayoutParams(layoutParams);

            tlContainer.addView(this.turbolinksView);
        }
    }

    private void setTLViewForTab(String key, TurbolinksView tlViewReference) {
        // A view already stored under the same key is replaced.
        this.savedTurbolinksViewMap.put(key, tlViewReference);
    }

    /*
     * Receivers for authentication error handling
     */
    private void createRevisitLinkReceiver() {
        // When the host answers with RevisitLinkNotification, both receivers are removed and the
        // last location is loaded again.
        revisitLinkBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cleanupRevisitReceiver();
                cleanupAuthenticationErrorReceiver();
                revisitLink();
            }
        };

        IntentFilter filter = new IntentFilter("RevisitLinkNotification");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(revisitLinkBroadcastReceiver, filter);
    }

    private void createAuthenticationErrorReceiver() {
        // When the host answers with ShowAuthenticationAlertNotification, both receivers are
        // removed and the 401 dialog is shown. A missing connection still shows the no-internet
        // dialog first.
        showAuthenticationErrorBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cleanupRevisitReceiver();
                cleanupAuthenticationErrorReceiver();
                showErrorMessage(HttpURLConnection.HTTP_UNAUTHORIZED);
            }
        };

        IntentFilter filter = new IntentFilter("ShowAuthenticationAlertNotification");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(showAuthenticationErrorBroadcastReceiver, filter);
    }

    private void revisitLink() {
        // With no recorded location there is nothing to reload.
        if(this.location != null) {
            loadTurbolinks(this.location, false);
        }
    }

    private void cleanupRevisitReceiver() {
        // Safe to call more than once, because the field is cleared after the receiver is
        // unregistered.
        if (revisitLinkBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(revisitLinkBroadcastReceiver);
            revisitLinkBroadcastReceiver = null;
        }
    }

    private void cleanupAuthenticationErrorReceiver() {
        if (showAuthenticationErrorBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(showAuthenticationErrorBroadcastReceiver);
            showAuthenticationErrorBroadcastReceiver = null;
        }
    }

    private void broadcastAuthenticationError() {
        // Tells the host that a 401 occurred. The host's reply picks one of the two receivers
        // registered in handleError.
        Intent broadcastIntent = new Intent("AuthenticationErrorNotification");
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext())
                .sendBroadcast(broadcastIntent);
    }
}

/*
 * Runs the launch screen and decides where the app goes next. On the deluxe build, an intent
 * carrying exported XML is imported into the database, and RequestHandler passes the result by
 * message to processImport, whose dialog then continues the flow. Otherwise, notification extras
 * may be recorded, a first start opens the get-started screen, and a timer thread waits out the
 * splash time. startNextActivity asks for the passcode when protection is on, and proceedToHome
 * either just finishes or starts a home screen. Request codes 1444 and 1510 tie the started
 * screens back to onActivityResult.
 */
package com.solberix.tracker.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.DataChangeManager;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NotificationsUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class ActivitySplash extends Activity {
    /**
     * Splash duration in milliseconds; the timer threads count up to it in 500 ms steps.
     */
    public static int SPLASH_TIME = 1000;

    /**
     * Only processImport assigns this; onCreate starts a timer only while it is still null.
     */
    private AlertDialog dialog;


    private final RequestHandler requestHandler = new RequestHandler(this);

    /**
     * Holds the activity through a WeakReference, so the handler does not keep it reachable, and a
     * message arriving after it has been collected is dropped.
     */
    private static class RequestHandler extends Handler {

        WeakReference<ActivitySplash> parentReference;

        public RequestHandler(ActivitySplash parent) {
            parentReference = new WeakReference<>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null ||  msg.what == GeneralHttpClient.REQUEST_CANCELLED){
                return;
            }
            ActivitySplash parentActivity = parentReference.get();

            // Only the import message is acted on, and its obj is read as text carrying the
            // result.
            if (parentActivity != null && msg.what == GeneralHttpClient.IMPORT_XML_DATABASE){
                parentActivity.processImport(msg.obj.toString());
            }
        }
    }

    private void processImport(String response){
        // Boolean.valueOf gives true only for the text "true", in any letter case, so every other
        // response counts as a failure.
        final boolean importResult = Boolean.valueOf(response);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySplash.this);
        builder.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The data-change notice is sent only after a successful import; both outcomes go
                // on to startNextActivity once OK is tapped.
                if (importResult){
                    DataChangeManager.databaseHasUpdated();
                }
                startNextActivity();
            }
        });

        if (importResult){
            builder.setTitle(getString(R.string.activity_splash_success))
                    .setMessage(getString(R.string.activity_splash_successfully_imported));
        }
        else{

            builder.setMessage(getString(R.string.activity_restore_custom_dialog_error_import));
        }
        /* Show the alert dialog */
        dialog = builder.show();
    }


    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.activity_splash);

        // Only the deluxe build accepts an exported database; the other branch just checks for a
        // first start.
        if (ApplicationPeriodTrackerLite.isDeluxe()) {
            Intent intent = getIntent();

            boolean importable = intent.getBooleanExtra("deluxe_export", false);
            if (importable) {
                    String xml = intent.getStringExtra("export");

                try
                {
                    // The XML text is written to a temporary file in the app's data folder, then
                    // reopened as a reader for xmlToDatabase, which reports back through
                    // requestHandler.
                    BufferedWriter stream = new BufferedWriter(new FileWriter("/data/data/com.solberix.tracker.deluxe/temp.tmp"));
                    stream.write(xml);
                    stream.flush();
                    stream.close();

                    File temp = new File("/data/data/com.solberix.tracker.deluxe/temp.tmp");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(temp)));
                    ApplicationPeriodTrackerLite.getDatabaseUtilities().xmlToDatabase(reader, requestHandler);
                    temp.delete();

                } catch (IOException e) {
                    e.printStackTrace();
                    // A write or read failure is shown through the same failure dialog, so the
                    // user still reaches startNextActivity.
                    processImport(String.valueOf(false));
                }
                // The import's dialog starts the next screen.
                return;
            }
            else {
                //store all the data received from intent message
                if(intent.getExtras()!=null) {
                    String tag = intent.getStringExtra("tag");

                    // For a notification tag that counts as a social web tag, the tapped flag is
                    // set and every extra is copied key by key into NotificationsUtils.
                    if(NotificationsUtils.isTagSocialWebTag(tag)) {
                        NotificationsUtils.setIsSocialNotificationTapped(true);

                        // getting intent data
                        for (String key : getIntent().getExtras().keySet()) {
                            Object value = getIntent().getExtras().get(key);
                            Log.d("Splash", "Key: " + key + " Value: " + value);
                            NotificationsUtils.setFCMDataDetail(key, value);
                        }
                    }
                }
                // A first start opens the get-started screen under request 1510 and skips the
                // timer; onActivityResult handles what comes back.
                if (ApplicationPeriodTrackerLite.isFirstStart()) {
                    loadGetStartedPage();
                    return;
                }
            }

        }
        else{
            if (ApplicationPeriodTrackerLite.isFirstStart()) {
                loadGetStartedPage();
                return;
            }
        }

        // When a home screen exists and a social notification was tapped, the counter starts at
        // 1000, equal to SPLASH_TIME, so the loop never runs and the next screen starts without
        // waiting. Otherwise, two 500 ms sleeps give one second. An interrupted sleep is not
        // counted, so that step is repeated.
        if((ApplicationPeriodTrackerLite.getIsHomePageCreated())&&(NotificationsUtils.isSocialNotificationTapped())){
            if (dialog == null) {
                Thread splashTimer = new Thread() {
                    @Override
                    public void run() {
                        int waitedTime = 1000;
                        while (waitedTime < SPLASH_TIME) {
                            try {
                                sleep(500);
                                waitedTime += 500;
                            } catch (InterruptedException e) {

                            }
                        }
                        startNextActivity();
                    }
                };
                splashTimer.start();
            }
        }
        else {
            if (dialog == null) {
                Thread splashTimer = new Thread() {
                    @Override
                    public void run() {
                        int waitedTime = 0;
                        while (waitedTime < SPLASH_TIME) {
                            try {
                                sleep(500);
                                waitedTime += 500;
                            } catch (InterruptedException e) {
                            }
                        }
                        startNextActivity();
                    }
                };
                splashTimer.start();
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    private void startNextActivity() {
        Log.d("LOG", "ActSplash protected:" + ApplicationPeriodTrackerLite.isPasswordProtected());
        // State 3 and request 1444 ask ActivitySetPasscode for the passcode; only
        // RESULT_PASSCODE_OK goes on to home.
        if (ApplicationPeriodTrackerLite.isPasswordProtected()) {
            Intent i = new Intent(this, ActivitySetPasscode.class);
            i.putExtra("state", 3);
            startActivityForResult(i, 1444);
        }
        else {
            proceedToHome();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("LOG", "ActSplash" + requestCode + ":" + resultCode);
        // Request 1510 returns from the get-started screen. Only result 1500 opens home; any other
        // result leaves the splash screen in place.
        if (requestCode == 1444) {
            if (resultCode == ActivitySetPasscode.RESULT_PASSCODE_OK) {
                proceedToHome();
            }
        } else if (requestCode == 1510) {
            if (resultCode == 1500) {
                Log.d("ActivitySplash","onActivityResult");
                loadHomeActivity();
            }
        }
    }

    /**
     * Reads the app-wide flag recording that a home screen has been created.
     */
    private boolean shouldResumeExistingHome() {
        DisplayLogger.instance().debugLog(true, "ActivitySplash", "shouldResumeExistingHome");
        return ApplicationPeriodTrackerLite.getIsHomePageCreated();
    }

    private void proceedToHome() {
        DisplayLogger.instance().debugLog(true, "ActivitySplash", "proceedToHome");
        // If a home screen was already created, this screen only finishes and no new home is
        // started.
        if (shouldResumeExistingHome()) {
            finish();
        } else {
            loadHomeActivity();
        }
    }

    private void loadHomeActivity() {
        Intent intent = new Intent(this, ActivityHome.class);
        startActivity(intent);
        // Finishing removes the splash screen, so pressing back from home does not return to it.
        finish();
    }

    private void loadGetStartedPage() {
        Intent i = new Intent(this, ActivityGetStarted.class);
        startActivityForResult(i, 1510);
    }
}

/*
 * Settings hub: each click handler opens a settings screen, and each resume refreshes which rows
 * are shown and the on or off values beside them. Outside deluxe mode it also shows an ad area,
 * creating the ad view once and resuming it on later visits, plus a consent row under the
 * conditions in processAdPersonalizationRowAppearance. The trying-to-conceive row appears only
 * when TTCManager allows it, and the data share row only when the language is English. Screens
 * opened for a result can close this one: the backup screen through RESTORE_CODE, and the data
 * share and TTC screens through request code 10001.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.partner.ActivityDataShareSettings;
import com.solberix.tracker.ttc.activity.ActivitySettingsTTC;
import com.solberix.tracker.utils.BadgeView;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.NotificationsUtils;

public class ActivitySettings extends SuperActivity {

    /**
     * Serves both as the request code for ActivityBackup and as the result code that makes this
     * screen finish.
     */
    private static final int RESTORE_CODE = 3000;
    /**
     * Created on the first resume outside deluxe mode and kept for the life of the activity; stays
     * null in deluxe mode.
     */
    private PublisherAdView adView;
    private BadgeView activateAccountBadgeView;
    /**
     * Cached in onCreate; logFirebaseAnalyticsEvent relies on it, so it must not be called before
     * onCreate.
     */
    private FirebaseAnalytics firebaseAnalyticsInstance;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        firebaseAnalyticsInstance = FirebaseAnalytics.getInstance(this);

        activateAccountBadgeView = findViewById(R.id.badgeview_activate_account);
        // The badge always carries the number 1; updateValues decides on each resume whether it is
        // visible.
        activateAccountBadgeView.updateBadgeNumber(1);

    }

    @Override
    public void onDestroy() {
        // The ad view is destroyed only when isLite reports true; the null check covers deluxe
        // mode, where no ad view is created.
        if (ApplicationPeriodTrackerLite.isLite()) {
            if (adView != null) {
                adView.destroy();
            }

        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();


        // Deluxe mode hides the export row and its separator; all other modes show the ad area
        // instead.
        if (ApplicationPeriodTrackerLite.isDeluxeMode()) {

            findViewById(R.id.deluxe_export_layout).setVisibility(View.GONE);
            findViewById(R.id.export_separator).setVisibility(View.GONE);

        } else {

                /*Handle the display of the user consent row*/
            LinearLayout adsLayout = findViewById(R.id.advertisement_layout);
            adsLayout.setVisibility(View.VISIBLE);
            processAdPersonalizationRowAppearance();

            // The first resume builds the ad view, centers it at the bottom, asks for an ad only
            // when the application supplies a request, and adds it to the layout; with no request
            // the view is still added but loads nothing.
            if (adView == null) {
                adView = DFPAdViewHelper.getSharedInstance().getAdView(this, DFPAdViewHelper.getSharedInstance().getAdID(true));

                RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                adParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                adView.setLayoutParams(adParams);

                PublisherAdRequest adRequest = ApplicationPeriodTrackerLite.getAdRequest();

                if (adRequest != null) {
                    adView.loadAd(adRequest);
                }
                adsLayout.addView(adView);

            } else {
                // Later resumes reuse the existing view, so it is never added to the layout twice.
                adView.resume();
            }

        }

        View ttcView = findViewById(R.id.trying_to_conceive);
        View separatorView = findViewById(R.id.include_separator_ttc);
        if (TTCManager.canShowTTC()) {
            ttcView.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.VISIBLE);
        } else {
            ttcView.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
        }

        if (CommonUtils.isLanguageEnglish()) {

            findViewById(R.id.layout_data_share).setVisibility(View.VISIBLE);
            findViewById(R.id.include_separator_datashare).setVisibility(View.VISIBLE);
        } else {

            findViewById(R.id.layout_data_share).setVisibility(View.GONE);
            findViewById(R.id.include_separator_datashare).setVisibility(View.GONE);

        }


        // Run last, after row visibility is set, so the values reflect whatever changed in a child
        // screen.
        updateValues();
    }

    @Override
    public void onPause() {
        // Pausing follows the same isLite condition as destroying in onDestroy.
        if (ApplicationPeriodTrackerLite.isLite()) {
            if (adView != null) {
                adView.pause();
            }
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RESTORE_CODE:
                // From ActivityBackup, only a result code equal to RESTORE_CODE closes settings;
                // any other result, including cancel, keeps it open.
                if (resultCode == RESTORE_CODE) {
                    finish();
                }
                break;
            // Code 10001 is shared by the data share and TTC screens; any result other than
            // RESULT_CANCELED finishes settings.
            case 10001:

                if (resultCode != RESULT_CANCELED) {
                    finish();
                }
                break;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void onClickAccount(View v) {

        UserAccountEngine.User_Status loggedInStatus = UserAccountEngine.getStatus();

        // An empty backup email or a logged-out status goes to signup before the other statuses
        // are checked, so an inactive account with no stored email also lands on signup.
        if (ApplicationPeriodTrackerLite.getEmailForBackup().length() == 0 || loggedInStatus == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT) {

            Intent intent = new Intent(this, ActivityGeneralSignup.class);
            startActivity(intent);

        } else {
            // An account that has an email but is inactive goes to the waiting screen instead of
            // backup.
            if (loggedInStatus == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {

                Intent intent = new Intent(this, ActivityBackupAccountWait.class);
                startActivity(intent);


            } else {
                logFirebaseAnalyticsEvent("view_settings_backup", null);

                // Every other status opens the backup screen for a result, handled under
                // RESTORE_CODE.
                loadBackupPage();
            }
        }
    }

    public void securityClick(View v) {

        Intent intent = new Intent(this, ActivitySecurity.class);
        startActivity(intent);

    }

    public void onClickGeneral(View v) {
        Intent intent = new Intent(this, ActivityGeneral.class);
        startActivity(intent);
    }

    public void onClickReport(View v) {
        logFirebaseAnalyticsEvent("view_settings_exportnotes", null);

        Intent intent = new Intent(this, ActivityReports.class);
        startActivity(intent);
    }

    public void onClickDataShare(View v) {

        Intent intent = new Intent(this, ActivityDataShareSettings.class);
        // Opened for result 10001, so a non-cancelled return closes settings.
        startActivityForResult(intent, 10001);

    }

    public void onClickPregnancy(View v) {

        Intent intent = new Intent(this, ActivityPregnancyMode.class);
        startActivity(intent);

    }


    public void appearanceClick(View v) {

        logFirebaseAnalyticsEvent("view_settings_selectskin", null);

        Intent intent = new Intent(this, ActivitySelectSkin.class);
        startActivity(intent);

    }

    public void supportClick(View v) {

        Intent intent = new Intent(this, ActivitySupport.class);
        startActivity(intent);
    }

    public void notificationsClick(View v) {

        Intent intent = new Intent(this, ActivityNotifications.class);
        startActivity(intent);
    }


    public void deluxeExportClick(View v) {

        Intent intent = new Intent(this, ActivitySponsor.class);
        intent.putExtra("from_settings", true);
        startActivity(intent);
    }

    public void faqClick(View v) {
        logFirebaseAnalyticsEvent("view_settings_supportfaq", null);

        Intent intent = new Intent(this, ActivityFAQ.class);
        startActivity(intent);

    }

    public void adsPersonalizationClick(View v) {

        showCustomConsentForm();
    }

    public void onClickTTC(View v) {

        Intent intent = new Intent(this, ActivitySettingsTTC.class);
        // Shares request code 10001 with the data share screen and gets the same handling in
        // onActivityResult.
        startActivityForResult(intent, 10001);

    }

    public void homeClick(View v) {

        onBackPressed();
    }

    @Override
    protected void applySkin() {

        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.layout_settings_titlebar);
        setBackgroundById(R.id.button_settings_home);

    }

    /**
     * Refreshes the value labels beside the rows from stored state; called on every resume so
     * changes made in child screens show on return.
     */
    private void updateValues() {

        TextView pregValue = findViewById(R.id.textview_pregnancy_value);
        // The pregnancy value label is hidden outside deluxe mode; only the label is changed here,
        // not the row.
        pregValue.setVisibility(View.INVISIBLE);
        if (ApplicationPeriodTrackerLite.isDeluxeMode()) {

            pregValue.setText(getString(PregnancyModeManager.isPregnancyMode() ? R.string.on_text : R.string.off_text));
            pregValue.setVisibility(View.VISIBLE);
        }


        TextView securityValue = findViewById(R.id.textview_security_value);
        securityValue.setText(getString((ApplicationPeriodTrackerLite.isPasswordProtected() ? R.string.on_text : R.string.off_text)));

        TextView notificationsValue = findViewById(R.id.textview_notifications_value);
        // Defaults to off and switches to on when any custom alarm exists or any of eighteen
        // stored alarm strings, indices 0 to 5 each for period, fertility and ovulation, is
        // non-empty.
        notificationsValue.setText(getString(R.string.off_text));

        if ((NotificationsUtils.getCustomAlarmsFromPreferences() != null && NotificationsUtils.getCustomAlarmsFromPreferences().size() > 0) || ApplicationPeriodTrackerLite.getAlarmPeriod(0).length() > 0 || ApplicationPeriodTrackerLite.getAlarmPeriod(1).length() > 0 ||
                ApplicationPeriodTrackerLite.getAlarmPeriod(2).length() > 0 || ApplicationPeriodTrackerLite.getAlarmPeriod(3).length() > 0 ||
                ApplicationPeriodTrackerLite.getAlarmPeriod(4).length() > 0 || ApplicationPeriodTrackerLite.getAlarmPeriod(5).length() > 0 ||
                ApplicationPeriodTrackerLite.getAlarmFertility(0).length() > 0 || ApplicationPeriodTrackerLite.getAlarmFertility(1).length() > 0 || ApplicationPeriodTrackerLite.getAlarmFertility(2).length() > 0 ||
                ApplicationPeriodTrackerLite.getAlarmFertility(3).length() > 0 || ApplicationPeriodTrackerLite.getAlarmFertility(4).length() > 0 || ApplicationPeriodTrackerLite.getAlarmFertility(5).length() > 0 ||
                ApplicationPeriodTrackerLite.getAlarmOvulation(0).length() > 0 || ApplicationPeriodTrackerLite.getAlarmOvulation(1).length() > 0 || ApplicationPeriodTrackerLite.getAlarmOvulation(2).length() > 0 || ApplicationPeriodTrackerLite.getAlarmOvulation(3).length() > 0 ||
                ApplicationPeriodTrackerLite.getAlarmOvulation(4).length() > 0 || ApplicationPeriodTrackerLite.getAlarmOvulation(5).length() > 0) {
            notificationsValue.setText(getString(R.string.on_text));

        }

        TextView ttcModeValue = findViewById(R.id.textview_ttc_value);
        DisplayLogger.instance().debugLog(true,"ActivitySettings","updateValues:ttc status->"+TTCManager.isTTCModeEnabled());
        ttcModeValue.setText(getString(TTCManager.isTTCModeEnabled() ? R.string.on_text : R.string.off_text));

        // The badge is hidden only for an active account; inactive, logged out or any other status
        // shows it.
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
            activateAccountBadgeView.setVisibility(View.GONE);
        } else {
            activateAccountBadgeView.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Public wrapper around the cached analytics instance, used by the click handlers with null
     * params.
     */
    public void logFirebaseAnalyticsEvent(String eventName, Bundle params) {

        firebaseAnalyticsInstance.logEvent(eventName, params);
    }

    private void loadBackupPage() {

        Intent intent = new Intent(this, ActivityBackup.class);
        startActivityForResult(intent, RESTORE_CODE);

    }


    /**
     * The consent row shows only when getAdsNeedsToGetConsent returns false and the consent
     * library reports the request location as in the EEA or unknown; if the flag is true the row
     * is hidden without any location check.
     */
    private void processAdPersonalizationRowAppearance() {

        boolean showPersonalizationRow = false;
        boolean adsNeedsToGetConsent = ApplicationPeriodTrackerLite.getAdsNeedsToGetConsent();
        if (!adsNeedsToGetConsent) {

            ConsentInformation consentInformation = ConsentInformation.getInstance(this);
            if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                showPersonalizationRow = true;
            }

        }

        shouldShowPersonalizationRow(showPersonalizationRow);
    }


    /**
     * Shows or hides the consent row and its separator together, so neither is left visible alone.
     */
    private void shouldShowPersonalizationRow(boolean showPersonalizationRow) {

        if (showPersonalizationRow) {
            findViewById(R.id.include_separator_ads_gdpr).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_ads_gdpr).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.include_separator_ads_gdpr).setVisibility(View.GONE);
            findViewById(R.id.layout_ads_gdpr).setVisibility(View.GONE);
        }
    }
}

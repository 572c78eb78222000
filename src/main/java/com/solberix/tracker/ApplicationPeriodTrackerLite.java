/*
 * Serves as the Android Application object and as a static hub for settings and shared state. The
 * constructor stores the instance, and many static methods read or write keys in the private
 * "PeriodTrackerLite" preferences file through it, so they cannot run before Android creates this
 * object. Cycle defaults live in the database helper rather than in preferences;
 * getAverageCycleLength and isFertileDay combine them with PeriodUtils, and
 * startUpdatingWidgetViews draws the results onto home-screen widgets. onCreate records a pause
 * time, registers lifecycle callbacks, starts MMSDK on the lite build and sets up Remote Config.
 * performResumeOperation and performToBackgroundOperation start or stop the engines and native ads
 * and flip the background flag; ad requests and mediation consent are built and held in static
 * fields here as well.
 */
package com.solberix.tracker;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.aerserv.sdk.AerServSdk;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;
import com.solberix.tracker.activity.ActivitySplash;
import com.solberix.tracker.activity.LifecycleHandler;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.PTModulesEngine;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.AmazonClientManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.NewDatabaseUtilities;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationPeriodTrackerLite extends MultiDexApplication
{
	/**
	 * Passed as the first argument to most DisplayLogger.debugLog calls here. Calls that pass a
	 * literal false instead are not affected by this switch.
	 */
	private static final boolean enableLogger = true;	
	public static final String TAG = "PeriodTrackerLite";


	/**
	 * Assigned in the constructor and dereferenced by getSharedPreferences, getStrFromStringsXML
	 * and others, so any of those called while this is still null throws NullPointerException.
	 */
	private static ApplicationPeriodTrackerLite instance;

	
	public static final String TAG_WEIGHT = "weight";
	public static final String TAG_TEMPERATURE = "temperature";
	/**
	 * Read-and-clear flags: isFirstTemp and isFirstWeight report true once, then store false.
	 */
	private static final String TAG_FIRST_TEMP = "first_temp";
	
	private static final String TAG_FIRST_WEIGHT = "first_weight";
	/**
	 * Holds the marker that getVersion returns and then overwrites.
	 */
	private static final String TAG_UPDATE = "tag_update";
	private static final String TAG_FIRST_START = "first_start";
	
	/**
	 * Keys for the recovery question and answer; checkQuestion compares against the stored answer.
	 */
	private static final String TAG_SECRET_QUESTION = "secret_q";
	private static final String TAG_SECRET_ANSWER = "secret_a";
	/**
	 * Boolean lock flag and the stored pin, written together by setPasswordProtect.
	 */
	private static final String TAG_PASSWORD = "password_tag";
	private static final String TAG_PASSWORD_PIN = "password_pin";
	/**
	 * Email, password and login status kept for backup, each stored as a plain string under its
	 * own key.
	 */
	private static final String TAG_ONLINE_USER = "user_o";
	private static final String TAG_LOGIN_STATUS = "user_login_status";
	public static final String TAG_THEME = "tag_theme";

	/**
	 * setBackupSchedule only ever stores "Manual" or "Monthly" under this key.
	 */
	private static final String TAG_SCHEDULE = "schedule";
	private static final String TAG_MON_SUN_CALENDAR = "tag_mon_sun_calendar";
	/**
	 * Year and day values that the monthly backup check stores and reads back; both have fixed
	 * fallback values in their getters.
	 */
	private static final String TAG_MONTH_CHECK_YEAR = "month_check_year";
	private static final String TAG_MONTH_CHECK_DAY_OF_YEAR = "month_check_day_of_month";

	private static final String TAG_PASSWORD_USER = "password_user_new";
	private static final String TAG_BACKUP_STRING = "tag_backup_string";

	private static final String TAG_SHOW_DAY_CYCLE = "tag_show_day_cycle";
	private static final String TAG_SET_LOCALE = "tag_set_locale";

	private static final String TAG_LOCK_LOCALE = "tag_lock_locale";

	private static final String TAG_HIDE_INTIMACY = "tag_hide_intimacy";
	private static final String TAG_HIDE_OVUL_AND_FERTILE = "tag_hide_ovul_and_fertile";

	/**
	 * Used as prefixes: the alarm id is appended, so each alarm id gets its own key.
	 */
	private static final String TAG_ALARM_PERIOD = "tag_alarm_period";
	private static final String TAG_ALARM_FERTILITY = "tag_alarm_fertility";
	private static final String TAG_ALARM_OVULATION = "tag_alarm_ovulation";

	/**
	 * Seven-day check values; both int getters fall back to -2 when nothing is stored.
	 */
	private static final String TAG_SEVEN_DAYS_CHECK = "seven_days_check";
	private static final String TAG_SEVEN_DAYS_CHECK_YEAR = "seven_days_check_year";
	private static final String TAG_SEVEN_DAYS_PERIOD_EXPIRED = "tag_seven_days_period_expired";
	
	/**
	 * Pause timestamp in milliseconds, written at startup by onCreate.
	 */
	public static final String TAG_APP_PAUSE = "tag_app_pause";
	public static final String DELUXE_EXPORT = "deluxe_export";

	public static final String TAG_ALARM_CUSTOM = "tag_alarm_custom";
	
	public static final String TAG_ALARMNAME_CUSTOM = "tag_alarmname_custom";
	
	/**
	 * Theme id returned by getSkin on every non-deluxe build and as the fallback on deluxe.
	 */
	public static final String THEME_DEFAULT = "theme_natureg_";

	private static final String TAG_CLICKED_CALENDAR_ICON_NAME = "tag_clicked_calendar_icon_name";
	

	// For all DB related functions
	private static NewDatabaseUtilities databaseUtilities;

	/**
	 * These three keys go to the database helper's getDbInfo/setDbInfo, not to SharedPreferences.
	 */
	public static final String DEFAULT_PERIOD_LENGTH = "PeriodDaysKey";
	
	public static final String DEFAULT_CYCLE_LENGTH = "DefaultCycleKey";

	public static final String OVULATION = "DefaultOvulationKey";

	/**
	 * Built by the create*AdRequest methods; getAdRequest and getCalendarAdRequest return null on
	 * deluxe whatever these hold.
	 */
	private static PublisherAdRequest publisherAdRequest;
	private static PublisherAdRequest calendarPublisherAdRequest;
	
	/**
	 * Values stored under "app_mode". getAppMode reports DATA_SHARE_APP_MODE as STANDARD_APP_MODE
	 * when the language is not English.
	 */
	public static final int STANDARD_APP_MODE = 0;
	public static final int DATA_SHARE_APP_MODE = 1;
	public static final int COMPANION_APP_MODE = 2;
	
	/**
	 * Starts true, so isFromBackground reports true until the first performResumeOperation clears
	 * it.
	 */
	private static boolean isApplicationFromBackground = true;

	/**
	 * Assigned by initFirebaseRemoteConfig during onCreate; refreshFirebaseRemoteConfig
	 * dereferences it and so depends on that having run.
	 */
	public static FirebaseRemoteConfig mFirebaseRemoteConfig;

	public static String serverType = "Production";
	
	/**
	 * Builds a new twelve-entry array on each call, January at index 0, resolving each name from
	 * string resources in the current locale.
	 */
	public static String[] getMonthsList()
	{
		String arrayMonthNames[] = { 
				getStrFromStringsXML(R.string.january), 
				getStrFromStringsXML(R.string.february),
				getStrFromStringsXML(R.string.march), 
				getStrFromStringsXML(R.string.april),
				getStrFromStringsXML(R.string.may),
				getStrFromStringsXML(R.string.june), 
				getStrFromStringsXML(R.string.july),
				getStrFromStringsXML(R.string.august),
				getStrFromStringsXML(R.string.september),
				getStrFromStringsXML(R.string.october),
				getStrFromStringsXML(R.string.november),
				getStrFromStringsXML(R.string.december)
			};
		
		return arrayMonthNames;
		
	}


	/**
	 * If no pause time was ever stored, the fallback is the current time, so time elapsed since
	 * the pause reads as about zero.
	 */
	public static long getAppPaused()
	{
		return (getSharedPreferences().getLong(TAG_APP_PAUSE, System.currentTimeMillis()));
	}

	@Override
	public void onCreate()
	{

		// The platform's own setup must run first; the calls below use preferences and system
		// services through this object.
		super.onCreate();

		// Stamps the launch time so getAppPaused has a stored value from the start.
		setAppPaused(System.currentTimeMillis());

		// LifecycleHandler is registered here so it receives the lifecycle events of every
		// activity in the process.
		registerActivityLifecycleCallbacks(new LifecycleHandler());

        // MMSDK is initialised only on the lite package. An MMException is printed and startup
        // continues without it.
        if(isLite())
            try {
                MMSDK.initialize(this);
            } catch (MMException e) {
                e.printStackTrace();
            }

        // Remote Config is set up last; resumeTasks later fetches through the instance created
        // here.
        initFirebaseRemoteConfig();
	}
	
	/**
	 * Resolves the resource through the application instance, so the text follows the current
	 * configuration's language.
	 */
	public static String getStrFromStringsXML(int resID)
	{
		return (instance.getString(resID));
	}
	
	/**
	 * Build type is decided only by comparing the package name with the deluxe id.
	 */
	public static boolean isDeluxe()
	{
		return(getInstance().getPackageName().equals("com.solberix.tracker.deluxe"));
	}

	/**
	 * True only for the lite package name, and the result is logged on each call. A package that
	 * is neither lite nor deluxe makes both isLite and isDeluxe return false.
	 */
	public static boolean isLite()
    {
		boolean result=true;

        if(getInstance().getPackageName().equals("com.solberix.tracker.lite"))
	        DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "isLite-> true");
        else
        {
	        DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "isLite-> false");
	        result = false;
        }

        return(result);
    }

	
	/**
	 * Same result as isDeluxe.
	 */
	public static boolean isDeluxeMode()
	{
		return(isDeluxe());
	}
	
	/**
	 * commit writes to disk synchronously before returning, unlike the apply calls used by a few
	 * setters below.
	 */
	public static void setAppPaused(long time)
	{
		getSharedPreferences().edit().putLong(TAG_APP_PAUSE, time).commit();
	}

    /**
     * Android creates the Application once per process, and this assignment is what lets every
     * static helper reach preferences and resources.
     */
    public ApplicationPeriodTrackerLite() 
    {
        instance = this;
    }

    /**
     * The theme is stored on every build, but getSkin only honours it on deluxe.
     */
    public static void setSkin(String theme)
    {
		getSharedPreferences().edit().putString(TAG_THEME, theme).commit();
    }
    
    public static String getSkin()
    {
        // Non-deluxe builds always get THEME_DEFAULT, whatever setSkin stored.
        return (!isDeluxeMode() ? THEME_DEFAULT : getSharedPreferences().getString(TAG_THEME, THEME_DEFAULT));
    }
    
    public static ApplicationPeriodTrackerLite getInstance() 
    {
        return instance;
    }

    /**
     * Returns the previously stored marker, then stores 1730 when that value is not negative.
     * First call: reads 0, stores 1730, returns 0; later calls return 1730.
     */
    public static int getVersion()
    {
    	int result=0;

    	result = getSharedPreferences().getInt(TAG_UPDATE, 0);

    	if (result>=0)
		{
			getSharedPreferences().edit().putInt(TAG_UPDATE, 1730).commit();
		}

    	return (result);
    }
    
    /**
     * Reports true until setFirstStartFalse stores false.
     */
    public static boolean isFirstStart()
    {
    	boolean result=false;
    	
    	result = getSharedPreferences().getBoolean(TAG_FIRST_START, true);
    	
    	return(result);
    }
    
    public static void setFirstStartFalse()
    {
		// Clears the first-start flag before the unit and version steps below.
		getSharedPreferences().edit().putBoolean(TAG_FIRST_START, false).commit();
    	// Calls TemperatureWeightUtils.setFahrenheit as part of finishing first start.
    	TemperatureWeightUtils.setFahrenheit();
        // Called only for its side effect of storing the version marker; the return value is
        // discarded.
        getVersion();
    }
    
    public static boolean isFirstTemp()
    {
    	// Read-and-clear: the first call ever returns true and stores false, so every later call
    	// returns false.
    	boolean result = getSharedPreferences().getBoolean(TAG_FIRST_TEMP, true);
    	if(result)
    	{
    		getSharedPreferences().edit().putBoolean(TAG_FIRST_TEMP, false).commit();
    	}
    	return result;
    }
    
    public static boolean isFirstWeight()
    {
    	// Same one-shot pattern as isFirstTemp, with its own key.
    	boolean result = getSharedPreferences().getBoolean(TAG_FIRST_WEIGHT, true);
    	if (result)
    	{
    		getSharedPreferences().edit().putBoolean(TAG_FIRST_WEIGHT, false).commit();

    	}
    	
    	return result;
    }
    
    public static String getSecretQuestion()
    {
    	// Empty string when no question has been set.
    	return (getSharedPreferences().getString(TAG_SECRET_QUESTION, ""));
    }
    
    public static void setSecretQuestion(String question) 
    {
		getSharedPreferences().edit().putString(TAG_SECRET_QUESTION, question).commit();
    }
    
    public static void setSecretAnswer(String answer) 
    {
		getSharedPreferences().edit().putString(TAG_SECRET_ANSWER, answer).commit();
    }
    
    /**
     * Compares ignoring case, so "Blue" matches a stored "blue". With nothing saved the stored
     * value is "", which matches only an empty answer; a null answer returns false.
     */
    public static boolean checkQuestion(String answer) 
    {
    	boolean result=false;
    	
    	String right = getSharedPreferences().getString(TAG_SECRET_ANSWER, "");
    	
    	if (right.equalsIgnoreCase(answer))
    	{
    		result=true;
    	}
    	
    	return (result);
    }
    
    
	/**
	 * The system hands back the same SharedPreferences object for the same name within a process,
	 * so each edit() made here sees earlier writes.
	 */
	public static SharedPreferences getSharedPreferences()
	{
			// All unnamed settings live in the "PeriodTrackerLite" file. Needs instance to be set.
			return (instance.getSharedPreferences("PeriodTrackerLite", Context.MODE_PRIVATE));
	}

	/**
	 * Opens a separately named file, as getAmazonClientMgr does for its credentials.
	 */
	public static SharedPreferences getSharedPreferencesOfFile(String filePref, int accessMode)
	{
			return (instance.getSharedPreferences(filePref, accessMode));
	}

	public static boolean isPasswordProtected()
	{
		return (getSharedPreferences().getBoolean(TAG_PASSWORD, false));
	}

	/**
	 * Empty string when no pin has been stored.
	 */
	public static String getPasscode()
	{
		return (getSharedPreferences().getString(TAG_PASSWORD_PIN, ""));

	}

	/**
	 * Writes the flag first, then the pin only when prot is true. Passing false leaves the stored
	 * pin unchanged, so getPasscode still returns it.
	 */
	public static void setPasswordProtect(boolean prot, String pin)
	{
		getSharedPreferences().edit().putBoolean(TAG_PASSWORD, prot).commit();
		if (prot)//It is true
			getSharedPreferences().edit().putString(TAG_PASSWORD_PIN, pin).commit();
	}

	// How many times the user has entered a wrong passcode
	public static int getPasscodeAttempsNumber()
	{
		// Same literal key as setFailedAttemptsToOpenPasscode; the two must stay in step.
		return (getSharedPreferences().getInt("PASSWORD_FAILED_ATTEMPS", 0));
	}

	/**
	 * Stores the given total rather than incrementing, so callers pass the new count themselves.
	 */
	public static void setFailedAttemptsToOpenPasscode(int numberOfAttempts)
	{
		getSharedPreferences().edit().putInt("PASSWORD_FAILED_ATTEMPS", numberOfAttempts).commit();
	}

	public static void setClearFailedAttempToOpenPasscode()
	{
		setFailedAttemptsToOpenPasscode(0);
	}

	/**
	 * A null Calendar stores 0, the same as setClearPasscodeDelayTimeEnd, which
	 * getPasscodeDelayTimeEnd reads as no delay.
	 */
	public static void setPasscodeDelayTimeEnd(Calendar endDelayTime)
	{
		long timeInMillis = 0;
		if (endDelayTime != null)
			timeInMillis = endDelayTime.getTimeInMillis();

		getSharedPreferences().edit().putLong("PASSWORD_FAILED_DELAY_END_MILLIS", timeInMillis).commit();
	}

	public static void setClearPasscodeDelayTimeEnd()
	{
		getSharedPreferences().edit().putLong("PASSWORD_FAILED_DELAY_END_MILLIS", 0).commit();
	}

	/**
	 * Returns null when the stored value is 0 or below; otherwise a Calendar in the default time
	 * zone set to the stored instant.
	 */
	public static Calendar getPasscodeDelayTimeEnd()
	{
		Calendar cal = null;
		long savedTimeMillis = getSharedPreferences().getLong("PASSWORD_FAILED_DELAY_END_MILLIS", 0);
		if (savedTimeMillis > 0)
		{
			cal = Calendar.getInstance();
			cal.setTimeInMillis(savedTimeMillis);
		}
		return cal;
	}

	// Elapsed time used for the passcode lock-out delay.
	public static void setRealElapsedTimeForPasscodeDelay(long timeInMillis)
	{
		// Stored as given; no clock source or unit conversion is applied here.
		getSharedPreferences().edit().putLong("PASSWORD_FAILED_DELAY_ELAPSED_TIME", timeInMillis).commit();
	}

	public static long getRealElapsedTimeForPasscodeDelay()
	{
		// 0 when no elapsed time has been stored.
		return (getSharedPreferences().getLong("PASSWORD_FAILED_DELAY_ELAPSED_TIME", 0));
	}

	// Counts the reboots that happened while a passcode delay elapsed time was stored.
	public static void setRebootedRealElapsedTime()
	{
		// Read-modify-write in two separate calls: reads the count, adds one and commits. From 2
		// it stores 3.
		int rebootCount =  getRealElapsedTimeIsRebootedCount();
		rebootCount += 1;
		getSharedPreferences().edit().putInt("PASSWORD_ELAPSED_TIME_REBOOTED", rebootCount).commit();
	}

	public static void setClearRealElapsedTimeIsRebooted()
	{
		// Resets the reboot count to 0, the same value getRealElapsedTimeIsRebootedCount returns
		// when nothing is stored.
		getSharedPreferences().edit().putInt("PASSWORD_ELAPSED_TIME_REBOOTED", 0).commit();
	}

	public static int getRealElapsedTimeIsRebootedCount()
	{
		return getSharedPreferences().getInt("PASSWORD_ELAPSED_TIME_REBOOTED", 0);
	}

	private static final String SOCIAL_USERSTATE = "SOCIAL_USERSTATE";

	public static void saveSocialState()
	{
		// Stores the integer status from UserAccountEngine. apply writes in the background, unlike
		// the commit used by most setters.
		getSharedPreferences().edit().putInt(SOCIAL_USERSTATE, UserAccountEngine.getIntOfCurrentStatus()).apply();
	}

	public static int getSocialState()
	{
		// 0 when the status was never saved.
		return(getSharedPreferences().getInt(SOCIAL_USERSTATE,0));
	}

    private static final String ONBOARD_GROUP = "ONBOARD_GROUP";

    /**
     * Each onboarding flag reads false until its setter stores true; no method in this class sets
     * one back to false.
     */
    public static boolean hasShownGroupOnboard()
    {
        boolean retValue = false;

        retValue = getSharedPreferences().getBoolean(ONBOARD_GROUP, false);

        return(retValue);
    }

    public static void setHasShownGroupOnboard()
    {
        // apply, so the write finishes asynchronously after this returns.
        getSharedPreferences().edit().putBoolean(ONBOARD_GROUP,true).apply();
    }

    private static final String ONBOARD_CHAT = "ONBOARD_CHAT";

    public static boolean hasShownChatOnboard()
    {
        boolean retValue = false;

        retValue = getSharedPreferences().getBoolean(ONBOARD_CHAT, false);

        return(retValue);
    }

    public static void setHasShownChatOnboard()
    {
        getSharedPreferences().edit().putBoolean(ONBOARD_CHAT,true).apply();
    }

    private static final String ONBOARD_FEED = "ONBOARD_FEED";

    public static boolean hasShownFeedOnboard()
    {
        boolean retValue = false;

        retValue = getSharedPreferences().getBoolean(ONBOARD_FEED, false);

        return(retValue);
    }

    public static void setHasShownFeedOnboard()
    {
        getSharedPreferences().edit().putBoolean(ONBOARD_FEED,true).apply();
    }

	private static final String HAS_LOGGED_MORE_THAN_ONCE = "HAS_LOGGED_MORE_THAN_ONCE";

	public static boolean hasUserLoggedInMoreThanOnce()
	{
		// Stays false until sethasUserLoggedInMoreThanOnce stores true.
		return (getSharedPreferences().getBoolean(HAS_LOGGED_MORE_THAN_ONCE, false));
	}

	public static void sethasUserLoggedInMoreThanOnce()
	{
		getSharedPreferences().edit().putBoolean(HAS_LOGGED_MORE_THAN_ONCE, true).apply();
	}

	/**
	 * True only when an active network exists and reports connected. With no active network
	 * getActiveNetworkInfo returns null and the result is false.
	 */
	public static boolean hasInternetConnection()
    {
        boolean hasConnection = false;

        ConnectivityManager connMgr = (ConnectivityManager)instance.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            hasConnection = true;

        return hasConnection;
    }

	//----------------------------------------- SOCIAL ------------------------------------------

    private static final String SOCIAL_IS_MODERATOR_MODE = "SOCIAL_IS_MODERATOR_MODE";

    public static boolean isSocialModerator()
    {
        // Moderator mode defaults to false until setIsSocialModerator stores a value.
        return getSharedPreferences().getBoolean(SOCIAL_IS_MODERATOR_MODE,false);
    }

    public static void setIsSocialModerator(boolean flag)
    {
        getSharedPreferences().edit().putBoolean(SOCIAL_IS_MODERATOR_MODE, flag).apply();
    }

    /**
     * The database helper is built on first use with the application context, not an activity, and
     * the same object is returned afterwards.
     */
    public static NewDatabaseUtilities getDatabaseUtilities()
    {
        if (databaseUtilities == null)
            databaseUtilities = new NewDatabaseUtilities(instance.getApplicationContext());

        return databaseUtilities;
    }

    /**
     * Fixed seven-day allowance added on top of the default period length.
     */
    public static int getCurrentPeriodExtensionDays()
    {
    	return(7);
    }

    /**
     * Default period length plus seven, e.g. a default of 5 gives a limit of 12.
     */
    public static int getCurrentPeriodLengthLimit()
    {
		return (getDefaultPeriodLength() + getCurrentPeriodExtensionDays());
    }

    public static int getDefaultCycleLength()
    {
    	// Read from the database helper under DEFAULT_CYCLE_LENGTH; getAverageCycleLength falls
    	// back to this.
    	return (getDatabaseUtilities().getDbInfo(DEFAULT_CYCLE_LENGTH));
    }

    public static void setDefaultCycleLength(int defaultCycleLength, boolean shouldProcessChangeOnce)
    {
        // Passes shouldProcessChangeOnce through to setDbInfo; the two-argument overload below
        // leaves that choice to setDbInfo's own overload.
        getDatabaseUtilities().setDbInfo(DEFAULT_CYCLE_LENGTH, defaultCycleLength, shouldProcessChangeOnce);
    }

    public static void setDefaultCycleLength(int defaultCycleLength)
    {
        getDatabaseUtilities().setDbInfo(DEFAULT_CYCLE_LENGTH, defaultCycleLength);
    }

    public static int getDefaultPeriodLength()
    {
    	// Database-backed like the cycle length; getCurrentPeriodLengthLimit builds on this value.
    	return (getDatabaseUtilities().getDbInfo(DEFAULT_PERIOD_LENGTH));
    }

    public static void setDefaultPeriodLength(int defaultPeriodLength, boolean shouldProcessChangeOnce)
    {
        // Same pattern as setDefaultCycleLength, with the period-length key.
        getDatabaseUtilities().setDbInfo(DEFAULT_PERIOD_LENGTH, defaultPeriodLength, shouldProcessChangeOnce);
    }

    public static void setDefaultPeriodLength(int defaultPeriodLength)
    {
        getDatabaseUtilities().setDbInfo(DEFAULT_PERIOD_LENGTH, defaultPeriodLength);
    }

    public static int getOvulation()
    {
    	// Database-backed ovulation value read under the OVULATION key.
    	return (getDatabaseUtilities().getDbInfo(OVULATION));
    }

    public static void setOvulation(int ovulation, boolean shouldProcessChangeOnce)
    {
        // Same pattern as the other database-backed setters, with the OVULATION key.
        getDatabaseUtilities().setDbInfo(OVULATION, ovulation, shouldProcessChangeOnce);
    }

    public static void setOvulation(int ovulation)
    {
        getDatabaseUtilities().setDbInfo(OVULATION, ovulation);
    }

    public static boolean isAverageCycleLockedToDefault()
    {
    	// Locked only when the stored value is exactly 1, the value
    	// lockAverageCycleLengthToDefault writes for true.
    	return (getDatabaseUtilities().getDbInfo("AlwaysDefaultCycleKey") == 1);
    }

    
    public static UserProfile getLoggedUser()
    {
    	// Returns whatever UserAccountEngine currently holds in its static userInfo field.
    	return(UserAccountEngine.userInfo);
    }

    public static void saveEmailForBackup(String email)
    {
		// Backup email, password and login status are each stored as plain strings under their own
		// keys, with "" as the read fallback.
		getSharedPreferences().edit().putString(TAG_ONLINE_USER, email).commit();
    }

    public static String getEmailForBackup()
	{
		String result="";

		result = getSharedPreferences().getString(TAG_ONLINE_USER, "");

		return (result);
	}

	public static void savePasswordForBackup(String pass)
	{
		getSharedPreferences().edit().putString(TAG_PASSWORD_USER, pass).commit();
	}

	public static String getPasswordForBackup()
	{
		String result = "";

		result = getSharedPreferences().getString(TAG_PASSWORD_USER, "");

		return (result);
	}

	public static void saveLoginStatusForBackup(String status)
	{
		getSharedPreferences().edit().putString(TAG_LOGIN_STATUS, status).commit();
	}

	public static String getLoginStatusForBackup()
	{
		String result = "";

		result = getSharedPreferences().getString(TAG_LOGIN_STATUS, "");

		return (result);
	}

    public static void lockAverageCycleLengthToDefault(boolean set, boolean shouldProcessChangeOnce)
    {
        // Encodes the flag as 1 or 0 in the database, matching the == 1 test in
        // isAverageCycleLockedToDefault.
        getDatabaseUtilities().setDbInfo("AlwaysDefaultCycleKey", (set ? 1 : 0), shouldProcessChangeOnce);
    }

    public static void lockAverageCycleLengthToDefault(boolean set)
    {
        getDatabaseUtilities().setDbInfo("AlwaysDefaultCycleKey", (set ? 1 : 0));
    }

	public static void lockLocaleToEN(boolean set)
    {
              DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "lockLocaleToEN->" + set);

              // commit, so the lock is on disk before the method returns.
              getSharedPreferences().edit().putBoolean(TAG_LOCK_LOCALE, set).commit();
	}

	public static boolean isLocaleLockedToEN()
    {
    	// The preference is read once for this log line and again for the return value.
    	DisplayLogger.instance().debugLog(false, "ApplicationPeriodTrackerLite", "isLocaleLockedToEN->" + getSharedPreferences().getBoolean(TAG_LOCK_LOCALE, false));

    	return (getSharedPreferences().getBoolean(TAG_LOCK_LOCALE, false));
    }

    public static void saveLocale(String locale)
    {
    	if ("".matches(getLocale())) {}

		// Stores the locale string that getLocale returns; "" is the fallback when nothing has
		// been stored.
		getSharedPreferences().edit().putString(TAG_SET_LOCALE, locale).commit();
    }

	private static final String CREATED_ACCOUNT = "CREATED_ACCOUNT";
	private static final String NO_ACCOUNT_NOTIFICATION = "NO_ACCOUNT_NOTIFICATION";
	private static final String NO_ACCOUNT_NOTIFICATION_LAST_DATE = "NO_ACCOUNT_NOTIFICATION_LAST_DATE";

	/**
	 * Writes the CREATED_ACCOUNT flag that hasActivationExpired reads.
	 */
	public static void setAccountInActive (boolean flag)
	{
		getSharedPreferences().edit().putBoolean(CREATED_ACCOUNT,flag).commit();
	}

	public static boolean hasActivationExpired()
	{
		// True only when the engine status is INVALID and the CREATED_ACCOUNT flag is true; either
		// condition alone gives false.
		return(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID) && getSharedPreferences().getBoolean(CREATED_ACCOUNT,false);
	}

	public static void setNoAccountNotificationStatusTapped (boolean flag)
	{
		getSharedPreferences().edit().putBoolean(NO_ACCOUNT_NOTIFICATION,flag).commit();
	}

	public static boolean isNoAccountNotificationStatusTapped()
	{
		return(getSharedPreferences().getBoolean(NO_ACCOUNT_NOTIFICATION,false));
	}

	/**
	 * The date is stored as an int in yyyymmdd digit form.
	 */
	public static void setNoAccountNoficationLastShownDate (int dateYmd)
	{
		getSharedPreferences().edit().putInt(NO_ACCOUNT_NOTIFICATION_LAST_DATE,dateYmd).commit();
	}

	public static int getNoAccountNoficationLastShownDate()
	{
        // With nothing stored, the fallback is today, so the last-shown date reads as today.
        int today = CommonUtils.getTodayYyyyMmDd();
		return (getSharedPreferences().getInt(NO_ACCOUNT_NOTIFICATION_LAST_DATE,today));
	}

	public static String getLocale()
    {
    	String result = "";

    	DisplayLogger.instance().debugLog(false, "ApplicationPeriodTrackerLite", "getLocale->" + getSharedPreferences().getString(TAG_SET_LOCALE, ""));

    	// Empty string until saveLocale stores a value.
    	result = getSharedPreferences().getString(TAG_SET_LOCALE, "");

    	return (result);
    }

    // Average of the last valid cycle lengths, or the default cycle length.
    public static int getAverageCycleLength()
    {
    	// Stays 0 unless at least one valid cycle is found, which triggers the fallback below.
    	int calculatedAverage=0;
    	int sum=0;

		// When locked, the period history is not read at all and the default is returned.
		if (!isAverageCycleLockedToDefault())
		{
			// Each cycle is measured between an entry of this list and the entry just before it.
			ArrayList <Periods> periodsForAdding = getDatabaseUtilities().getStartPeriodsDesc();
			ArrayList <Integer> cycleList = new ArrayList <Integer>();

			// Stops after three valid cycle lengths or at the end of the list, so at most three
			// cycles are averaged.
			for (int indexCounter = 0; (indexCounter < periodsForAdding.size() && cycleList.size() < 3); indexCounter++) {
				Periods per = periodsForAdding.get(indexCounter);

				// A type 3 entry ends the scan; cycles collected before it are still used.
				if (per.getType() == 3) {
					break;
				}

				// The first entry has no predecessor, so it contributes no cycle on its own.
				if (indexCounter > 0) {
                    Periods afterPeriod = periodsForAdding.get(indexCounter - 1);

                    int cycleLength = PeriodUtils.getCycleLength(per.getYyyymmdd(), afterPeriod.getYyyymmdd());

					// Out-of-range lengths are skipped but the scan continues, so older valid
					// cycles can still fill the three slots.
					if (!PeriodUtils.isCycleLengthOutsideValidRange(cycleLength)) {
						cycleList.add(cycleLength);
					}
				}
			}

			if (cycleList.size() > 0) {
				for (Integer length : cycleList) {
					sum += length;
				}

				// Rounds to the nearest day: 28, 29, 31 sum to 88, and 88/3 = 29.33 gives 29; 28
				// and 29 give 28.5, which rounds to 29.
				calculatedAverage = (int) Math.round(sum * 1.0 / cycleList.size());
			}

			//Get the default cycle length if average cycle length cannot be calculated. 
			if (calculatedAverage <= 0) {
				calculatedAverage = getDefaultCycleLength();
			}
		}
        else
        {
            calculatedAverage = getDefaultCycleLength();
        }

    	return(calculatedAverage);
    }

    public static boolean isFertileDay()
	{
		// The initial true is overwritten on every path below.
		boolean result=true;

		Calendar today = Calendar.getInstance();

        // The current start period is used to calculate the current fertile days.
        Periods lastStartPeriod = getDatabaseUtilities().getLastStartPregPeriod();

		// Only a last period of type 0 is evaluated; a null or any other type makes the day
		// non-fertile.
		if (lastStartPeriod != null && lastStartPeriod.getType() == 0)
		{
            // The ovulation day depends on whether TTC mode is on, so the window shifts with that
            // setting.
            int ovulationYyymmdd = PeriodUtils.getOvulationYyyymmddForPeriod(lastStartPeriod.getYyyymmdd(), TTCManager.isTTCModeEnabled());

            Calendar ovulation = CalendarViewUtils.getCalendarFromYyyymmdd(ovulationYyymmdd);

            DisplayLogger.instance().debugLog(enableLogger, "Lite", "dayDiff->" + ovulationYyymmdd);

			// Signed day difference between today and the ovulation date, not an absolute value.
			int dayDiff = CalendarViewUtils.getDifferenceInDaysWithoutAbs(today,ovulation);

			DisplayLogger.instance().debugLog(enableLogger, "Lite", "dayDiff->" + dayDiff);

			// Fertile when the difference is between -5 and 1 inclusive, a seven-day window: -3
			// gives true, 2 gives false.
			if (dayDiff>=-5 && dayDiff<=1)
				result=true;
			else
				result=false;
		}
		else result=false;

		return(result);
	}
	  
  
	public static Map<String,Object> getWidgetUpdateInfo()
	{
		// Keys "is_period_status" (Boolean) and "day_count" (Integer); startUpdatingWidgetViews
		// reads both by these exact names.
		Map<String, Object> result=new HashMap<String,Object>();

		int cycleDay = PeriodUtils.getCycleDayNumber();

        // During period days the count is the cycle day; otherwise it is the value from
        // PeriodUtils.getDaysLeft.
        if (PeriodUtils.isCycleDayWithinCurrentPeriodDays(cycleDay))
		{
			result.put("is_period_status",true);
			result.put("day_count",cycleDay);
		}
		else
        {
            int daysLeft = PeriodUtils.getDaysLeft();

			result.put("is_period_status",false);
			result.put("day_count",daysLeft);
		}

		return (result);
	}
	
	public static void updateWidget(Context context)
	{
		// Collects the ids of every placed instance of MyWidgetProvider and redraws them all.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    	ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
    	int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

    	broadCastUpdateWidget(context, allWidgetIds);
	}

  	public static void broadCastUpdateWidget(Context context, int[] allWidgetIds)
	{
		Log.d(TAG, "broadCastUpdateWidget");
		// The intent is never sent to the service; it only carries the widget ids to
		// startUpdatingWidgetViews, which draws on the calling thread.
		Intent intent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
		startUpdatingWidgetViews(intent);
	}



    public static void setBackupSchedule(String schedule)
    {
    	// matches tests the whole string as a regular expression, so only exactly "Manual" stays
    	// manual and any other text is stored as "Monthly". A null schedule throws.
    	if (schedule.matches("Manual"))
    	{
			getSharedPreferences().edit().putString(TAG_SCHEDULE, "Manual").commit();
    	}
    	else
    	{
			getSharedPreferences().edit().putString(TAG_SCHEDULE, "Monthly").commit();
    	}

    }
    
    public static String getBackupSchedule()
    {
		// Monthly is the fallback when no schedule has been chosen.
		return (getSharedPreferences().getString(TAG_SCHEDULE, "Monthly"));
    }
    
    public static void clearMonthlyBackup()
    {
		// Writes the same value getMonthlyBackupYear uses as its fallback, so the year reads as if
		// never set; the day value is left as it was.
		getSharedPreferences().edit().putInt(TAG_MONTH_CHECK_YEAR, 2002).commit();
    }
    
    public static void setMonthlyBackupTAGS(int year, int dayOfYear)
    {
		// Year and day are written in two separate commits.
		getSharedPreferences().edit().putInt(TAG_MONTH_CHECK_YEAR, year).commit();
		getSharedPreferences().edit().putInt(TAG_MONTH_CHECK_DAY_OF_YEAR, dayOfYear).commit();
	}
    
    public static int getMonthlyBackupYear()
    {
    	return (getSharedPreferences().getInt(TAG_MONTH_CHECK_YEAR, 2002));
    }
    
    public static int getMonthlyBackupDayOfYear()
    {
    	// Falls back to 3 when nothing is stored.
    	return (getSharedPreferences().getInt(TAG_MONTH_CHECK_DAY_OF_YEAR, 3));
    }

    public static boolean isHideIntimacy()
    {
    	// Both hide options default to false, so intimacy and ovulation/fertility are shown until
    	// changed.
    	return (getSharedPreferences().getBoolean(TAG_HIDE_INTIMACY, false));
    }
    
    public static boolean isHideOvulAndFertility()
    {
    	return (getSharedPreferences().getBoolean(TAG_HIDE_OVUL_AND_FERTILE, false));
    }
    
    public static void setHideIntimacy(boolean value)
    {
		getSharedPreferences().edit().putBoolean(TAG_HIDE_INTIMACY, value).commit();
    }
    
    public static void setHideOvulAndFertility(boolean value)
    {
		getSharedPreferences().edit().putBoolean(TAG_HIDE_OVUL_AND_FERTILE, value).commit();

    }

    public static void setAlarmPeriod(int alarmID, String time)
    {
		// Key is the prefix plus the id, e.g. alarm id 2 uses "tag_alarm_period2".
		getSharedPreferences().edit().putString(TAG_ALARM_PERIOD+alarmID, time).commit();

    }
    
    public static String getAlarmPeriod(int alarmID)
    {
    	// Empty string when that alarm id has no stored time.
    	return (getSharedPreferences().getString(TAG_ALARM_PERIOD+alarmID, ""));
    }
    
    public static void setAlarmFertility(int alarmID, String time)
    {
		// Fertility and ovulation alarms follow the same prefix-plus-id key scheme.
		getSharedPreferences().edit().putString(TAG_ALARM_FERTILITY+alarmID, time).commit();
    }
    
    public static String getAlarmFertility(int alarmID)
    {
    	return (getSharedPreferences().getString(TAG_ALARM_FERTILITY+alarmID, ""));
    }
    
    public static void setAlarmOvulation(int alarmID, String time)
    {
		getSharedPreferences().edit().putString(TAG_ALARM_OVULATION+alarmID, time).commit();
    }
    
    public static String getAlarmOvulation(int alarmID)
    {
    	return (getSharedPreferences().getString(TAG_ALARM_OVULATION+alarmID, ""));
    }
    
    
    public static void setShowDayCycle(boolean set)
    {
		getSharedPreferences().edit().putBoolean(TAG_SHOW_DAY_CYCLE, set).commit();
    }
    
    public static boolean isShowDayCycle()
    {
    	// Defaults to false until setShowDayCycle stores a value.
    	return (getSharedPreferences().getBoolean(TAG_SHOW_DAY_CYCLE, false));
    }
    
    public static void setSevenDaysCheck(int value)
    {
		getSharedPreferences().edit().putInt(TAG_SEVEN_DAYS_CHECK, value).commit();
    }
    
    public static int getSevenDaysCheck()
    {
    	// -2 is the fallback when no check value was stored.
    	return (getSharedPreferences().getInt(TAG_SEVEN_DAYS_CHECK, -2));
    }
    
    public static void setSevenDaysCheckYear(int value)
    {
		getSharedPreferences().edit().putInt(TAG_SEVEN_DAYS_CHECK_YEAR, value).commit();
    }
    
    public static int getSevenDaysCheckYear()
    {
    	return (getSharedPreferences().getInt(TAG_SEVEN_DAYS_CHECK_YEAR, -2));
    }
    
    public static void setSevenDaysPeriodExpired(boolean set)
    {
		getSharedPreferences().edit().putBoolean(TAG_SEVEN_DAYS_PERIOD_EXPIRED, set).commit();
    }
    
    public static boolean isSevenDaysPeriodExpired()
    {
    	// Defaults to false until setSevenDaysPeriodExpired stores a value.
    	return (getSharedPreferences().getBoolean(TAG_SEVEN_DAYS_PERIOD_EXPIRED, false));
    }
    
    public static void setLastBackup(String date)
    {
    	getSharedPreferences().edit().putString(TAG_BACKUP_STRING, date).commit();
    }
    
    public static String getLastBackup()
    {
    	// Returns the literal "never" until setLastBackup stores a value.
    	return (getSharedPreferences().getString(TAG_BACKUP_STRING, "never"));
    }
    
    public static boolean isMonSunCalendar()
    {
    	// Defaults to false until setMonSunCalendar stores a value.
    	return (getSharedPreferences().getBoolean(TAG_MON_SUN_CALENDAR, false));
    }
    
    public static void setMonSunCalendar(boolean enabled)
    {
		getSharedPreferences().edit().putBoolean(TAG_MON_SUN_CALENDAR, enabled).commit();
    }


	/**
	 * Built lazily on first request from its own preferences file, kept apart from the main
	 * settings file.
	 */
	private static AmazonClientManager awsClientManager;
	
	public static AmazonClientManager getAmazonClientMgr()
	{
		if(awsClientManager == null)
		{			
			awsClientManager = new AmazonClientManager(ApplicationPeriodTrackerLite.getSharedPreferencesOfFile("com.solberix.tracker.utils.AwsCredentials", Context.MODE_PRIVATE));
		}
		return(awsClientManager);
	}
		
	/**
	 * Fixed version number reported by getSocialVersion.
	 */
	private static final int SOCIAL_SERVICE_VERSION_NUMBER = 7;
	
	public static int getSocialVersion()
	{
		return (SOCIAL_SERVICE_VERSION_NUMBER);
	}
	
	/**
	 * Reads the in-memory flag only, so it resets to true whenever the process restarts.
	 */
	public static boolean isFromBackground()
    {
		DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "isFromBackground()-->" + isApplicationFromBackground);
		return (isApplicationFromBackground);
    }

    /**
     * true means the app is now in the background; performResumeOperation passes false.
     */
    public static void applicationGoingToBackground(boolean flag)
    {
		DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "applicationGoingToBackground()-->" + flag);
		isApplicationFromBackground = flag;
    }
	

    public static void performResumeOperation()
    {
    	DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite","-------RESUMING------");

        // resumeTasks runs before the flag is cleared, so code it triggers still sees
        // isFromBackground() as true.
        resumeTasks();
        applicationGoingToBackground(false);
    }

    public static void performToBackgroundOperation()
    {
    	DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite","-------SUSPENDING------");
    	
		// Engines and ads are stopped first, then the flag is set.
		suspendTasks();
        applicationGoingToBackground(true);

    }

    private static void resumeTasks()
    {
		DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "------resumeTasks-----");

		// Engines restart on every resume, then Remote Config is refreshed, which does nothing on
		// deluxe.
		PTModulesEngine.startEnginges();
		refreshFirebaseRemoteConfig();

		// Native custom ads are loaded only on the lite build, mirroring the unload in
		// suspendTasks.
		if(isLite())
			DFPAdViewHelper.getSharedInstance().loadNativeCustomAd();
    }

    private static void suspendTasks()
    {
		DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "------suspendTasks-----");

		// Remote Config is not touched on suspend; only engines and lite native ads are stopped.
		PTModulesEngine.stopEngines();

		if(isLite())
			DFPAdViewHelper.getSharedInstance().unloadNativeCustomAd();
    }


	public static String getDeviceId_2()
	{
		// When ANDROID_ID is null or equals this fixed value, the code treats it as unusable and
		// falls back to other identifiers.
		String commonAndroidIDBugValue="9774d56d682e549c";
		String uniqueID = Settings.Secure.getString(ApplicationPeriodTrackerLite.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);

		//To fix the ANDROID_ID BUG
		if (uniqueID == null || uniqueID.compareTo(commonAndroidIDBugValue)==0)
		{
			WifiManager wm = (WifiManager) ApplicationPeriodTrackerLite.getInstance().getSystemService(Context.WIFI_SERVICE);
			// The Wi-Fi MAC address is the first fallback.
			uniqueID = wm.getConnectionInfo().getMacAddress();

			// Build.SERIAL is used only when no MAC address was returned.
			if (uniqueID == null)
				uniqueID = Build.SERIAL;
		}

		return (uniqueID);
	}

	//Retrieve uuid from shared preferences. If it doesn't exist, generate one.
	public static String getUUIDDeviceID()
	{
		// A null fallback separates a missing id from a stored one; the id is generated once,
		// committed, and reused until the preferences are cleared.
		String uuidDeviceID = getSharedPreferences().getString("UUID_FOR_DEVICE_ID", null);
		if (uuidDeviceID == null)
		{
			uuidDeviceID = UUID.randomUUID().toString();
			getSharedPreferences().edit().putString("UUID_FOR_DEVICE_ID", uuidDeviceID).commit();
		}
		DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite","getUUIDDeviceID: "+uuidDeviceID);
		return uuidDeviceID;
	}


    // Checks if this is more than 30 days in the future
    public static boolean isDateFarFromFuture(int yyyymmdd)
    {
        // The int's decimal digits are parsed as yyyyMMdd. SimpleDateFormat is lenient by default,
        // so an out-of-range month or day rolls over into a later date instead of failing.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		boolean result = false;

        try
        {
            Date periodDate = dateFormat.parse(Integer.toString(yyyymmdd));
            Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getDefault());
			// The limit is the current moment plus 30 days, time of day included, while the parsed
			// date sits at midnight.
			cal.add(Calendar.DATE, 30); //30 days

			Date todayDatePlusMonth = cal.getTime();

			if(periodDate != null && todayDatePlusMonth != null)
            {
				// Strictly after the limit; a date that does not parse leaves the result false
				// through the catch blocks.
				result = periodDate.after(todayDatePlusMonth);
            }
        }
        catch (ParseException ex)
		{
            ex.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return result;

    }

    public static boolean removeCustomAlarm(String alarmName, String customAlarmTag)
    {
        boolean hasRemoved = false;
        // A null list means the tag has never been stored or was cleared.
        ArrayList<String> alarmSet = getCustomAlarmArray(customAlarmTag);
        DisplayLogger.instance().debugLog(enableLogger, "removeCustomAlarm", "alarmName " + alarmName);

        if(alarmSet != null && alarmSet.contains(alarmName))
        {
            // ArrayList.remove(Object) drops only the first matching entry.
            alarmSet.remove(alarmName);
            hasRemoved = true;
        }

        // The list is written back even when nothing was removed.
        String convertToString = convertCustomArrayListToString(alarmSet);
        DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "removeCustomAlarm->convertToString " + convertToString);

        // An empty list is stored as null, which removes the key, so getCustomAlarmArray then
        // returns null rather than an empty list.
        if(convertToString != null && convertToString.length() > 0)
            getSharedPreferences().edit().putString(customAlarmTag, convertToString).commit();
        else
            getSharedPreferences().edit().putString(customAlarmTag, null).commit();

        return hasRemoved;
    }

    public static boolean addCustomAlarm(String alarmName, String customAlarmTag)
    {
    	// Names must not contain ';', because the stored form splits on it and such a name would
    	// come back as several entries.
    	ArrayList<String> alarmSet = getCustomAlarmArray(customAlarmTag);
    	boolean hasAdded;

    	if(alarmSet == null)
    	{
    		alarmSet = new ArrayList<String>();
			alarmSet.add(alarmName);

			hasAdded = true;
    	}
    	else
    	{
    		// An existing name is removed and re-added, which moves it to the end of the list
    		// instead of adding a duplicate.
    		if(alarmSet.contains(alarmName))
    		{
    			alarmSet.remove(alarmName);
    		}

    		alarmSet.add(alarmName);
            // Every path sets hasAdded to true, so this method returns true on each call.
            hasAdded = true;
    	}

    	String convertToString = convertCustomArrayListToString(alarmSet);
    	DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "addCustomAlarmName->convertToString " + convertToString);
		
		// The list is non-null here, so the converted string is never null and the write always
		// happens.
		if(convertToString != null)
		{
			getSharedPreferences().edit().putString(customAlarmTag, convertToString).commit();
		}

        return hasAdded;
    }

    public static ArrayList<String> getCustomAlarmArray(String customAlarmTag)
    {
    	String alarmSet = getSharedPreferences().getString(customAlarmTag, null);
    	ArrayList<String> alarmArray = null;

		DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "getCustomAlarmArray->alarmSet--"+alarmSet);

    	if(alarmSet != null)
		{
			// Splits the stored string on ';', e.g. "a;b" becomes ["a", "b"]; String.split drops
			// trailing empty pieces.
			String convertedAlarmSet[] = alarmSet.split(";");

			alarmArray = new ArrayList<String>();

			for(int i=0; i < convertedAlarmSet.length; i++)
			{
				DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "getCustomAlarmArray->convertedAlarmSet[i]--"+convertedAlarmSet[i]);

				alarmArray.add(convertedAlarmSet[i]);
			}
		}

    	return alarmArray;
    }

    public static String convertCustomArrayListToString(ArrayList<String> list)
    {
        String convertedString = null;

        // A null list gives null; an empty list gives "".
        if(list != null)
        {
            StringBuilder arrayListBuilder = new StringBuilder();

            for(int i=0; i < list.size(); i++)
            {
				DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "convertCustomArrayListToString->adding item--" + list.get(i));

				arrayListBuilder.append(list.get(i));
                arrayListBuilder.append(";");
            }

            // Drops the trailing separator, so ["a", "b"] becomes "a;b" rather than "a;b;".
            if (arrayListBuilder.length() > 0)
            {
                arrayListBuilder.deleteCharAt(arrayListBuilder.length() - 1);
            }

            convertedString = arrayListBuilder.toString();

			DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "convertCustomArrayListToString->convertedString length--" + convertedString.length());
        }

		return convertedString;
    }

	public static boolean isCustomAlarmPresent(String alarmName, String customAlarmTag)
	{
		boolean isPresent = false;
		ArrayList<String> alarmSet = getCustomAlarmArray(customAlarmTag);

		// A tag that has never been stored counts as not present.
		if(alarmSet != null)
		{
			if(alarmSet.contains(alarmName))
				isPresent = true;
		}

		return isPresent;
	}

	public static String getClickedCalendarIconName()
    {
        // Empty string until setClickedCalendarIconName stores a name.
        return (getSharedPreferences().getString(TAG_CLICKED_CALENDAR_ICON_NAME, ""));
    }

    public static void setClickedCalendarIconName(String itemName)
    {
        getSharedPreferences().edit().putString(TAG_CLICKED_CALENDAR_ICON_NAME, itemName).commit();
    }

    public static boolean doesTTCExist()
    {
    	// Checks only the standard key; the companion key is not considered.
    	return (getSharedPreferences().contains("TTCModeKey"));
    }

    public static boolean getTTCModeStatus()
    {
    	boolean status = false;
    	// Companion mode keeps its own TTC flag, and the mode is read on each call.
    	if (getAppMode() == COMPANION_APP_MODE)
    	{
	        status = getSharedPreferences().getBoolean("CompanionTTCModeKey", false);
    	}
    	else
    	{
	        status = getSharedPreferences().getBoolean("TTCModeKey", false);
    	}
    	return status;
    }

    public static void setTTCModeStatus(boolean ttcMode)
    {
        if (getAppMode() == COMPANION_APP_MODE)
        {
	        getSharedPreferences().edit().putBoolean("CompanionTTCModeKey", ttcMode).commit();
        }
        else
        {
        	getSharedPreferences().edit().putBoolean("TTCModeKey", ttcMode).commit();
        }		
    }

    public static void setTTCMethodStatus(String ttcMethod, boolean status, boolean shouldBroadcastTTC)
    {
		DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "setTTCMethodStatus->" + ttcMethod);
        // The method name itself is the preference key, so any string names its own boolean in the
        // main file.
        getSharedPreferences().edit().putBoolean(ttcMethod, status).commit();

        // The broadcast is sent only when the caller asks for it.
        if(shouldBroadcastTTC)
			TTCManager.broadcastForAllTTCUpdate("Settings");
    }

    public static boolean getTTCMethodStatus(String ttcMethod)
    {
        return getSharedPreferences().getBoolean(ttcMethod, false);
    }

    public static void setShowDayCycleHomePage(boolean status)
    {
		getSharedPreferences().edit().putBoolean("CD_ON_HOMEPAGE_KEY", status).commit();
    }

    public static boolean getShowDayCycleHomePage()
    {
        // Defaults to true, unlike most flags here.
        return getSharedPreferences().getBoolean("CD_ON_HOMEPAGE_KEY", true);
    }

    public static void setTTCPredictPeriodLuteal(boolean status, boolean processChangeOnce)
    {
    	// The companion branch only stores the flag and ignores processChangeOnce, so it never
    	// broadcasts or refreshes the widget.
    	if (getAppMode() == COMPANION_APP_MODE)
    	{
			getSharedPreferences().edit().putBoolean("CompanionTTCPredictUsingLutealKey", status).commit();
    	}
    	else
    	{
			getSharedPreferences().edit().putBoolean("TTCPredictUsingLutealKey", status).commit();
    		// With processChangeOnce false, TTC listeners are told to update and the widget is
    		// redrawn straight away.
    		if (processChangeOnce == false)
    		{
				// Send a broadcast saying that the TTC has to be updated.
    	        TTCManager.broadcastForAllTTCUpdate("Settings");
    	        updateWidget(CommonUtils.getCommonContext());
    		}
    	}
    }

    public static boolean getTTCPredictPeriodLuteal()
    {
    	boolean ttcStatus = false;
    	// Companion mode reads its own luteal flag, mirroring the setter's key choice.
    	if (getAppMode() == COMPANION_APP_MODE)
    	{
        	ttcStatus = getSharedPreferences().getBoolean("CompanionTTCPredictUsingLutealKey", false);
    	}
    	else
    	{
        	ttcStatus = getSharedPreferences().getBoolean("TTCPredictUsingLutealKey", false);
    	}
        return ttcStatus;
    }

	public static void setTTCBubbleState(boolean state)
	{		
		DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "setTTCBubbleState->"+state);

		getSharedPreferences().edit().putBoolean("ttc_bubble_state", state).commit();
	}
	
	public static boolean getTTCBubbleState()
	{
		// Defaults to true until setTTCBubbleState stores a value.
		return (getSharedPreferences().getBoolean("ttc_bubble_state", true));
	}

    public static boolean isUserLoggedInStatus()
    {
		boolean result = true;

        // Only the ACTIVE status counts as logged in; every other status gives false.
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE)
		{
			result = true;
            DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "isUserLoggedInStatus true");
		}
		else
		{
			result = false;
            DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "isUserLoggedInStatus false");
		}

		return(result);
    }

    // When a new activity is created
    private static int openActivities = 0;

	public static void increaseOpenActivities()
    {
        openActivities++;
    }

    // When a activity is closed
    public static void decreaseOpenActivities()
    {
        openActivities--;
    }

    public static int getOpenActivities()
    {
        return openActivities;
    }
    
    public static void setAppMode(int mode)
    {
		DisplayLogger.instance().debugLog(false, "ApplicationPeriodTrackerLite", "setAppMode->" + mode);
    	// Stores the raw mode; getAppMode may report a different value.
    	getSharedPreferences().edit().putInt("app_mode", mode).commit();
    }
    
    public static int getAppMode()
    {
    	int appMode = getSharedPreferences().getInt("app_mode", STANDARD_APP_MODE);

		// A stored data-share mode is reported as standard on non-English devices but stays
		// stored, so it applies again if the language becomes English.
		if (appMode == DATA_SHARE_APP_MODE && !CommonUtils.isLanguageEnglish())
		{
			appMode = STANDARD_APP_MODE;
		}
		DisplayLogger.instance().debugLog(false, "ApplicationPeriodTrackerLite", "getAppMode->" + appMode);

		return appMode;
    }
    
    public static void setCompanionUnreadCount(int count)
    {
	    getSharedPreferences().edit().putInt("companion_unread_count", count).commit();
    }
    
    public static int getCompanionUnreadCount()
    {
    	return getSharedPreferences().getInt("companion_unread_count", 0);
    }
    

	public static void setCompanionDataChangesDetectedForUpload(boolean flag)
	{
		// Writes only when getAppMode reports data-share mode, so on non-English devices this flag
		// is never written.
		if (getAppMode() == DATA_SHARE_APP_MODE) {
			DisplayLogger.instance().debugLog(enableLogger, "**** ApplicationPeriodTrackerLite", "setCompanionDataChangesDetectedForUpload=" + flag);

			getSharedPreferences().edit().putBoolean("companion_data_change_detected", flag).commit();
		}
	}
	
	public static boolean getCompanionDataChangesDetectedForUpload()
	{
		// Defaults to false until a change has been recorded in data-share mode.
		return (getSharedPreferences().getBoolean("companion_data_change_detected", false));
	}

    /**
     * Fixed version number reported by getPTDataShareServiceVersion.
     */
    private static final int PTDataShareServiceVersion = 7;

    public static int getPTDataShareServiceVersion()
    {
        return PTDataShareServiceVersion;
    }

	public static void setLatestCompanionDataName(String name)
	{
		getSharedPreferences().edit().putString("companion_latest_data_name", name).commit();
	}
	
	public static String getLatestCompanionDataName()
	{
    	// Companion strings fall back to "" when never stored.
    	return getSharedPreferences().getString("companion_latest_data_name", "");
	}

	public static boolean hasBackedUpCompanionData()
	{
		// Defaults to false until setHasBackedUpCompanionData stores a value.
		return (getSharedPreferences().getBoolean("has_backed_up_companion_data", false));
	}

	public static void setHasBackedUpCompanionData(boolean flag)
	{
		getSharedPreferences().edit().putBoolean("has_backed_up_companion_data", flag).commit();
	}

	public static String getCompanionPartnerName()
	{
		return getSharedPreferences().getString("companion_partner_name", "");
	}
	
	public static void setCompanionPartnerName(String name)
	{
		getSharedPreferences().edit().putString("companion_partner_name", name).commit();
	}
	
	public static String getCompanionPartnerEmail()
	{
		return getSharedPreferences().getString("companion_partner_email", "");
	}
	
	public static void setCompanionPartnerEmail(String email)
	{
		getSharedPreferences().edit().putString("companion_partner_email", email).commit();
	}


	/**
	 * Holds a strong reference to the activity until replaced with another activity or null.
	 */
	private static Activity topMostSocialActivity;

	public static void setTopMostSocialActivity(Activity activity)
	{
		topMostSocialActivity = activity;
	}

	public static Activity getTopMostSocialActivity()
	{
		return(topMostSocialActivity);
	}

	/**
	 * Same holding rule as topMostSocialActivity, kept separately.
	 */
	private static Activity appTopMostActivity;

	public static void setAppTopMostActivity(Activity activity)
	{
		appTopMostActivity = activity;
	}

	public static Activity getAppTopMostActivity()
	{
		return(appTopMostActivity);
	}
	
	public static void setFirebaseTokenNew()
	{
		// Only stores true; no reader or reset for this key is part of this class.
		getSharedPreferences().edit().putBoolean("firebase_token_new", true).commit();
	}
	
	public static void resetOtherSharedPreferencesSettings()
	{
		setSecretQuestion("");
		setSecretAnswer("");
		// Turns protection off; as in setPasswordProtect, the stored pin itself is not
		// overwritten.
		setPasswordProtect(false, "");
		// Resets TTC mode only when its key already exists, so a fresh install does not gain the
		// key through this reset.
		if(doesTTCExist())
			setTTCModeStatus(false);
		// processChangeOnce true keeps this reset from broadcasting TTC updates or redrawing the
		// widget.
		setTTCPredictPeriodLuteal(false, true);
	}
	
	public static void cleanupApp()
	{
		DisplayLogger.instance().debugLog(enableLogger, "**** ApplicationPeriodTrackerLite", "cleanupApp");

		// User data is emptied, then database settings return to defaults, then the
		// preference-backed settings are reset, in that order.
		ApplicationPeriodTrackerLite.getDatabaseUtilities().emptyUserData();
        ApplicationPeriodTrackerLite.getDatabaseUtilities().setDbInfoValuesToDefault();

        ApplicationPeriodTrackerLite.resetOtherSharedPreferencesSettings();
	}


    private static final String FIRST_TIME_LOGIN_KEY = "first_time_login_key";

	public static boolean getFirstTimeLoginStatus()
	{
		// Defaults to true until setFirstTimeLoginStatus stores false.
		return getSharedPreferences().getBoolean(FIRST_TIME_LOGIN_KEY, true);
	}

	public static void setFirstTimeLoginStatus(boolean status)
	{
		getSharedPreferences().edit().putBoolean(FIRST_TIME_LOGIN_KEY, status).commit();
	}

	public static void createAdRequestForEUWithConsent(boolean isNotPersonalized)
	{
		// On deluxe nothing is built and the old field value is kept, though getAdRequest still
		// returns null there.
		if (!isDeluxe())
		{
			if (isNotPersonalized)
			{
				Bundle extras = new Bundle();
				// "npa" set to "1" is passed through AdMobAdapter network extras to request
				// non-personalised ads.
				extras.putString("npa", "1");

				publisherAdRequest = new PublisherAdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
			}
			else
			{
				publisherAdRequest = new PublisherAdRequest.Builder()
						.build();
			}
		}
	}

	public static void createCalendarAdRequestForEUWithConsent(boolean isNotPersonalized)
	{
		// Same as createAdRequestForEUWithConsent, but fills the calendar request field.
		if (!isDeluxe())
		{
			if (isNotPersonalized)
			{
				Bundle extras = new Bundle();
				extras.putString("npa", "1");

				calendarPublisherAdRequest = new PublisherAdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
			}
			else
			{
				calendarPublisherAdRequest = new PublisherAdRequest.Builder()
						.build();
			}
		}
	}

	public static void createAdRequest()
	{
		if (!isDeluxe())
		{
			// Plain request with no consent extras, replacing any earlier one.
			publisherAdRequest = new PublisherAdRequest.Builder().build();
		}
	}

	public static void createCalendarAdRequest()
	{
		if (!isDeluxe())
		{
			// Plain calendar request with no consent extras, replacing any earlier one.
			calendarPublisherAdRequest = new PublisherAdRequest.Builder().build();
		}
	}

	public static PublisherAdRequest getAdRequest()
	{
		// Null on deluxe, and also null before any create call or after cleanupAdRequests.
		return (isDeluxe() ? null : publisherAdRequest);
	}

	public static PublisherAdRequest getCalendarAdRequest()
	{
		// Same rules as getAdRequest, for the calendar request.
		return (isDeluxe() ? null : calendarPublisherAdRequest);
	}

	public static void cleanupAdRequests()
	{
		// Both requests are dropped, so callers get null until the next create call.
		publisherAdRequest = null;
		calendarPublisherAdRequest = null;
	}

	public static boolean getAdsNeedsToGetConsent()
	{
		// Defaults to true: consent is treated as needed until setAdsNeedsToGetConsent stores
		// false.
		return getSharedPreferences().getBoolean("ads_needs_consent", true);
	}

	public static void setAdsNeedsToGetConsent(boolean needsConsent)
	{
		getSharedPreferences().edit().putBoolean("ads_needs_consent", needsConsent).apply();
	}

	public static void setEEAConsentForMediationSDKs(Context context)
	{
		JSONObject consentObj = new JSONObject();

		ConsentInformation consentInformation = ConsentInformation.getInstance(context);
		// Only PERSONALIZED takes this branch; any other status, including unknown, uses the
		// non-personalised settings below.
		if (consentInformation.getConsentStatus() == ConsentStatus.PERSONALIZED)
		{
			Log.d(TAG, " setEEAConsentForMediationSDKs-->PERSONALIZED");
			AerServSdk.setGdprConsentFlag(context, true);
			// A JSONException skips only the InMobi update; the MMSDK calls after the catch still
			// run.
			try
			{
				consentObj.put("gdpr_consent_available", "true");
				consentObj.put("gdpr", "1");
				InMobiConsent.updateGDPRConsent(consentObj);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			MMSDK.setConsentRequired(true);
			// The fixed consent string for MMSDK differs between the two branches.
			MMSDK.setConsentData("iab", "BOOrnTgOQ2FUVABABAENBSQAAAAeaABAAyA");
		}
		else
		{
			// Still marks GDPR as applicable ("gdpr" 1) but reports consent as unavailable.
			Log.d(TAG, " setEEAConsentForMediationSDKs-->NOT PERSONALIZED");
			AerServSdk.setGdprConsentFlag(context, false);
			try
			{
				consentObj.put("gdpr_consent_available", "false");
				consentObj.put("gdpr", "1");
				InMobiConsent.updateGDPRConsent(consentObj);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			MMSDK.setConsentRequired(true);
			MMSDK.setConsentData("iab", "BOOrnTgOQ2G8TABABAENBSAAAAAeaABAAyA");
		}
	}

	public static void setNotEEAConsentForMediationSDKs(Context context)
	{
		Log.d(TAG, " setNotEEAConsentForMediationSDKs");
		// Outside the EEA: GDPR does not apply ("gdpr" 0), MMSDK consent is not required and no
		// consent string is set.
		AerServSdk.setGdprConsentFlag(context, false);
		JSONObject consentObj = new JSONObject();
		try {
			consentObj.put("gdpr_consent_available", "false");
			consentObj.put("gdpr", "0");
			InMobiConsent.updateGDPRConsent(consentObj);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		MMSDK.setConsentRequired(false);
	}

	private static void initFirebaseRemoteConfig()
	{
		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

		// Developer mode is off here, which is why the refresh below normally keeps the
		// 3600-second cache.
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				.setDeveloperModeEnabled(false)
				.build();
		mFirebaseRemoteConfig.setConfigSettings(configSettings);

		// In-app defaults from the XML resource are served until a fetched config is activated.
		mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
	}

	private static void refreshFirebaseRemoteConfig()
	{
		if (!isDeluxe())
		{
			// Cache expiry in seconds; 0 is used only when developer mode is on, forcing a fresh
			// fetch.
			long cacheExpiration = 3600;
			if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled())
			{
				cacheExpiration = 0;
			}
			mFirebaseRemoteConfig.fetch(cacheExpiration)
					.addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							// Fetched values are activated only on success; a failed fetch keeps
							// the values already active.
							if (task.isSuccessful())
								mFirebaseRemoteConfig.activateFetched();
						}
					});
		}
	}

	public static void setStringValueToSharedPreferences(String key, String value)
	{
		// Generic helpers over the main preferences file: strings fall back to "", ints to 0,
		// booleans to false.
		getSharedPreferences().edit().putString(key, value).commit();
	}

	public static String getStringValueFromSharedPreferencesWithEmptyDefault(String key)
	{
		return getSharedPreferences().getString(key, "");
	}

	public static boolean doesItemExistInSharedPreferences(String itemKey)
	{
		// Reports whether the key exists, distinguishing a stored default from no entry.
		return getSharedPreferences().contains(itemKey);
	}

	public static void setIntValueToSharedPreferences(String key, int value)
	{
		getSharedPreferences().edit().putInt(key, value).commit();
	}

	public static int getIntValueFromSharedPreferencesWithEmptyDefault(String key)
	{
		return getSharedPreferences().getInt(key, 0);
	}

	public static void setBooleanValueToSharedPreferences(String key, boolean value)
	{
		getSharedPreferences().edit().putBoolean(key, value).commit();
	}

	public static boolean getBooleanValueFromSharedPreferencesWithFalseDefault(String key)
	{
		return getSharedPreferences().getBoolean(key, false);
	}

	/**
	 * Updating the widget which need to show information related to days
	 *
	 * @param intent carries the ids of the widgets to update
	 */
	private static void startUpdatingWidgetViews(Intent intent)
	{
		Log.d("UpdateWidgetService", "startUpdatingWidgetViews");

		// Without the application instance nothing is drawn.
		if (getInstance() != null)
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getInstance());

			// One RemoteViews object is reused for every widget id, so all widgets get the same
			// content.
			RemoteViews remoteViews = new RemoteViews(getInstance().getPackageName(), R.layout.widget_layout);

			int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

			// A null id array leaves every widget unchanged.
			if (allWidgetIds != null)
			{
				for (int i = 0; i < allWidgetIds.length; i++)
				{
					int widgetId = allWidgetIds[i];

					// Pregnancy mode takes over the widget, hiding the cycle-day views.
					if (PregnancyModeManager.isPregnancyMode())
					{
						remoteViews.setViewVisibility(R.id.layout_widget_pregnancy, View.VISIBLE);

						remoteViews.setViewVisibility(R.id.textview_widget_day_label, View.GONE);
						remoteViews.setViewVisibility(R.id.textview_widget_day, View.GONE);

						int days = PregnancyModeManager.getDaysToBaby();
						// Days elapsed is the full pregnancy length minus days still to go,
						// clamped at 0. With 45 elapsed, 45 / 7 = 6 and 45 % 7 = 3, shown as "W6"
						// and "D3".
						int daysCurrent = (PregnancyModeManager.PREGNANCY_DAYS - days);

						if (daysCurrent < 0)
						{
							daysCurrent = 0;
						}

						int pregnancyDays = (daysCurrent % 7);
						int pregnancyWeeks = (daysCurrent / 7);

						remoteViews.setTextViewText(R.id.textview_widget_pregnancy_weeks, "W" + String.valueOf(pregnancyWeeks));
						remoteViews.setTextViewText(R.id.textview_widget_pregnancy_days, "D" + String.valueOf(pregnancyDays));

					}
					else
					{
						remoteViews.setViewVisibility(R.id.layout_widget_pregnancy, View.GONE);
						remoteViews.setViewVisibility(R.id.textview_widget_day, View.VISIBLE);

						// The flowers image is shown only on days isFertileDay reports as fertile.
						if (!ApplicationPeriodTrackerLite.isFertileDay())
							remoteViews.setViewVisibility(R.id.widget_flowers, View.GONE);
						else
							remoteViews.setViewVisibility(R.id.widget_flowers, View.VISIBLE);

						Map<String, Object> updateInfo = ApplicationPeriodTrackerLite.getWidgetUpdateInfo();
						// Both values are recovered from the map through toString, so the keys
						// must match getWidgetUpdateInfo exactly.
						int days = Integer.valueOf(updateInfo.get("day_count").toString());
						boolean isPeriodDay = Boolean.valueOf(updateInfo.get("is_period_status").toString());

						remoteViews.setTextViewText(R.id.textview_widget_day, String.valueOf(days));
						// The day count starts in a fixed colour that the negative case below may
						// override.
						remoteViews.setTextColor(R.id.textview_widget_day, 0xFF3D0E00);

						if (isPeriodDay)
						{
							remoteViews.setViewVisibility(R.id.textview_widget_day_label, View.VISIBLE);
						}
						else
						{
							// Outside period days the label is hidden, and a negative count is
							// drawn in a second fixed colour.
							remoteViews.setViewVisibility(R.id.textview_widget_day_label, View.GONE);

							if (days < 0)
							{
								remoteViews.setTextColor(R.id.textview_widget_day, 0xFFA3010D);
							}
						}

					}

					Intent launchIntent = new Intent(getInstance(), ActivitySplash.class);
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so every
					// widget tap opens ActivitySplash.
					PendingIntent pendingIntent = PendingIntent.getActivity(getInstance(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					remoteViews.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

					// Pushes the prepared views to this widget id.
					appWidgetManager.updateAppWidget(widgetId, remoteViews);

				}
			}
		}
	}
	/**
	 * In-memory only, so it reads false again after the process restarts.
	 */
	private static boolean isHomePageInstanceCreated = false;

	public static void setIsHomePageCreated(boolean status)
	{
		isHomePageInstanceCreated = status;
	}

	public static boolean getIsHomePageCreated()
	{
		return isHomePageInstanceCreated;
	}

}

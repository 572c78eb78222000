/*
 * Schedules user-created reminders through AlarmManager, keeps lists of those reminders through
 * ApplicationPeriodTrackerLite, and holds push-notification data for the social screens. Each of
 * the four scheduling methods builds a broadcast Intent for AlarmReceiver and computes the gap to
 * the fire time with getAlarmInMilliseconds. If that time has passed, it moves it on by one
 * repetition, then registers a PendingIntent whose request code is the alarm id.
 * deleteCustomAlarmFromManager cancels by rebuilding a PendingIntent with the same id and target.
 * The FCM helpers share one static JSONObject that set, get and clear act on, and the social-data
 * and tag checks read it, so they see only what was set since the last clear.
 */
package com.solberix.tracker.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solberix.tracker.AlarmReceiver;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; the only mutable state is the FCM JSON object and the tapped flag, both
 * shared by every caller in the process.
 */
public class NotificationsUtils {
    /* Generate unique id for each custom alarm created by user. */
    public static int generateCustomAlarmID() {
        // UUID.hashCode folds the random UUID into an int, so an id can be any int, negative
        // included, and two ids can coincide; the id becomes the PendingIntent request code that
        // tells alarms apart.
        return UUID.randomUUID().hashCode();
    }

    /* Custom alarms */
    /* Daily */
    private static final int DAILY_ALERT_NOT_ID = 1545;
    /**
     * hour goes through Calendar.HOUR, so it is 0 to 11 with ampm as Calendar.AM or Calendar.PM;
     * the lenient calendar turns hour 12 with AM into noon. The first trigger is today at that
     * time, or tomorrow if it has passed, then every 24 hours.
     */
    public static void dailyCustomAlert(int alarmID, int hour /* 12 hour format */, int minute, int ampm, String alertText, Context context) {
        Log.d("NotificationsUtils", "saveAlarm->hour--"+hour);
        Log.d("NotificationsUtils", "saveAlarm->minute--"+minute);
        Log.d("NotificationsUtils", "saveAlarm->ampm--"+ampm);
        // not_id is the same constant for every daily alarm; only the request code alarmID tells
        // one daily alarm from another.
        Intent _intent = new Intent(context, AlarmReceiver.class);
        _intent.putExtra("title", "Daily Alarm");
        _intent.putExtra("text", alertText);
        _intent.putExtra("not_id",DAILY_ALERT_NOT_ID);

        AlarmManager _alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Calendar _fireDate = Calendar.getInstance();
        _fireDate.set(Calendar.HOUR, hour); // Hour using 12 hour format
        _fireDate.set(Calendar.MINUTE, minute);
        _fireDate.set(Calendar.SECOND, 0);
        _fireDate.set(Calendar.MILLISECOND, 0);
        _fireDate.set(Calendar.AM_PM, ampm);

        // Example: at 9:30 PM a 9:00 PM alarm gives a negative gap, so the date moves to tomorrow
        // 9:00 PM and the gap becomes about 23.5 hours.
        if (getAlarmInMilliseconds(_fireDate) <= 0)
            _fireDate.add(Calendar.DATE, 1);

        long _alarmTime = getAlarmInMilliseconds(_fireDate);
        // 86,400,000 ms, one day; the int product does not overflow at this size.
        long _repeatingFactor = 1000 * 60 * 60 * 24;

        Log.d("customAlert", "fireDate after adding hour day minute-->\n "+_fireDate.toString());

        // With flag 0, an existing PendingIntent with this request code and an equal Intent is
        // returned as is; Intent equality ignores extras, so a reused id keeps the extras it was
        // first created with.
        PendingIntent _pd = PendingIntent.getBroadcast(context, alarmID, _intent, 0);

        if (_pd != null && _alarmTime > 0)
        {
            // setRepeating replaces any alarm already registered with an equal PendingIntent, then
            // repeats every _repeatingFactor ms.
            _alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + _alarmTime, _repeatingFactor, _pd);
            Log.d("LOG", "Alarm set for alarmTime " + _alarmTime);
        }
    }

    private static final int WEEKLY_ALERT_NOT_ID = 2545;

    /**
     * Takes its Context from the ApplicationPeriodTrackerLite instance rather than from a
     * parameter, so that instance must already exist.
     */
    public static void weeklyCustomAlert(int alarmID, int day, int hour /* 12 hour format */, int minute, int ampm, String alertText) {
        Log.d("NotificationsUtils", "weeklyCustomAlert->hour--"+hour);
        Log.d("NotificationsUtils", "weeklyCustomAlert->minute--"+minute);
        Log.d("NotificationsUtils", "weeklyCustomAlert->ampm--"+ampm);
        Context context = ApplicationPeriodTrackerLite.getInstance().getBaseContext();
        Intent _intent = new Intent(context, AlarmReceiver.class);
        _intent.putExtra("title", "Weekly Alarm");
        _intent.putExtra("text", alertText);
        _intent.putExtra("not_id",WEEKLY_ALERT_NOT_ID);

        AlarmManager _alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Calendar _fireDate = Calendar.getInstance();
        // 1 is Sunday and 7 is Saturday, as in getDayOfWeekStringWithInt. The day is set within
        // the current week; a day already past moves to the next week.
        _fireDate.set(Calendar.DAY_OF_WEEK, day);
        _fireDate.set(Calendar.HOUR, hour); // Hour using 12 hour format.
        _fireDate.set(Calendar.MINUTE, minute);
        _fireDate.set(Calendar.SECOND, 0);
        _fireDate.set(Calendar.MILLISECOND, 0);
        _fireDate.set(Calendar.AM_PM, ampm);

        // Example: on a Wednesday, day 2 (Monday) lies earlier in the current week, so seven days
        // are added to reach next Monday.
        if (getAlarmInMilliseconds(_fireDate) <= 0)
            _fireDate.add(Calendar.DATE, 7);

        long _alarmTime = getAlarmInMilliseconds(_fireDate);
        // 604,800,000 ms, seven days, still below the int maximum of about 2.1 billion.
        long _repeatingFactor = 7 * 1000 * 60 * 60 * 24;

        Log.d("customAlert", "fireDate after adding hour day minute-->\n "+_fireDate.toString());

        PendingIntent _pd = PendingIntent.getBroadcast(context, alarmID, _intent, 0);

        if (_pd != null && _alarmTime > 0)
        {
            _alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + _alarmTime, _repeatingFactor, _pd);
            Log.d("LOG", "Alarm set for alarmTime " + _alarmTime);
        }
    }

    /* Monthly */
    private static final int MONTHLY_ALERT_NOT_ID = 3545;

    /**
     * month is 0-based like Calendar.MONTH. The lenient calendar rolls an out-of-range day
     * forward, so day 31 with month 3 (April) becomes May 1.
     */
    public static void monthlyCustomAlert(int alarmID, int month, int day, int hour /* 12 hour format */, int minute, int ampm, String alertText, Context context) {
        Intent _intent = new Intent(context, AlarmReceiver.class);
        _intent.putExtra("title", "Monthly Alarm");
        _intent.putExtra("text", alertText);
        // Unlike the other alarm types, every scheduling argument travels in the extras, together
        // with the type value "2" and the alarm id.
        _intent.putExtra("type", "2");
        _intent.putExtra("alarmID", alarmID);
        _intent.putExtra("month", month);
        _intent.putExtra("day", day);
        _intent.putExtra("hour", hour);
        _intent.putExtra("minute", minute);
        _intent.putExtra("ampm", ampm);
        _intent.putExtra("not_id",MONTHLY_ALERT_NOT_ID);

        AlarmManager _alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Calendar _fireDate = Calendar.getInstance();
        _fireDate.set(Calendar.MONTH, month); //Note: 0 based index. 0-->January, 11-->December
        _fireDate.set(Calendar.DAY_OF_MONTH, day);
        _fireDate.set(Calendar.HOUR, hour); // Hour using 12 hour format.
        _fireDate.set(Calendar.MINUTE, minute);
        _fireDate.set(Calendar.SECOND, 0);
        _fireDate.set(Calendar.MILLISECOND, 0);
        _fireDate.set(Calendar.AM_PM, ampm);

        // Only one month is added. If the date lies more than a month back, such as March when it
        // is now June, it stays in the past, _alarmTime stays non-positive and no alarm is set.
        if (getAlarmInMilliseconds(_fireDate) <= 0)
            _fireDate.add(Calendar.MONTH, 1);

        long _alarmTime = getAlarmInMilliseconds(_fireDate);

        Log.d("customAlert", "fireDate after adding hour day minute-->\n "+_fireDate.toString());

        PendingIntent _pd = PendingIntent.getBroadcast(context, alarmID, _intent, 0);

        if (_pd != null && _alarmTime > 0)
        {
            // set registers a single trigger; the monthly type gets no repeat interval.
            _alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + _alarmTime, _pd);
            Log.d("LOG", "Alarm set for alarmTime " + _alarmTime);
        }
    }

    /* Every x Days */
    private static final int XDAYS_ALERT_NOT_ID = 4545;

    /**
     * The first trigger is today at the given time or, if that has passed, daysOfRepetition days
     * later; it then repeats every daysOfRepetition days.
     */
    public static void xdaysCustomAlert(int alarmID, int daysOfRepetition, int hour /* 12 hour format */, int minute, int ampm, String alertText) {
        Context context = ApplicationPeriodTrackerLite.getInstance().getBaseContext();
        Intent _intent = new Intent(context, AlarmReceiver.class);
        _intent.putExtra("title", "Every X Days Alarm");
        _intent.putExtra("text", alertText);
        _intent.putExtra("not_id",XDAYS_ALERT_NOT_ID);

        AlarmManager _alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Calendar _fireDate = Calendar.getInstance();
        _fireDate.set(Calendar.HOUR, hour); // Hour using 12 hour format.
        _fireDate.set(Calendar.MINUTE, minute);
        _fireDate.set(Calendar.SECOND, 0);
        _fireDate.set(Calendar.MILLISECOND, 0);
        _fireDate.set(Calendar.AM_PM, ampm);

        // Example: with daysOfRepetition 3 and 8:00 AM already past today, the first trigger is
        // three days from today at 8:00 AM, not tomorrow. With 0 nothing is added, the time stays
        // past and no alarm is set.
        if (getAlarmInMilliseconds(_fireDate) <= 0)
            _fireDate.add(Calendar.DATE, daysOfRepetition);

        long _alarmTime = getAlarmInMilliseconds(_fireDate);
        // The 1000L literal makes this long arithmetic: 30 days is 2,592,000,000 ms, which would
        // overflow int.
        long _repeatingFactor = 1000L * 60 * 60 * 24 * daysOfRepetition;

        Log.d("customAlert", "fireDate after adding hour day minute-->\n "+_fireDate.toString());

        PendingIntent _pd = PendingIntent.getBroadcast(context, alarmID, _intent, 0);

        if (_pd != null && _alarmTime > 0)
        {
            _alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + _alarmTime, _repeatingFactor, _pd);
            Log.d("LOG", "Alarm set for alarmTime " + _alarmTime);
        }
    }

    /**
     * Returns fire time minus now, with now cut to the whole minute. A fire time earlier than the
     * current minute gives zero or a negative value; the callers then move it one repetition on.
     */
    public static long getAlarmInMilliseconds(Calendar fireDateTime) {
        Calendar _currentDateTime = Calendar.getInstance();
        // Example: at 10:15:40 now becomes 10:15:00, so a fire time of 10:15 gives 0 and counts as
        // passed, while 10:16 gives 60,000.
        _currentDateTime.set(Calendar.SECOND, 0);
        _currentDateTime.set(Calendar.MILLISECOND, 0);

        return fireDateTime.getTimeInMillis() - _currentDateTime.getTimeInMillis();
    }

    /**
     * The rebuilt Intent targets AlarmReceiver like the scheduling methods, and Intent matching
     * ignores extras, so it matches the PendingIntent of any of the four types made with this
     * alarmID. With flag 0 getBroadcast creates one if none exists, and cancelling an alarm that
     * was never set has no effect.
     */
    public static void deleteCustomAlarmFromManager(int alarmID) {
        Context context = ApplicationPeriodTrackerLite.getInstance().getBaseContext();
        Intent _intent = new Intent(context, AlarmReceiver.class);
        PendingIntent _pd = PendingIntent.getBroadcast(context, alarmID, _intent, 0);

        if(_pd != null) {
            AlarmManager _alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            _alarmMgr.cancel(_pd);
        }
    }

    /**
     * These three helpers pass the key "tag_alarm_custom"; the birth-control helpers further down
     * pass TAG_BIRTH_CONTROL_CUSTOM_ALARM instead.
     */
    public static void removeAlarmFromPreferences(String stringToRemove) {
        ApplicationPeriodTrackerLite.removeCustomAlarm(stringToRemove,"tag_alarm_custom");
    }

    public static void saveCustomAlarmToPreferences(String alarmString) {
        ApplicationPeriodTrackerLite.addCustomAlarm(alarmString,"tag_alarm_custom");
    }

    public static ArrayList<String> getCustomAlarmsFromPreferences() {
        return ApplicationPeriodTrackerLite.getCustomAlarmArray("tag_alarm_custom");
    }

    /**
     * Numbers follow Calendar.SUNDAY (1) to Calendar.SATURDAY (7) and map to the long day name
     * from string resources; any other value returns the initial empty string.
     */
    public static String getDayOfWeekStringWithInt(int calendarDayWeek) {
        String dayString = "";

        switch (calendarDayWeek)
        {
            case 1:
                dayString = ApplicationPeriodTrackerLite.getInstance().getString(R.string.sunday_long);
                break;

            case 2:
                dayString = ApplicationPeriodTrackerLite.getInstance().getString(R.string.monday_long);
                break;

            case 3:
                dayString = ApplicationPeriodTrackerLite.getInstance().getString(R.string.tuesday_long);
                break;

            case 4:
                dayString = ApplicationPeriodTrackerLite.getInstance().getString(R.string.wednesday_long);
                break;

            case 5:
                dayString = ApplicationPeriodTrackerLite.getInstance().getString(R.string.thursday_long);
                break;

            case 6:
                dayString = ApplicationPeriodTrackerLite.getInstance().getString(R.string.friday_long);
                break;

            case 7:
                dayString = ApplicationPeriodTrackerLite.getInstance().getString(R.string.saturday_long);
                break;

        }

        return dayString;
    }

    /**
     * Returns null for null input. String.split drops trailing empty pieces, so "a,b,," gives [a,
     * b], and an element that itself held a comma comes back as two. split never returns null, so
     * the inner check always passes.
     */
    public static ArrayList<String> getArrayFromCommaSeparatedString(String stringToConvert) {
        ArrayList<String> convertedArray = null;
        if(stringToConvert != null) {
            String splittedString[] = stringToConvert.split(",");

            if (splittedString != null) {
                convertedArray = new ArrayList<String>();
                for (int index = 0; index < splittedString.length; index++) {
                    convertedArray.add(splittedString[index]);
                }
            }
        }

        return convertedArray;
    }

    /**
     * Reverses getArrayFromCommaSeparatedString: ["a","b","c"] becomes "a,b,c", with a comma only
     * between elements. Null gives null.
     */
    public static String convertArrayToString(ArrayList<String> arrayStringsToConvert) {
        String convertedString = null;
        if(arrayStringsToConvert != null) {
            StringBuilder stringToConvert = new StringBuilder();
            for (int index = 0; index < arrayStringsToConvert.size(); index++) {
                String interString = arrayStringsToConvert.get(index);
                stringToConvert.append(interString);
                if (index + 1 < arrayStringsToConvert.size())
                    stringToConvert.append(",");
            }

            convertedString = stringToConvert.toString();
        }

        return convertedString;
    }

    public static boolean isAlarmNamePresent(String alarmString, String customAlarmTypeTagKey) {
        return ApplicationPeriodTrackerLite.isCustomAlarmPresent(alarmString, customAlarmTypeTagKey);
    }

    /**
     * Public and not final, so any code can reassign it; the three helpers below read its current
     * value at each call.
     */
    public static String TAG_BIRTH_CONTROL_CUSTOM_ALARM = "birth_control_custom_alarm_key";
    public static void removeBirthControlCustomAlarmFromPreferences(String alarmString) {
        ApplicationPeriodTrackerLite.removeCustomAlarm(alarmString,NotificationsUtils.TAG_BIRTH_CONTROL_CUSTOM_ALARM);
    }

    public static void saveBirthControlCustomAlarmToPreferences(String alarmString) {
        ApplicationPeriodTrackerLite.addCustomAlarm(alarmString, NotificationsUtils.TAG_BIRTH_CONTROL_CUSTOM_ALARM);
    }

    public static ArrayList<String> getBirthControlCustomAlarmsFromPreferences() {
        return ApplicationPeriodTrackerLite.getCustomAlarmArray(NotificationsUtils.TAG_BIRTH_CONTROL_CUSTOM_ALARM);
    }

    /**
     * Holds the key-value pairs given to setFCMDataDetail; created on the first set and dropped by
     * clearFCMObject.
     */
    private static JSONObject socialFCMDataObject;

    public static void setFCMDataDetail(String key, Object obj) {

        if(socialFCMDataObject == null) {
            socialFCMDataObject = new JSONObject();
        }

        try {
            // A JSONException from put is printed and the value is not stored; a null value makes
            // org.json's put remove the key instead.
            socialFCMDataObject.put(key, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static Object getFCMDataDetail(String key) {
        Object socialDataDetail = null;

        if (socialFCMDataObject != null)
            try {
                // get throws JSONException for an absent key, so an absent key and a cleared
                // object both come back as null.
                socialDataDetail = socialFCMDataObject.get(key);
            } catch (JSONException e) {
                // Missing key: return null
            }

        return socialDataDetail;
    }

    public static void clearFCMObject() {
        socialFCMDataObject = null;
    }

    /**
     * Copies "type" and the ids that type needs into a new map of strings, such as post_id and
     * answer_id for "post_answer" or user_id for "profile". Unknown types give a map with only
     * "type", and no stored type gives an empty map. Every id a known type lists must be stored: a
     * missing one comes back null and its toString throws NullPointerException.
     */
    public static Map<String, String> getSocialNotificationData() {
        Map<String, String> dictData = new HashMap<String, String>();

        Object typeObject = NotificationsUtils.getFCMDataDetail("type");

        if (typeObject != null) {
            String notificationType = typeObject.toString();

            dictData.put("type", notificationType);

            switch (notificationType) {
                case "post":
                    dictData.put("post_id", NotificationsUtils.getFCMDataDetail("post_id").toString());
                    break;
                case "post_answer":
                    dictData.put("post_id", NotificationsUtils.getFCMDataDetail("post_id").toString());
                    dictData.put("answer_id", NotificationsUtils.getFCMDataDetail("answer_id").toString());
                    break;
                case "post_comment":
                    dictData.put("post_id", NotificationsUtils.getFCMDataDetail("post_id").toString());
                    dictData.put("comment_id", NotificationsUtils.getFCMDataDetail("comment_id").toString());
                    break;

                case "post_conversation":
                    dictData.put("post_id", NotificationsUtils.getFCMDataDetail("post_id").toString());
                    dictData.put("conversation_id", NotificationsUtils.getFCMDataDetail("conversation_id").toString());
                    break;
                case "post_answer_conversation":
                    dictData.put("post_id", NotificationsUtils.getFCMDataDetail("post_id").toString());
                    dictData.put("answer_id", NotificationsUtils.getFCMDataDetail("answer_id").toString());
                    dictData.put("conversation_id", NotificationsUtils.getFCMDataDetail("conversation_id").toString());
                    break;
                case "post_comment_conversation":
                    dictData.put("post_id", NotificationsUtils.getFCMDataDetail("post_id").toString());
                    dictData.put("comment_id", NotificationsUtils.getFCMDataDetail("comment_id").toString());
                    dictData.put("conversation_id", NotificationsUtils.getFCMDataDetail("conversation_id").toString());
                    break;
                case "profile":
                    dictData.put("user_id", NotificationsUtils.getFCMDataDetail("user_id").toString());
                    break;
            }
        }

        return dictData;
    }

    /**
     * Case-insensitive match against six fixed tag names; null gives false.
     */
    public static boolean isTagSocialWebTag(String notificationTab) {
        return (notificationTab != null && (notificationTab.equalsIgnoreCase("WS_OWNPOST_NEWREPLY") || notificationTab.equalsIgnoreCase("WS_OWNPOST_NEWMAINREPLY")
                || notificationTab.equalsIgnoreCase("WS_NEW_FOLLOWER") || notificationTab.equalsIgnoreCase("WS_FOLLOWEDPOST_NEWREPLIES")
                || notificationTab.equalsIgnoreCase("WS_FOLLOWEDPOST_NEWMAINREPLIES")
                || notificationTab.equalsIgnoreCase("WS_FOLLOWEDUSER_NEWPOST")));
    }

    /**
     * Reads the "tag" entry of the stored FCM data, so it is false when nothing was stored or
     * after clearFCMObject.
     */
    public static boolean isTagNewFollowerTag() {
        boolean isNewFollower = false;
        Object object = NotificationsUtils.getFCMDataDetail("tag");

        if(object != null) {
            String tag = object.toString();
            if(tag.equalsIgnoreCase("WS_NEW_FOLLOWER")) {
                isNewFollower = true;
            }
        }

        return isNewFollower;
    }

    /**
     * Static flag shared across the process, false until setIsSocialNotificationTapped changes it;
     * clearFCMObject does not reset it.
     */
    private static boolean isSocialNotificationTapped = false;
    public static boolean isSocialNotificationTapped() {
        return isSocialNotificationTapped;
    }

    public static void setIsSocialNotificationTapped(boolean isNotificationTapped) {
        isSocialNotificationTapped = isNotificationTapped;
    }

}

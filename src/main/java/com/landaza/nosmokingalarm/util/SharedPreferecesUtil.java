/*
 * Keeps the app's user, session, timer, profile and daily smoke-count values in one private
 * preferences file named "userinfo", reached through a singleton built on first use. The first
 * getInstance call opens the file and one shared Editor, and every setter writes through that same
 * editor, so getInstance must run before any other member. Puts left pending by one call are
 * flushed by the next commit or apply, whichever method makes it. The daily count is tied to a GMT
 * date string: getSmokeCount and addSmokeCount compare the stored date with today's and reset or
 * raise the count. Each change to the count is copied into SmokeStatisticsDB as that day's row.
 */
package com.landaza.nosmokingalarm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.landaza.nosmokingalarm.model.Stats;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class SharedPreferecesUtil {

    /**
     * Created once by getInstance; preferences and editor are static and set in the same step, so
     * every caller shares them.
     */
    private static SharedPreferecesUtil instance ;
    private static SharedPreferences preferences;
    /**
     * One Editor kept for the object's life; puts made by any method stay pending until some
     * method calls commit or apply, which then writes all of them.
     */
    private static SharedPreferences.Editor editor;
    private String TAG = SharedPreferecesUtil.class.getSimpleName();

    private static final String KEY_UID = "nameUid";
    public static final String KEY_USER_NAME = "userNameEmpty";
    public static final String KEY_FIRST_NAME = "userFirstName";
    public static final String KEY_LAST_NAME = "userLastName";
    private static final String KEY_INTRO_COMPLETED = "false";
    private static final String KEY_IS_LOGGED_IN = "notLoggedIn";
    private static final String KEY_IS_LOGGED_IN_GUEST = "notLoggedInGuest";
    private static final String KEY_OLDER_USER_UID = "emptySessionUri";
    private static final String KEY_USER_MOBILE = "mobile";
    private static final String KEY_API_TOKEN = "token";
    public static final String KEY_SMOKE_DATE_STARTED = "smokeDateStarted";
    private static final String KEY_DEVICE_TOKEN = "tagDeviceToken";
    public static final String IS_TIMER_RUNNING = "isTimerRunning";
    public static final String IS_SMOKE_COUNT_INCREASED = "isSmokeCountIncreased";

//    Setting Data
    public static final String PRICE_PER_CIGARETTE = "PRICE_PER_CIGARETTE";
    public static final String NO_OF_DAYS_QUIT = "NO_OF_DAYS_QUIT";
    public static final String NO_OF_SMOKES = "NO_OF_SMOKES";

    public static final String TARGET_SMOKE = "TARGET_SMOKE";
    public static final String TIME_INTERVAL_MINS_BETWEEN_SMOKE = "TIME_INTERVAL_MINS_BETWEEN_SMOKE";
    public static final String TIMER_START_TIME = "timerStartTime";
    public static final String IS_TIMER_SERVICE_RUNNING = "isTimerServiceRunning";
    private static final String SMOKE_COUNT_TODAY = "SMOKE_COUNT_TODAY";
    private static final String SMOKE_COUNT_TODAY_LAST_TIME = "SMOKE_COUNT_TODAY_LAST_TIME";
    private static final String SMOKE_COUNT_DATE = "SMOKE_DATE";

    public static final String IS_PROFILE_COMPLETED = "isProfileCompleted";

    private SharedPreferecesUtil() {}

    /**
     * Only the first call's Context is used to open the file; contexts passed later are ignored.
     * The apply here has nothing pending and writes nothing.
     */
    public static SharedPreferecesUtil getInstance(Context context){
        if(instance == null){
            instance = new SharedPreferecesUtil();
            preferences = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
            editor = preferences.edit();
            editor.apply();
        }
        return instance;
    }

    /**
     * Removes every key, including login flags, profile data and the stored smoke date and count,
     * so the next getSmokeCount starts a new day at 0. The clear runs before any puts pending on
     * the shared editor, so those puts survive this commit.
     */
    public void clearAllData() {
        Log.d("sharedPref","All data Cleared...");
        editor.clear();
        editor.commit();
    }

    public void setIsLoggedIn(boolean isLoggedIn) {
        Log.d("sharedPref","runs... user");

        editor.putBoolean (KEY_IS_LOGGED_IN,isLoggedIn);
        editor.commit();

    }

    /**
     * False when the key was never written or after clearAllData.
     */
    public boolean getIsLoggedIn(){
        return preferences.getBoolean (KEY_IS_LOGGED_IN,false);
    }
    public void setIsLoggedInGuest(boolean isLoggedIn) {
        Log.d("sharedPref","runs... guest");

        editor.putBoolean (KEY_IS_LOGGED_IN_GUEST,isLoggedIn);
        editor.commit();

    }


    public boolean getIsLoggedInGuest(){
        return preferences.getBoolean (KEY_IS_LOGGED_IN_GUEST,false);
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean (KEY_INTRO_COMPLETED,isFirstTime);
        editor.commit();
    }

    public boolean isFirstTimeLaunch() {
        return preferences.getBoolean (KEY_INTRO_COMPLETED,false);
    }

    public void setOlderUserUid(String olderUserUid) {
        editor.putString (KEY_OLDER_USER_UID,olderUserUid);
        editor.commit();
    }


    public void setMobileNumber(String mobileNumber) {
        editor.putString (KEY_USER_MOBILE,mobileNumber);
        editor.commit();
    }

    public String getMobileNumber() {
        // Null until setMobileNumber or setUserDetails has stored a number.
        return preferences.getString (KEY_USER_MOBILE, null);
    }

    public void saveDeviceToken(String token) {
        editor.putString (KEY_DEVICE_TOKEN, token);
        editor.commit();
     }

    public void setTimerStartTime(long time){
        editor.putLong(TIMER_START_TIME, time);
        editor.commit();
    }

    public Long getTimerStartTime(){
        // Falls back to a fixed constant when no start time has been stored.
        return preferences.getLong(TIMER_START_TIME, 1539675812);
    }

    public void setIsTimerServiceRunning(Boolean value){
        editor.putBoolean(IS_TIMER_SERVICE_RUNNING, value);
        editor.commit();
    }


    public Boolean getIsTimerServiceRunning(){
        return preferences.getBoolean(IS_TIMER_SERVICE_RUNNING, false);
    }

    public void setIsTimerRunning(Boolean value){
        editor.putBoolean(IS_TIMER_RUNNING, value);
        editor.commit();
    }


    public Boolean getIsTimerRunning(){
        return preferences.getBoolean(IS_TIMER_RUNNING, false);
    }public void setIsSmokeCountIncreased(Boolean value){
        editor.putBoolean(IS_SMOKE_COUNT_INCREASED, value);
        editor.commit();
    }


    public Boolean getIsSmokeCountIncreased(){
        return preferences.getBoolean(IS_SMOKE_COUNT_INCREASED, false);
    }

    public String getDeviceToken() {
        return preferences.getString (KEY_DEVICE_TOKEN, null);
    }

    /**
     * Raises today's count and records the GMT time of this smoke, then mirrors the count into the
     * statistics table. If the stored date equals today's GMT date, the stored count is read and
     * raised by one, e.g. 3 becomes 4. Otherwise the date is replaced and the count restarts at 1,
     * so a new day never carries over the previous total.
     */
    public void addSmokeCount(Context context) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // GMT makes the day change at GMT midnight, not local midnight; every date check in this
        // class uses this pattern and zone, so stored and current strings match throughout one GMT
        // day.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        String date = dateFormat.format(new Date());

        SimpleDateFormat timeFormat = new SimpleDateFormat("dd MMM yyyy ,hh:mm a", Locale.ENGLISH);
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String latestTime = timeFormat.format(new Date());


        String prefDate = preferences.getString(SMOKE_COUNT_DATE, "");

        Log.d(TAG, " today date " + date + " pref date " +  prefDate);

        // An empty stored date, on first use or after clearAllData, never equals a formatted date,
        // so that case takes the new-day branch.
        boolean isSmokeCountOfTodayInitialized = prefDate.equals(date);
        int smoke_count_today = 1;
        if(isSmokeCountOfTodayInitialized) {
            smoke_count_today = preferences.getInt(SMOKE_COUNT_TODAY, 0);
            smoke_count_today = smoke_count_today + 1;
            editor.putInt(SMOKE_COUNT_TODAY, smoke_count_today).apply();
            editor.putString(SMOKE_COUNT_TODAY_LAST_TIME, latestTime).apply();
        } else {
            editor.putString(SMOKE_COUNT_DATE, date).apply();
            editor.putInt(SMOKE_COUNT_TODAY, 1).apply();
            editor.putString(SMOKE_COUNT_TODAY_LAST_TIME, latestTime).apply();
        }

        Log.d(TAG, "smoke count after addition " + smoke_count_today);

        SimpleDateFormat dateFormatNow = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        dateFormatNow.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateToday = dateFormatNow.format(new Date());

        // addDataToDB finds rows by date and does not use the id given here, so the table keeps
        // one running count per day.
        Stats smokeStatistics = new Stats(0, dateToday, smoke_count_today);
        SmokeStatisticsDB.getInstance(context).addDataToDB(smokeStatistics);
    }

    /**
     * The GMT date the stored count belongs to, or an empty string before any count has been kept.
     */
    public String getTodayDateSmoke() {
        return preferences.getString(SMOKE_COUNT_DATE, "");
    }

    /**
     * Returns the stored "dd MMM yyyy ,hh:mm a" GMT time of the latest smoke only when the stored
     * date is today's GMT date, and a fixed message otherwise. If the date matches but no time was
     * stored, the current time is returned. Unlike getSmokeCount, this read writes nothing.
     */
    public String getLastSmokeTimeToday() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        SimpleDateFormat timeFormat = new SimpleDateFormat("dd MMM yyyy ,hh:mm a", Locale.ENGLISH);
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        String today = dateFormat.format(new Date());
        String latestTime = timeFormat.format(new Date());
        String prefDate = preferences.getString(SMOKE_COUNT_DATE, "");

        Log.d(TAG, " today date " + today + " pref date " +  prefDate);

        boolean isSmokeCountOfTodayInitialized = prefDate.equals(today);

        if(isSmokeCountOfTodayInitialized) {
            return preferences.getString(SMOKE_COUNT_TODAY_LAST_TIME, latestTime);
        } else {
            return "Not Smoked Today";
        }

    }

    public int getTargetSmokeCount() {
        // The target is stored as a string and parsed here, with 20 when absent; a stored value
        // that is not an integer makes parseInt throw NumberFormatException.
        return Integer.parseInt(preferences.getString (TARGET_SMOKE, "20"));
    }

    public String getSmokeInterval() {
        // Minutes as the stored string, "30" when never set.
        return preferences.getString (TIME_INTERVAL_MINS_BETWEEN_SMOKE, "30");
    }

    /**
     * The count is read through getSmokeCount, so a new GMT date starts it at 0 first. The count
     * never drops below 0, and at 0 nothing is written to the statistics table.
     */
    public void subtractSmokeCount(Context context) {
        int currentSmokeCount = getSmokeCount();
        if(currentSmokeCount > 0) {
            currentSmokeCount = currentSmokeCount - 1;
            editor.putInt(SMOKE_COUNT_TODAY, currentSmokeCount).apply();

            SimpleDateFormat dateFormatNow = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            dateFormatNow.setTimeZone(TimeZone.getTimeZone("GMT"));
            String dateToday = dateFormatNow.format(new Date());

            Stats smokeStatistics = new Stats(0, dateToday, currentSmokeCount);
            SmokeStatisticsDB.getInstance(context).addDataToDB(smokeStatistics);
        }
    }

    /**
     * A key missing from the map gives null, and putString with null removes that preference, so
     * getSettingData then returns its default for it.
     */
    public void saveSettings(HashMap<String, String> settingsData) {
        editor.putString (PRICE_PER_CIGARETTE, settingsData.get(PRICE_PER_CIGARETTE));
        editor.putString (NO_OF_DAYS_QUIT, settingsData.get(NO_OF_DAYS_QUIT));
        editor.putString (NO_OF_SMOKES, settingsData.get(NO_OF_SMOKES));
        editor.apply();
    }

    /**
     * Saves the profile in one apply. First and last names are written only when the map holds
     * them, so earlier ones are kept otherwise. Other keys missing from the map are written as
     * null and so removed. The completed flag is what isProfileCompleted later returns.
     */
    public void saveCreateAccount(HashMap<String, String> profileData, boolean completed) {
        editor.putString (PRICE_PER_CIGARETTE, profileData.get(PRICE_PER_CIGARETTE));

        if(profileData.containsKey(NO_OF_DAYS_QUIT)) {
            editor.putString (NO_OF_DAYS_QUIT, "30");
        }
        editor.putString (NO_OF_SMOKES, profileData.get(NO_OF_SMOKES));
        if(profileData.containsKey(KEY_FIRST_NAME)) {
            editor.putString (KEY_FIRST_NAME, profileData.get(KEY_FIRST_NAME));
        }

        if(profileData.containsKey(KEY_LAST_NAME)) {
            editor.putString (KEY_LAST_NAME, profileData.get(KEY_LAST_NAME));
        }
        editor.putString (KEY_SMOKE_DATE_STARTED, profileData.get(KEY_SMOKE_DATE_STARTED));
        editor.putString (TARGET_SMOKE, profileData.get(TARGET_SMOKE));
        editor.putString (TIME_INTERVAL_MINS_BETWEEN_SMOKE, profileData.get(TIME_INTERVAL_MINS_BETWEEN_SMOKE));
        editor.putBoolean (IS_PROFILE_COMPLETED, completed);
        editor.apply();
    }

    public boolean isProfileCompleted(){
        return preferences.getBoolean (IS_PROFILE_COMPLETED, false);
    }



    /**
     * Builds a map of the stored profile strings, with a fallback for each key never written;
     * numbers come back as strings for callers to parse.
     */
    public HashMap<String, String> fetchProfileData() {
        HashMap<String,String> profileData = new HashMap<>();
        profileData.put(PRICE_PER_CIGARETTE, preferences.getString (PRICE_PER_CIGARETTE, "0"));
        profileData.put(NO_OF_DAYS_QUIT, preferences.getString (NO_OF_DAYS_QUIT, "0"));
        profileData.put(NO_OF_SMOKES, preferences.getString (NO_OF_SMOKES, "0"));
        profileData.put(KEY_FIRST_NAME, preferences.getString (KEY_FIRST_NAME, "John"));
        profileData.put(KEY_LAST_NAME, preferences.getString (KEY_LAST_NAME, "Doe"));
        profileData.put(TARGET_SMOKE, preferences.getString (TARGET_SMOKE, "0"));
        profileData.put(TIME_INTERVAL_MINS_BETWEEN_SMOKE, preferences.getString (TIME_INTERVAL_MINS_BETWEEN_SMOKE, "0"));
        profileData.put(KEY_SMOKE_DATE_STARTED, preferences.getString (KEY_SMOKE_DATE_STARTED, "00-00-0000"));
        return profileData;
    }


    /**
     * Reads the same three keys that saveSettings writes, but with defaults 20, 10 and 30 where
     * fetchProfileData uses "0" for each.
     */
    public HashMap<String, String> getSettingData() {
        HashMap<String,String> settingData = new HashMap<>();
        settingData.put(PRICE_PER_CIGARETTE, preferences.getString (PRICE_PER_CIGARETTE, "20"));
        settingData.put(NO_OF_SMOKES, preferences.getString (NO_OF_SMOKES, "10"));
        settingData.put(NO_OF_DAYS_QUIT, preferences.getString (NO_OF_DAYS_QUIT, "30"));

        return settingData;
    }

    /**
     * Returns today's count and, when the stored GMT date differs from today's, first writes
     * today's date with a count of 0. Because of that write, a plain read also starts a new day.
     */
    public int getSmokeCount() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        String date = dateFormat.format(new Date());

        String prefDate = preferences.getString(SMOKE_COUNT_DATE, "");

        Log.d(TAG, " today date " + date + " pref date " +  prefDate);

        boolean isSmokeCountOfTodayInitialized = prefDate.equals(date);

        int smoke_count_today = 0;
        if(isSmokeCountOfTodayInitialized) {
            smoke_count_today = preferences.getInt(SMOKE_COUNT_TODAY, 0);
        } else {
            // a new day starts with a fresh count
            editor.putString(SMOKE_COUNT_DATE, date).apply();
            editor.putInt(SMOKE_COUNT_TODAY, 0).apply();
        }

         // Reads the key again rather than the local value; apply updates the in-memory values at
         // once, so on a new day the 0 just written is what comes back.
         return preferences.getInt(SMOKE_COUNT_TODAY, 0);
    }

    public int getSmokePrice() {
        // A stored decimal such as "2.5" makes parseInt throw NumberFormatException;
        // SmokeStatisticsDB multiplies daily counts by this value.
        return Integer.parseInt(preferences.getString (PRICE_PER_CIGARETTE, "0"));
    }

    public String getKeyApiToken() {
        // Empty string when no token has been saved.
        return preferences.getString (KEY_API_TOKEN, "");
    }

    /**
     * Stores the whole name, then splits it on single spaces: the first piece becomes the first
     * name and the remaining pieces, each followed by a space, the last name. For "A B C" that
     * gives "A" and "B C " with a trailing space. A name without a space writes no last name, so
     * any earlier one stays. A null name throws at the split, leaving the earlier puts pending on
     * the shared editor.
     */
    public void setUserDetails(String uid, String mobileNumber, String name) {
        editor.putString (KEY_UID, uid);
        editor.putString (KEY_USER_NAME, name);
        editor.putString (KEY_FIRST_NAME, name.split(" ")[0]);
        if(name.split(" ").length > 1) {
            String[] nameSplitted = name.split(" ");
            String last_name = "";
            for(int i = 1; i< nameSplitted.length; i++) {
                last_name = last_name + nameSplitted[i] + " ";
            }
            editor.putString (KEY_LAST_NAME, last_name);
        }
        editor.putString (KEY_USER_MOBILE, mobileNumber);
        editor.commit();
    }

    public String getUserUid() {
        // Empty string when no uid has been saved.
        return preferences.getString (KEY_UID, "");
    }

    public void saveApiToken(String apiToken) {
        Log.d(TAG, "in save api token");
        editor.putString (KEY_API_TOKEN, apiToken);
        editor.commit();
    }
}

/*
 * Runs a foreground countdown between cigarettes, whose full length is the stored smoke interval
 * in minutes. Each start command cancels any earlier timer, starts a CountDownTimer that ticks
 * every five minutes, and posts a notification through NotificationUtil. The notification's smoke
 * text, progress and time left are recomputed from the remaining milliseconds. A broadcast
 * receiver registered with the foreground notification handles four actions: two record a smoke
 * and restart the countdown from full, and two refresh the notification from the stored start time
 * or start a timer if none runs. Shared preferences hold the start time and the running and
 * count-increased flags, so a countdown can resume where it stood. A status listener, when set, is
 * told "timer" or "smokeCount" after updates.
 */
package com.landaza.nosmokingalarm.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import com.landaza.nosmokingalarm.listener.StatusActivityListener;
import com.landaza.nosmokingalarm.util.NotificationUtil;
import com.landaza.nosmokingalarm.util.SharedPreferecesUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class BatteryService extends Service {

    private final String TAG = BatteryService.class.getSimpleName();
    public static final String STARTING_MESSAGE = "Starting Battery Notification...";
    /**
     * Static and empty until onStartCommand adds the four update actions; bbr is registered with
     * this filter.
     */
    public static final IntentFilter UPDATE_FILTER = new IntentFilter();
    private static final String UPDATE_ACTION_ADD = "com.ominous.batterynotification.UPDATE_ACTION_1";
    private static final String UPDATE_ACTION_SUBTRACT = "com.ominous.batterynotification.UPDATE_ACTION_2";
    private static final String UPDATE_ACTION_REFRESH = "com.ominous.batterynotification.UPDATE_ACTION_3";
    private static final String UPDATE_ACTION_SHUFFLE = "com.ominous.batterynotification.UPDATE_ACTION_4";
    private PendingIntent pendingIntent;
    private AlarmManager alarmManager;
    private CountDownTimer timer;
    /**
     * Full countdown length in milliseconds, set in onStartCommand. An interval of "30" gives
     * 1,800,000. It is also the divisor in getProgress and the fallback countdown in startTimer.
     */
    private long timerCount;
    /**
     * Holds the latest smoke text; getSmokeText, the refresh branch and each tick overwrite it.
     */
    private String text="you can smoke another one in 0:10:00 ";
    /**
     * Percent of the interval already elapsed, 0 to 100, read by getProgress() and passed to the
     * notification.
     */
    private int progress;
    private String timeLeft="30 minutes";
    private String updateTime="00:00 AM";
    private StatusActivityListener mStatusActivityListener;
    /**
     * Points at the instance constructed last, whether the system or getSharedInstance built it.
     */
    public static BatteryService sharedInstance;


    /**
     * The listener is kept until replaced; bbr and the timer call its setUiElements after they
     * change the counters or the time left.
     */
    public void initStatusActivityListener(StatusActivityListener mStatusActivityListener) {
        Log.d(BatteryService.class.getSimpleName(), "listner initalise : " + mStatusActivityListener);
        this.mStatusActivityListener = mStatusActivityListener;
    }
    public StatusActivityListener getStatusActivityListener() {
        return mStatusActivityListener;
    }
    /**
     * Each instance constructed becomes sharedInstance, so a service the system creates again
     * takes the place of the destroyed one.
     */
    public BatteryService(){
        sharedInstance=this;
    }

    /**
     * Returns the instance constructed last. It constructs one here only when none exists yet.
     */
    public static BatteryService getSharedInstance(){
        if(sharedInstance==null){
            Log.d(BatteryService.class.getSimpleName(), "new instance created");
            sharedInstance= new BatteryService();
        }
        else{
            Log.d(BatteryService.class.getSimpleName(), "new instance already exist");

        }
        return sharedInstance;
    }
    private final BroadcastReceiver bbr = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG," in broadcast receiver  bbr "+intent.getData());
            switch (intent.getAction()) {

                case UPDATE_ACTION_ADD:
                    // Clearing the flag before cancelling lets startTimer below pass its
                    // not-running check and build a fresh timer.
                    if(SharedPreferecesUtil.getInstance(getApplicationContext()).getIsTimerRunning()){
                        Log.d(TAG," in add count --- timer is running and setting to false ");
                        SharedPreferecesUtil.getInstance(getApplicationContext()).setIsTimerRunning(false);

                        timer.cancel();
                    }
                    // With this flag set, startTimer counts down the whole timerCount and stores
                    // now as the start time.
                    SharedPreferecesUtil.getInstance(getApplicationContext()).setIsSmokeCountIncreased(true);

                    startTimer();

                        if(mStatusActivityListener!=null) {
                            Log.d(TAG,"status listener not null ");
                            mStatusActivityListener.setUiElements("smokeCount");
                        }
                        else{
                            Log.d(TAG,"status listener null ");

                        }


                    break;
                case UPDATE_ACTION_SUBTRACT:
                case UPDATE_ACTION_REFRESH:
                    Log.d(TAG," in battery service update action2 ");


                    // The zone given to Calendar does not change the returned Date, which is the
                    // current instant. The formatter shows it in the device's default zone as
                    // hh:mm a, for example "09:05 PM".
                    Date cld = Calendar.getInstance(TimeZone.getTimeZone("GMT+5:30")).getTime();
                    DateFormat df = new SimpleDateFormat("hh:mm a");
                    df.setTimeZone(TimeZone.getDefault());
                    String formattedDate = df.format(cld);
                    SharedPreferecesUtil.getInstance(getApplicationContext()).getSmokeCount();
                    Boolean isTimerRunning =SharedPreferecesUtil.getInstance(getApplicationContext()).getIsTimerRunning();
                    Log.d(TAG," timer running value is  "+isTimerRunning);
                    if(isTimerRunning){
                        Log.d(TAG," in battery service update action3 timer is running");

                        long timerLastStopped=SharedPreferecesUtil.getInstance(getApplicationContext()).getTimerStartTime();
                        long currentTime=System.currentTimeMillis();
                        // Remaining time is the interval minus the time elapsed since the stored
                        // start. With timerCount 1,800,000 and a start 600,000 ms ago it is
                        // 1,200,000. An overdue countdown shows the full interval instead.
                        long timerRunningValue=timerCount - (currentTime - timerLastStopped);
                        if(timerRunningValue<0){
                            timerRunningValue=timerCount;
                        }

                        Log.d(TAG," timer timerunning value is  "+timerRunningValue);

                        String smokeText=getSmokeText(timerRunningValue);
                        // These assignments update the fields that getProgress() and getTimeLeft()
                        // return to the listener it notifies next.
                        progress=getProgress(timerRunningValue);
                        timeLeft=getTimeLeftText(timerRunningValue);
                        if(mStatusActivityListener!=null){
                            mStatusActivityListener.setUiElements("timer");
                        }
                        Log.d(TAG," time left is  "+timeLeft);
                        Log.d(TAG," smoke text is  "+smokeText);
                        Log.d(TAG," progress is  "+progress);
                        Log.d(TAG," updated time is  "+formattedDate);
                        text="updated from refresh";

                        // The displayed values are passed as separate arguments; the intent only
                        // carries fixed extras.
                        NotificationUtil.updateBatteryNotification(BatteryService.this,
                                new Intent("com.ominous.batterynotification.UPDATE_ACTION")
                                        .putExtra("text", text)
                                        .putExtra("progress", 100).putExtra("timeLeft", "1 hour").putExtra("updateTime", "00:00 AM"), smokeText, progress, timeLeft, formattedDate);

                    }
                    else{
                        // No countdown runs, so startTimer creates one, resuming from the stored
                        // start time when that is still within the interval.
                        startTimer();
                    }
                    if(mStatusActivityListener!=null){
                        mStatusActivityListener.setUiElements("smokeCount");
                    }

                    break;
                case UPDATE_ACTION_SHUFFLE:
                    Log.d(TAG," in battery service for shuffle ");

                    if(SharedPreferecesUtil.getInstance(getApplicationContext()).getIsTimerRunning()){
                        SharedPreferecesUtil.getInstance(getApplicationContext()).setIsTimerRunning(false);
                        timer.cancel();
                    }
                    SharedPreferecesUtil.getInstance(getApplicationContext()).setIsSmokeCountIncreased(true);
                    startTimer();

                    break;
            }
        }
    };
    @Override
    public IBinder onBind(Intent intent) {
       // The service cannot be bound; it is only started.
       return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"new service created");

    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"on start command");

        // A non-numeric interval string makes parseInt throw NumberFormatException.
        timerCount=Integer.parseInt(SharedPreferecesUtil.getInstance(getApplicationContext()).getSmokeInterval())* (60 * 1000L);
        SharedPreferecesUtil.getInstance(getApplicationContext()).setIsTimerServiceRunning(true);

        UPDATE_FILTER.addAction(UPDATE_ACTION_ADD);
        UPDATE_FILTER.addAction(UPDATE_ACTION_SUBTRACT);
        UPDATE_FILTER.addAction(UPDATE_ACTION_REFRESH);
        UPDATE_FILTER.addAction(UPDATE_ACTION_SHUFFLE);

        pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.ominous.batterynotification.UPDATE_ACTION").putExtra("text", text).putExtra("progress", progress), 0);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Clearing the flag makes the check below always pass, so every start command starts the
        // timer and calls startForeground. The timer it replaces is cancelled first, and bbr,
        // registered together with that timer, is unregistered before it is registered again.
        if(timer!=null){
            timer.cancel();
            unregisterReceiver(bbr);
        }
        SharedPreferecesUtil.getInstance(getApplicationContext()).setIsTimerRunning(false);

        if(!SharedPreferecesUtil.getInstance(getApplicationContext()).getIsTimerRunning()){
            Log.d(TAG," time is not running");
            startTimer();
            Log.d(TAG," on start command text is "+text);
            Log.d(TAG," on start command progress is "+progress);
            Log.d(TAG," on start command timeleft is "+timeLeft);
            Log.d(TAG," on start command updatetime is "+updateTime);

                    // registerReceiver's return value is handed to the notification builder.
                    // startForeground keeps the service in the foreground under the
                    // BATTERY_NOTIFICATION id.
                    startForeground(NotificationUtil.BATTERY_NOTIFICATION, NotificationUtil.makeBatteryNotification(this, registerReceiver(bbr, UPDATE_FILTER), text, progress, timeLeft, updateTime));
        }
        // START_STICKY has the system recreate the killed service and call onStartCommand again,
        // which restarts the timer from the stored start time.
        return START_STICKY;
    }
    private void setAlarm() {
        Log.d(TAG, " in set Alarm ");
        alarmManager.cancel(pendingIntent);
        // The first trigger, 60,000 ms of elapsed time since boot, is normally already past, so
        // the alarm fires soon and then every minute. ELAPSED_REALTIME does not wake the device.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, 1000 * 60, 1000 * 60, pendingIntent);
    }
    @Override
    public void onDestroy() {
        Log.d(TAG," ondestroy batteryservice ");
        // The timer is cancelled only while the shared flag says it runs. Both flags are then
        // cleared so the next start command sees a stopped timer.
        if(SharedPreferecesUtil.getInstance(getApplicationContext()).getIsTimerRunning() && timer!=null){

            timer.cancel();
        }
        SharedPreferecesUtil.getInstance(getApplicationContext()).setIsTimerServiceRunning(false);
        SharedPreferecesUtil.getInstance(getApplicationContext()).setIsTimerRunning(false);
        unregisterReceiver(bbr);
    }
    /**
     * Splits the milliseconds into hours, minutes and seconds and rounds the minutes up when 30 or
     * more seconds remain. The six conditions exclude each other, so exactly one assigns text.
     * 1,530,000 ms is 0 h, 25 min, 30 s and gives "26 minutes". 3,900,000 ms gives "1 hour and 5
     * minutes". The result is also stored in text.
     */
    private String getSmokeText(long millisLeft){
        int seconds = (int) (millisLeft / 1000) % 60 ;
        int minutes = (int) ((millisLeft / (1000 * 60)) % 60);
        int hours = (int) (millisLeft / (1000 * 60 * 60));
        if(hours==0 && seconds>=30){
            text="You can smoke another one in " + (minutes + 1) + " minutes";
        }
        if(hours==0 && seconds<30){
            text="You can smoke another one in " + minutes + " minutes";
        }
        if(hours>1 && seconds>=30){
            text="You can smoke another one in " + hours + " hours and " + (minutes+1)+" minutes" ;
        }
        if(hours>1 && seconds<30){
            text="You can smoke another one in " + hours + " hours and " + minutes+" minutes" ;
        }
        if(hours==1 && seconds>=30){
            text="You can smoke another one in " + hours + " hour and " + (minutes+1)+" minutes" ;
        }
        if(hours==1 && seconds<30){
            text="You can smoke another one in " + hours + " hour and " + minutes+" minutes" ;
        }
        return text;
    }

    /**
     * Computes the elapsed percentage with the remaining fraction truncated. 1,200,000 left of
     * 1,800,000 is 66.66, cast to 66, so progress is 34.
     */
    private int getProgress(long millisLeft) {
        progress=100-(int)((double) millisLeft/ timerCount *100);
        return progress;
    }
    public int getProgress() {
        return progress;
    }
    public String getTimeLeft() {
        return timeLeft;
    }
    /**
     * Uses the same split and rounding as getSmokeText but ends in "left" and does not touch text.
     * 7,260,000 ms is 2 h, 1 min, 0 s and gives "2 hours and 1 minutes left".
     */
    private String getTimeLeftText(long millisLeft){
        int seconds = (int) (millisLeft / 1000) % 60 ;
        int minutes = (int) ((millisLeft / (1000 * 60)) % 60);
        int hours = (int) (millisLeft / (1000 * 60 * 60));
        String updateText="";
        if(hours==0 && seconds>=30){
            updateText+=(minutes+1)+" minutes left";
        }
        if(hours==0 && seconds<30){
            updateText+=minutes +" minutes left";
        }
        if(hours>1 && seconds>=30){
            updateText+=hours + " hours and " + (minutes+1)+" minutes left" ;
        }
        if(hours>1 && seconds<30){
            updateText+=hours + " hours and " + minutes+" minutes left" ;
        }
        if(hours==1 && seconds>=30){
            updateText+=hours + " hour and " + (minutes+1)+" minutes left" ;
        }
        if(hours==1 && seconds<30){
            updateText+=hours + " hour and " + minutes+" minutes left" ;
        }
        return updateText;
    }

    public String getUpdateTimeText() {
        return updateTime;
    }

    /**
     * Does nothing while the shared running flag is set, so callers clear it and cancel the old
     * timer first.
     */
    private void startTimer() {
        if(!SharedPreferecesUtil.getInstance(getApplicationContext()).getIsTimerRunning()) {
            long timerStoppedAt=System.currentTimeMillis();
            long timerLastStopped = SharedPreferecesUtil.getInstance(getApplicationContext()).getTimerStartTime();
            long currentTime = System.currentTimeMillis();
            long timerRunningValue = timerCount - (currentTime - timerLastStopped);
            if (timerRunningValue < 0) {
                timerRunningValue = timerCount;
            }
            Log.d(TAG, " timer timerunning value is  " + timerRunningValue);

            long countdownMillis = 0;
            // Resumes with the remaining time only when it lies strictly between zero and the full
            // interval; otherwise counts the full interval.
            if (timerRunningValue < timerCount && timerRunningValue > 0) {
                countdownMillis = timerRunningValue;
            } else {
                countdownMillis = timerCount;
            }


            // A recorded smoke overrides any resume. The countdown is full, the start time becomes
            // now, and the flag is cleared so later restarts resume instead of resetting again.
            if(SharedPreferecesUtil.getInstance(getApplicationContext()).getIsSmokeCountIncreased()){
                Log.d(TAG," in start timer -- smokecount increased -- setting it to false and resetting timer ");
                countdownMillis=timerCount;
                SharedPreferecesUtil.getInstance(getApplicationContext()).setIsSmokeCountIncreased(false);
                SharedPreferecesUtil.getInstance(getApplicationContext()).setTimerStartTime(timerStoppedAt);
            }

            Date cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+5:30")).getTime();
            DateFormat df = new SimpleDateFormat("hh:mm a");
            df.setTimeZone(TimeZone.getDefault());
            String formattedDate = df.format(cal);
            Log.d(TAG,"date time is"+formattedDate);

            // Sets the fields shown by the first notification, which onStartCommand builds right
            // after this returns.
            text=getSmokeText(countdownMillis);
            progress=getProgress(countdownMillis);
            timeLeft=getTimeLeftText(countdownMillis);


            updateTime=formattedDate;



            // Ticks every five minutes. CountDownTimer calls onTick right after start, so the
            // notification is refreshed at once.
            timer = new CountDownTimer(countdownMillis, (1000*60*5)) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Date cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+5:30")).getTime();
                    DateFormat df = new SimpleDateFormat("hh:mm a");
                    df.setTimeZone(TimeZone.getDefault());
                    String formattedDate = df.format(cal);
                    Log.d(TAG,"date time is"+formattedDate);

                    long unixTime = System.currentTimeMillis() / 1000L;
                    Log.d(TAG,"unix time is"+unixTime);

                    Log.d(TAG, "on timer ontick and l is"+millisUntilFinished);
                    String smokeText=getSmokeText(millisUntilFinished);
                    progress=getProgress(millisUntilFinished);
                    timeLeft=getTimeLeftText(millisUntilFinished);
                    text=smokeText;
                    updateTime=formattedDate;

                    if(mStatusActivityListener!=null){
                        mStatusActivityListener.setUiElements("timer");
                    }

                    // The field is overwritten only after the listener was notified; the smoke
                    // text itself goes to the notification as an argument.
                    text="update from tick in timer";
                    NotificationUtil.updateBatteryNotification(BatteryService.this,
                            new Intent("com.ominous.batterynotification.UPDATE_ACTION")
                                    .putExtra("text", text)
                                    .putExtra("progress", 100).putExtra("timeLeft", "1 hour").putExtra("updateTime", "00:00 AM"), smokeText, progress, timeLeft, formattedDate);
                }

                @Override
                public void onFinish() {
                    Log.d(TAG,"on finish timer ");
                    SharedPreferecesUtil.getInstance(getApplicationContext()).setIsTimerRunning(false);

                    Date cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+5:30")).getTime();
                    DateFormat df = new SimpleDateFormat("hh:mm a");
                    df.setTimeZone(TimeZone.getDefault());
                    String formattedDate = df.format(cal);

                    NotificationUtil.updateBatteryNotification(BatteryService.this,
                            new Intent("com.ominous.batterynotification.UPDATE_ACTION")
                                    .putExtra("text", text)
                                    .putExtra("progress", 100).putExtra("timeLeft", "1 hour").putExtra("updateTime", "00:00 AM"), "you can smoke another one Now!", 100, "Goal reached!", formattedDate);
                    timer.cancel();
                }
            };

            // When the stored start lies more than one interval in the past, the start is reset to
            // now. The running countdown is then the full interval, so a later resume stays
            // aligned with it.
            long storedStartTime = SharedPreferecesUtil.getInstance(getApplicationContext()).getTimerStartTime();
            long now = System.currentTimeMillis();
            long remaining = timerCount - (now - storedStartTime);
            if (remaining < 0) {
                currentTime = System.currentTimeMillis();
                SharedPreferecesUtil.getInstance(getApplicationContext()).setTimerStartTime(currentTime);
            }
            // The flag is set before start so the receiver's handlers cancel this timer before
            // replacing it.
            SharedPreferecesUtil.getInstance(getApplicationContext()).setIsTimerRunning(true);

            timer.start();

        }
    }




}

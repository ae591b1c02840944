/*
 * Runs in the background and polls a server every seven seconds while the static run flag is true.
 * startTimer loads the newest url and JSON body from the trip_config table. A Timer task then
 * POSTs that body and parses the JSON reply: its message is broadcast to ToastReceiver, and an
 * "ontrip" message launches MainActivity if no running task has it as its base activity. The
 * timer, task, config and run flag are static, so all instances share one schedule. onDestroy and
 * onTaskRemoved broadcast to BackgroundRestarter to bring the service back, while stoptimertask
 * clears run first so that onDestroy skips the restart.
 */
package solrelor.TripListener;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import io.ionic.b2drive.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.json.JSONTokener;

public class BackgroundService extends Service {

    /**
     * Shared gate for polling and restarting: startTimer sets it, stoptimertask clears it, and the
     * timer task and onDestroy read it.
     */
    public static boolean run = true;
    public BackgroundService service;
    public int counter = 0;
    public static Context ctx;
    public Boolean screenoff = false;
    private static Timer timer;
    /**
     * Holds the url and parsed postData from the newest trip_config row, or null when getConfig
     * fails or either column is null; it is reloaded on each startTimer.
     */
    private static JSONObject config;
    private static TimerTask timerTask;
    public static SQLiteDatabase db;
    public static final boolean REAL_STOP=false;
    private static TripDataHelper dbHelper;

    long oldTime = 0;

    /**
     * Any exception from creating the helper is logged and dropped, so construction still
     * succeeds.
     */
    public BackgroundService(){
        try{
        dbHelper=new TripDataHelper(this);
        }
        catch (Exception e){
            Log.i("Restart Erroo",e.getMessage());
        }
    }

    /**
     * Attaches the given context as the base context, so Context calls work on an instance made
     * outside the system lifecycle; it also stores that context in the shared ctx field.
     */
    public BackgroundService(Context applicationContext) {

        this.service=this;
        ctx=applicationContext;
        attachBaseContext(applicationContext);
        dbHelper=new TripDataHelper(applicationContext);

        Log.i("HERE", "here I am!");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent,flags,startId);
        startTimer();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand and therefore startTimer again.
        return Service.START_STICKY;
    }

    /**
     * Broadcasts to the restarter before stopping; stoptimertask then clears run, so onDestroy
     * does not send a second broadcast.
     */
    public void restartService(){
        Log.i("TripChecker","RestartService");
        sendBroadcast(new Intent(this, BackgroundRestarter.class));
        stoptimertask();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        Log.i("Running Status",run+"");
        // The restarted service starts a new timer, so this one must not keep polling.
        if (timer != null) {
            timer.cancel();
        }
        // run is false only after stoptimertask, so a deliberate stop ends here, while any other
        // destruction asks BackgroundRestarter to start the service again.
        if(run){
            Log.i("EXIT", "ondestroy!");
            sendBroadcast(new Intent(this, BackgroundRestarter.class));
        }
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        Log.i("Task Running Status",run+"");

        // Sent whatever run is, so removing the app's task restarts the service even after
        // stoptimertask.
        sendBroadcast(new Intent(this, BackgroundRestarter.class));
        super.onTaskRemoved(rootIntent);
    }

    public boolean getRunningState(){
        return run;
    }

    public void startTimer() {

        //set a new Timer
        this.config=getConfig();
        // A second start, e.g. from the restarter, replaces the running timer.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Set before the task is created and scheduled, so the task's first tick polls rather than
        // cancelling the new timer.
        run=true;
        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, after the first 1000ms the TimerTask will run every 7000ms
        timer.schedule(timerTask, 1000, 7000);
        Log.i("BackgroundService", "Starting Timer");

    }


    public void initializeTimerTask() {

        timerTask = new TimerTask() {
            public void run() {

                    // When run is false, the task cancels the shared timer instead of polling, so
                    // a stop takes effect at the next tick, up to 7000 ms later.
                    if(run) {
                        Log.i("in timer", "in timer ++++  " + (counter++));
                        makeRequest();
                    }else{
                        Log.i("BackgroundService", "Stopping Service ");
                        timer.cancel();
                        timer.purge();
                    }

            }
        };
    }

    /**
     * Cancels and drops the shared timer, clears run so neither the task nor onDestroy keeps it
     * alive, then stops the service.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        Log.i("BackgroundService", "Stopping Service " + (timer==null ? "Timer is null":"Timer Instance is not Null"));
        if (timer != null) {
            timer.cancel();
            timer.purge();
            Log.i("BackgroundService", "Stopping Service ");
            timer = null;

        }
        run=false;
        super.stopSelf();

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {


        Log.i("BackgroundService", "Intent Coverage ");
        // A bind carrying a REAL_STOP extra stops polling; every bind returns null, so no client
        // receives an interface.
        if(intent.hasExtra("REAL_STOP")){
            stoptimertask();
        }

        return null;
    }

    public void makeRequest(){

        try {

            Log.i("status", "HTTP Request " );

                try {
                    URL url=new URL(this.config.getString("url"));

                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // The body is the stored postData object serialized back to JSON in UTF-8, and
                    // its byte length, not its character count, is the fixed streaming length.
                    byte[] postData = this.config.getJSONObject("postData").toString().getBytes(StandardCharsets.UTF_8);
                    int postDataLength = postData.length;
                    conn.setFixedLengthStreamingMode(postDataLength);
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    conn.connect();
                    try( OutputStream os = conn.getOutputStream()) {
                        os.write(postData);
                    }
                    Log.i("status", "HTTP Response " + conn.getResponseCode());
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuffer res = new StringBuffer();
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        res.append(inputLine);
                    }
                    String result=res.toString();
                    JSONObject jsonResponse = (JSONObject) new JSONTokener(result).nextValue();
                    showMessage(jsonResponse.getString("message"));
                    String message=jsonResponse.getString("message");
                    // For a reply like {"message":"ontrip","status":1}, the message is shown as a
                    // toast and, because it matches "ontrip" ignoring case, MainActivity is
                    // launched unless a task already has it as its base activity.
                    if(!isActivityRunning(MainActivity.class) && message.equalsIgnoreCase("ontrip")){
                        launchApp();
                    }
                    Log.i("status", "HTTP Response " + jsonResponse.get("status"));
                    in.close();
                    conn.disconnect();
                }
                catch (Exception e){
                    Log.i("status", "HTTP Exception " + e.getMessage().toString());
                }

        }
        catch (Exception e){
           throw e;
        }
    }

    public void showMessage(String message){
        Intent intent = new Intent(this, ToastReceiver.class);

        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    /**
     * NEW_TASK is needed to start an activity from a service context; MULTIPLE_TASK lets the
     * launch open a separate task.
     */
    public void launchApp(){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.setComponent(new ComponentName("io.ionic.b2drive", "io.ionic.b2drive.MainActivity"));
        startActivity(intent);
    }

    /**
     * Compares the class's canonical name with each running task's base activity, ignoring case;
     * activities stacked above a task's base are not checked.
     */
    protected Boolean  isActivityRunning(Class activityClass)
    {
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName())){
                Log.i("ActivityCheck","Checking Activity Running: true");
                return true;
            }
        }
        Log.i("ActivityCheck","Checking Activity Running: false");
        return false;
    }

    /**
     * Reads the row with the highest id and parses its postData as JSON. Returns null if either
     * column is null or on any exception, such as an empty table where moveToFirst finds no row.
     */
    private JSONObject getConfig() {
        Cursor cursor = null;
        try {
            db = TripDataHelper.getInstance(this).getReadableDatabase();
            String query = "Select url,postData from trip_config ORDER BY id DESC limit 1";
            cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            JSONObject jsonObject=new JSONObject();
            String url = cursor.getString(0);
            String postData = cursor.getString(1);
            Log.i("DataBase",":::: "+cursor.toString()+" :::: "+url+" :::: "+postData);
            if(url==null || postData==null){
                // Closes the helper's shared database; the next getReadableDatabase call reopens
                // it.
                db.close();
               return null;
            }else{
                jsonObject.put("url",url);


                // If postData is not a JSON object, the cast throws, and the catch turns that into
                // a null config.
                jsonObject.put("postData", (JSONObject) new JSONTokener(postData).nextValue());

                return jsonObject;
            }
        }catch(Exception e){
            Log.i("ConfigurationError",e.getMessage());
            return null;
        }finally{
            if(cursor!=null){
                cursor.close();
            }
        }
    }

}

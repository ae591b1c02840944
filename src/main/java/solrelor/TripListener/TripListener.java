/*
 * Cordova plugin that lets JavaScript store a trip upload configuration in SQLite and start or
 * stop a BackgroundService. execute routes each action to a private handler that answers through
 * the CallbackContext. The service object, intent, database helper and running flag are static and
 * shared across calls: start creates them, stop reuses them or builds them when absent, and
 * onPause reads the flag.
 */
package solrelor.TripListener;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TripListener extends CordovaPlugin {
	private static final String TAG = "junk";
	private static Context ctx;
	private static CordovaWebView cordovaWebView;
	public SQLiteDatabase db;
	public String link;
	public JSONObject posts;
	public static Intent mServiceIntent;
	private static BackgroundService mBackgroundService;
	private static TripDataHelper dbHelper;
	private static boolean running_status = false;
	PowerManager.WakeLock wakeLock;

	/**
	 * Returns false for unknown actions, which Cordova reports as an invalid action. A missing
	 * first argument makes args.getString(0) throw JSONException out of this method.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		if (action.equals("coolMethod")) {
			String message = args.getString(0);
			this.coolMethod(message, callbackContext);
			return true;
		} else if (action.equals("configure")) {
			String config = args.getString(0);
			this.configure(config, callbackContext);
			return true;
		} else if (action.equals("start")) {
			this.startService(callbackContext);
			return true;
		} else if (action.equals("stop")) {
			this.stopService(callbackContext);
			return true;
		}
		return false;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// ctx and cordovaWebView are static, so every plugin instance shares them and the latest
		// initialize call wins.
		ctx = cordova.getActivity().getBaseContext();
		cordovaWebView = webView;

	}

	private void coolMethod(String message, CallbackContext callbackContext) {
		if (message != null && message.length() > 0) {
			callbackContext.success(message);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}

	/**
	 * Compares the fully qualified class name against every service the ActivityManager reports
	 * and stops at the first match.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) cordova.getContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(
					service.service.getClassName())) {
				Log.i("isMyServiceRunning?", String.valueOf(true));
				return true;

			}
		}
		Log.i("isMyServiceRunning?", String.valueOf(false));
		return false;
	}

	/**
	 * Expects a JSON object with a string "url" and an object "postData". Any parse or lookup
	 * exception is caught, and its message is sent as the error. For example,
	 * {"url":"u","postData":{"a":1}} stores url u and postData {"a":1}.
	 */
	private void configure(String config, CallbackContext callbackContext) {
		try {
			JSONObject configObj = (JSONObject) new JSONTokener(config)
					.nextValue();
			String configUrl = configObj.getString("url");
			String postData = configObj.getJSONObject("postData").toString();
			// db is per instance but dbHelper is static, so the first configure on each instance
			// opens the database and calls onCreate directly. Every call inserts a new trip_config
			// row.
			if (db == null) {
				dbHelper = new TripDataHelper(ctx);
				db = dbHelper.getWritableDatabase();
				dbHelper.onCreate(db);
			}
			if (configUrl != null && postData != null) {
				ContentValues initialValues = new ContentValues();
				initialValues.put("url", configUrl);
				initialValues.put("postData", postData);
				long id = db.insert("trip_config", null, initialValues);
				Log.i("DataBase", "Values::: " + configUrl + " ::: " + postData
						+ " :: " + id);
				link = configUrl;
				posts = configObj.getJSONObject("postData");
				callbackContext.success("OK");
			} else {
				callbackContext.error("INVALID_INPUT");
			}

		} catch (Exception ex) {
			callbackContext.error(ex.getMessage());
		}
	}

	/**
	 * Each call replaces the static service object with a new one, which supplies the class for
	 * the check and the intent.
	 */
	private void startService(CallbackContext callbackContext) {
		mBackgroundService = new BackgroundService(cordova.getContext()
				.getApplicationContext());
		boolean isServiceRunning = isMyServiceRunning(mBackgroundService
				.getClass());
		running_status = mBackgroundService.getRunningState();
		// If no instance is running, the intent starts one and the flag is set. If one is running
		// but this object reports not running, its timer is started instead.
		if (!isServiceRunning) {
			try {
				JSONObject configObj = new JSONObject();
				configObj.put("url", "http://api.service.example:55577/");
				configObj.put("postData", "dfgdfg");
				mServiceIntent = new Intent(ctx, mBackgroundService.getClass());
				ctx.startService(mServiceIntent);
				running_status = true;
				Log.i("TripChecker", "Service Starts..");
				callbackContext.success("Successfully Started");
			} catch (Exception e) {
				Log.i("TripChecker", e.getMessage().toString());
				callbackContext.error(e.getMessage());
			}
		} else {
			if (!running_status) {
				mBackgroundService.startTimer();
			}
			callbackContext.success("Service Already Running Started");
		}

	}

	public void stopService(CallbackContext callbackContext) {
		try {
			// If stop arrives before any start in this process, the object and intent are built
			// here so stopService names the same class.
			if (mBackgroundService == null) {
				mBackgroundService = new BackgroundService(ctx);
			}
			if (mServiceIntent == null) {
				mServiceIntent = new Intent(ctx,
						mBackgroundService.getClass());
			}
			mBackgroundService.stoptimertask();
			running_status = mBackgroundService.getRunningState();
			ctx.stopService(mServiceIntent);
			Log.i("TripChecker", "Successfully Stopped" + running_status);
			callbackContext.success("Successfully stopped");
		} catch (Exception ex) {
			Log.i("TripChecker", ex.getMessage().toString());
			callbackContext.error("not Stopping the service");
		}

	}

	@Override
	public void onPause(boolean multitasking) {
		try {
			Log.i("TripChecker", "Event Running.. "
					+ mBackgroundService.getRunningState());
			// The flag comes from the last start or stop. Exceptions are logged, so super.onPause
			// still runs.
			if (running_status) {
				mBackgroundService.restartService();
			}
		} catch (Exception ex) {
			Log.i("TripChecker", "Event " + ex.getMessage().toString());
		}

		super.onPause(multitasking);
	}
}

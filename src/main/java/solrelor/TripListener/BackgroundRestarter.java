/*
 * Receives any broadcast, logs it, and starts BackgroundService, which begins polling again.
 */
package solrelor.TripListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BackgroundRestarter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("TripChecker", "Restarter Service");


        context.startService(new Intent(context, BackgroundService.class));
    }
}

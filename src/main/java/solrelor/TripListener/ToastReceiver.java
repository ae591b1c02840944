/*
 * Shows a short toast for each broadcast that carries a message string extra, as sent by
 * BackgroundService after every server reply; broadcasts without that extra are ignored.
 */
package solrelor.TripListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class ToastReceiver extends BroadcastReceiver {
    public static final String EXTRA_MESSAGE = "message";


        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(EXTRA_MESSAGE)) {
                Log.i("status","HTTP Message "+intent.getStringExtra(EXTRA_MESSAGE));
                Toast.makeText(context, intent.getStringExtra(EXTRA_MESSAGE), Toast.LENGTH_SHORT).show();
            }
        }
}

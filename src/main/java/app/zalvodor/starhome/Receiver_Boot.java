/*
 * Starts ServiceAlarmSet with no extras for every broadcast received, so the alarm is scheduled
 * with that service's defaults.
 */
package app.zalvodor.starhome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver_Boot extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, ServiceAlarmSet.class));
	}

}

/*
 * Service started by the alarm; all of its work is DataSyncService's onHandleIntent, run
 * unchanged.
 */
package app.zalvodor.starhome;

import android.annotation.SuppressLint;
import android.content.Intent;

@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class ServiceGetClientDataSetting extends DataSyncService {

	@Override
	public void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);
	}

}

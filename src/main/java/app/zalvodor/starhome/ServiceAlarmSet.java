/*
 * Schedules or cancels the recurring alarm that starts ServiceGetClientDataSetting. Each intent's
 * extras set the start time, the interval and whether to repeat. Missing extras fall back to the
 * current time, the interval stored under Setiap, and repeating on. The PendingIntent it builds is
 * kept in the static alarmIntent.
 */
package app.zalvodor.starhome;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ServiceAlarmSet extends IntentService {

	public static PendingIntent alarmIntent = null;

	private boolean repeating = false;
	private boolean startTomorrow = false;
	private int startHour = 0;
	private int startMinute = 0;
	private int startSecond = 0;
	private float intervalHours = 2;

	public ServiceAlarmSet() {
		super(ServiceAlarmSet.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences syspref = getSharedPreferences("Client_Kontro",MODE_PRIVATE);

		// With no extras, as sent by Receiver_Boot, the alarm repeats and first fires at the
		// current hour, minute and second.
		repeating = intent.getBooleanExtra("alarm", true);
		startTomorrow = intent.getBooleanExtra("alarmbesok", false);
		startHour = intent.getIntExtra("mulaijam", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
		startMinute = intent.getIntExtra("mulaimenit",
				Integer.parseInt(new SimpleDateFormat("mm").format(Calendar.getInstance().getTime())));
		startSecond = intent.getIntExtra("mulaidetik",
				Integer.parseInt(new SimpleDateFormat("ss").format(Calendar.getInstance().getTime())));
		// The interval is in hours and may be fractional; the extra overrides the Setiap
		// preference, which itself defaults to 2.
		intervalHours = intent.getFloatExtra("repeat", syspref.getFloat("Setiap", 2));
		
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, startHour);
		calendar.set(Calendar.MINUTE, startMinute);
		calendar.set(Calendar.SECOND, startSecond);

		// The start moves to the next day only when alarmbesok is set and that time has already
		// passed today. For example, at 15:00 with a start of 09:00 it becomes 09:00 tomorrow.
		if (startTomorrow && Calendar.getInstance().after(calendar))
			calendar.add(Calendar.DATE, 1);

		AlarmManager alarmMgr;

		alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmIntent = null;
		Intent alarm = new Intent(this, ServiceGetClientDataSetting.class);
		alarm.putExtra("DonShowNotif",
				intent.getBooleanExtra("DonShowNotif", false));
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse the same PendingIntent
		// with fresh extras, which is also what lets cancel match an alarm set earlier.
		alarmIntent = PendingIntent.getService(this, 0, alarm,
				PendingIntent.FLAG_UPDATE_CURRENT);

		if (repeating) {
			alarmMgr.setInexactRepeating(AlarmManager.RTC,
					calendar.getTimeInMillis(), (long) (intervalHours * 60 * 60 * 1000), alarmIntent);
		} else {
			alarmMgr.cancel(alarmIntent);
		}
	}
}

/*
 * Covers the background sync: a boot broadcast arms a repeating alarm from the stored interval,
 * and each firing syncs the shop's data and posts a notification listing newly published items.
 * The stored hours decide whether a firing acts at all. An extra on the alarm's intent lets one
 * run mark items as seen silently before the alarm is armed again to notify. The other tests check
 * the activity pings and the item-link view counts that the app sends to the shop.
 */
package app.zalvodor.starhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class SyncTest extends AppTest {
    /**
     * The value a last-update stamp still holds when no run has set it.
     */
    private static final String NEVER = "0000-00-00 00:00:00";

    @Test
    public void bootSetsTheRepeatingAlarmFromTheStoredInterval() {
        prefs().edit().putFloat("Setiap", 3f).commit();
        phone.broadcast(Intent.ACTION_BOOT_COMPLETED);

        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // An interval of 3 hours comes out as 3 × 60 × 60 × 1000 = 10,800,000 ms.
        assertEquals(3 * 60 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(ServiceGetClientDataSetting.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(System.currentTimeMillis(), alarm.triggerAtTime, 1000); // from now, as no start time was asked
    }

    @Test
    public void theAlarmSyncsAndPostsTheNewItems() throws InterruptedException {
        prefs().edit().putInt("Dari", 0).putInt("Sampai", 0).commit(); // due at any hour
        phone.broadcast(Intent.ACTION_BOOT_COMPLETED);
        phone.fireAlarm();

        SQLiteDatabase db = new DatabaseHelper(phone.app).getReadableDatabase();
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "T_Kategori"));
        db.close();
        // After the first run the three categories are stored, and one notification lists the five
        // published items under their count.
        assertEquals(Collections.singletonList(text(R.string.app_name) + "\n5 " + text(R.string.news)
                + "\n- Bibit Mangga Harum Manis\n- Sprei Katun Motif\n- Bantal Bulu Angsa\n- Pisau Dapur Set 5\n- Panci Presto 24 cm\n"),
                phone.notifications());

        Thread.sleep(1100); // the shop stamps to the second
        // The sleep above makes this item's stamp newer than the last run, so the next run reports
        // it alone.
        shop.change("items", "8", "TTL", "Kursi Taman"); // published now, until 2099
        shop.change("items", "8", "PDT", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        shop.change("items", "8", "TE", "2099-12-31");
        phone.fireAlarm();
        assertEquals(Collections.singletonList(text(R.string.app_name) + "\n1 " + text(R.string.news) + "\n- Kursi Taman\n"),
                phone.notifications());
    }

    @Test
    public void theAlarmStaysQuietOutsideTheHoursAndWhileTheAppIsInUse() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The window starts two hours from now and wraps past midnight through the modulo, so at
        // hour 23 it runs from 1 to 2; the current hour is therefore always outside it.
        prefs().edit().putInt("Dari", (hour + 2) % 24).putInt("Sampai", (hour + 3) % 24).commit();
        phone.broadcast(Intent.ACTION_BOOT_COMPLETED);
        phone.fireAlarm();
        // A skipped run leaves the new-item stamp untouched.
        assertEquals(NEVER, prefs().getString("LastUpdate_ItemBaruNotif", ""));

        // the main screen sets the alarm not to notify: its next run only marks the items seen, then re-arms to notify
        prefs().edit().putInt("Dari", 0).putInt("Sampai", 0).commit();
        phone.app.startService(new Intent(phone.app, ServiceAlarmSet.class).putExtra("DonShowNotif", true));
        phone.settle();
        phone.fireAlarm();
        assertTrue(phone.notifications().isEmpty());
        // The silent run skips the category sync but stamps the new-item mark, so those items are
        // not announced later.
        assertEquals(NEVER, prefs().getString("LastUpdate_Kategori", ""));
        assertFalse(prefs().getString("LastUpdate_ItemBaruNotif", "").equals(NEVER));
        // The extra must be present and false, since a missing extra would return the default of
        // true.
        assertFalse(shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getBooleanExtra("DonShowNotif", true));
    }

    @Test
    public void aLoggedInUsersActivityIsPingedToTheShop() {
        phone.start(ActivitySplashScreenWallpaper.class);
        assertEquals("", shop.value("users", "1", "LASTACT"));
        Users.logInBudi(phone);
        // Logging in pings only the logged-in user's record, and another user's record stays
        // empty.
        assertFalse(shop.value("users", "1", "LASTACT").isEmpty());
        assertEquals("", shop.value("users", "2", "LASTACT"));
    }

    @Test
    public void eachOpeningOfAnItemLinkIsCountedByTheShop() {
        for (int i = 0; i < 2; i++) {
            phone.start(new Intent(phone.app, ActivityItemLink.class).putExtra("iditem", 2)
                    .putExtra("itemtitle", "Pisau Dapur Set 5").putExtra("itemlinkurl", "http://www.toko.example/pisau"));
            phone.back();
        }
        // Each opening adds one view, so two openings take the count from 5 to 7.
        assertEquals("7", shop.value("items", "2", "VW"));
    }

    private org.robolectric.shadows.ShadowAlarmManager alarms() {
        // Shadow of the app's alarm manager, read to inspect the next scheduled alarm.
        return shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE));
    }
}

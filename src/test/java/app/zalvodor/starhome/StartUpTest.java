/*
 * Starts the app at the splash screen and checks where it lands, what it syncs into the local
 * tables and settings, and which dialog answers each fault. The splash checks the network and the
 * shop's version. It syncs categories, subcategories, hashtags and customer groups, then opens the
 * main screen for a logged-in active user or the login screen otherwise. A later start stores only
 * what changed, so the shop's change stamps must be newer than the last sync. Tables are read back
 * through a helper that orders rows by their first column.
 */
package app.zalvodor.starhome;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;

public class StartUpTest extends AppTest {

    @Test
    public void withNoUserTheStartSyncsAndOpensTheLoginScreenWithTheStoredEmail() {
        prefs().edit().putString("User_Email", "sari@contoh.example").commit();
        phone.start(ActivitySplashScreenWallpaper.class);

        // No user is logged in, so the start ends at the login screen, prefilled with the email
        // kept from before.
        assertEquals(ActivityUserLogin.class, phone.top().getClass());
        assertEquals("sari@contoh.example", ((TextView) phone.top().findViewById(R.id.cul_email_cet)).getText().toString());
        assertEquals("Toko Rumah Contoh", prefs().getString("About_NamaPerusahaan", ""));
        assertEquals("Rp", prefs().getString("Konfig_SimbolMataUang", ""));
        // the shop's category 4 is deleted, so it is not stored
        assertEquals("1 Dapur, 2 Kamar Tidur, 3 Taman", rows("select _ID, NAMA_KATEGORI from T_Kategori"));
        // Each subcategory row carries its category id: "3 2 Bantal" is subcategory 3 under
        // category 2.
        assertEquals("1 1 Panci dan Wajan, 2 1 Pisau, 3 2 Bantal, 4 2 Sprei, 5 3 Pot dan Bibit",
                rows("select _ID, KATEGORI_ID, NAMA_SUBKATEGORI from T_SubKategori"));
        assertEquals("1 promo, 2 baru, 3 murah, 4 impor", rows("select _ID, NAMA_HASHTAGS from T_Hashtags"));
        assertEquals("1 Umum, 2 Reseller, 3 Grosir", rows("select _ID, NAMA_PELANGGROUP from T_PelangGroup"));
    }

    @Test
    public void theNextStartStoresTheNewChangedAndDeletedRows() throws InterruptedException {
        phone.start(ActivitySplashScreenWallpaper.class);
        Thread.sleep(1100); // the shop stamps its changes to the second
        shop.change("categories", "1", "NM", "Dapur Modern");
        // A deletion stamp removes the row locally on the next sync, a rename updates the row, and
        // an unknown id is added.
        shop.change("categories", "2", "DDT", "2026-01-01 00:00:00");
        shop.change("categories", "5", "NM", "Elektronik");
        shop.change("groups", "3", "DDT", "2026-01-01 00:00:00");
        shop.change("groups", "2", "NM", "Agen");
        phone.start(ActivitySplashScreenWallpaper.class);

        assertEquals(ActivityUserLogin.class, phone.top().getClass());
        assertEquals("1 Dapur Modern, 3 Taman, 5 Elektronik", rows("select _ID, NAMA_KATEGORI from T_Kategori"));
        assertEquals("1 Umum, 2 Agen", rows("select _ID, NAMA_PELANGGROUP from T_PelangGroup"));
    }

    @Test
    public void aLoggedInUserStartsAtTheMainScreenUntilTheShopDeactivatesHim() {
        phone.start(ActivitySplashScreenWallpaper.class);
        Users.logInBudi(phone);
        assertEquals(MainActivity.class, phone.top().getClass());

        // A second start keeps the logged-in user at the main screen.
        phone.start(ActivitySplashScreenWallpaper.class);
        assertEquals(MainActivity.class, phone.top().getClass());

        // Once the shop marks the user inactive, the next start logs him out and opens the login
        // screen with his email filled in.
        shop.change("users", "1", "NONAKTIF", "1");
        phone.start(ActivitySplashScreenWallpaper.class);
        assertEquals(ActivityUserLogin.class, phone.top().getClass());
        assertEquals(Users.BUDI, ((TextView) phone.top().findViewById(R.id.cul_email_cet)).getText().toString());
    }

    @Test
    public void theSplashAnswersEachFaultWithItsDialog() {
        String shopAt = prefs().getString("Lokasi", "");

        prefs().edit().putString("Lokasi", "127.0.0.1:1").commit(); // nothing listens there
        phone.start(ActivitySplashScreenWallpaper.class);
        // An unreachable address gives the network error with the timeout message; the retry below
        // succeeds only because the address is restored first.
        assertThat(phone.screen(), containsString(text(R.string.msg_networkerror) + "\n" + text(R.string.msg_conntimeout)));
        prefs().edit().putString("Lokasi", shopAt).commit();
        phone.tap(text(R.string.btn_retry));
        assertEquals(ActivityUserLogin.class, phone.top().getClass());

        prefs().edit().putString("Lokasi", shopAt + "/lama").commit(); // no such scripts there
        phone.start(ActivitySplashScreenWallpaper.class);
        // A reachable server that lacks the scripts names the missing script in its message.
        assertThat(phone.screen(), containsString("'checkversion.php' " + text(R.string.msg_objnotfoundinserver)));
        prefs().edit().putString("Lokasi", shopAt).commit();

        // AppUpdate 2 offers an optional update that can be declined, while 1 requires the update,
        // and its button opens the store page instead of continuing.
        shop.change("settings", "AppUpdate", "", "2");
        phone.start(ActivitySplashScreenWallpaper.class);
        assertThat(phone.screen(), containsString(text(R.string.msg_adaversibaru)));
        phone.tap(text(R.string.btn_no));
        assertEquals(ActivityUserLogin.class, phone.top().getClass());

        shop.change("settings", "AppUpdate", "", "1");
        phone.start(ActivitySplashScreenWallpaper.class);
        assertThat(phone.screen(), containsString(text(R.string.msg_appbutuhupdate)));
        phone.tap(text(R.string.btn_update));
        assertEquals("market://details?id=app.zalvodor.starhome", phone.elsewhere.get(0).getDataString());

        ConnectivityManager network = phone.app.getSystemService(ConnectivityManager.class);
        // With no active network, the splash offers to go on without a sync.
        shadowOf(network).setActiveNetworkInfo(null);
        phone.start(ActivitySplashScreenWallpaper.class);
        assertThat(phone.screen(), containsString(text(R.string.msg_tdkadakoneksi)));
        phone.tap(text(R.string.btn_lanjut));
        assertEquals(ActivityUserLogin.class, phone.top().getClass());
    }

    @Test
    public void aSplashTurnedWhileItsSyncRunsOpensTheNextScreenOnce() {
        String shopAt = prefs().getString("Lokasi", "");
        prefs().edit().putString("Lokasi", "127.0.0.1:1").commit();
        phone.start(ActivitySplashScreenWallpaper.class);
        prefs().edit().putString("Lokasi", shopAt).commit();
        ((AlertDialog) phone.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // retry: the sync starts
        phone.top().recreate(); // the phone turns before the sync answers
        phone.settle();

        assertEquals(ActivityUserLogin.class, phone.top().getClass());
        phone.back();
        assertNull(phone.top());
    }

    @Test
    public void aFreshStartMeetsTheLicenceCheckWhichTheVendorRefuses() {
        prefs().edit().clear().commit();
        phone.start(ActivitySplashScreenWallpaper.class);

        assertThat(phone.screen(), containsString(text(R.string.msg_appexphub)));
        // The licence refusal leaves the shop address empty, and the only way out is to exit.
        assertEquals("", prefs().getString("Lokasi", ""));
        phone.tap(text(R.string.exit));
        assertNull(phone.top());
    }

    /** The rows of a query, ordered by their first column: cells joined by spaces, rows by commas. */
    private String rows(String sql) {
        // Opens its own helper and closes the database afterwards; the query must not carry its
        // own order clause, since " order by 1" is appended.
        SQLiteDatabase db = new DatabaseHelper(phone.app).getReadableDatabase();
        StringBuilder out = new StringBuilder();
        try (Cursor c = db.rawQuery(sql + " order by 1", null)) {
            while (c.moveToNext()) {
                if (out.length() > 0) out.append(", ");
                // Cells are read as strings and joined with single spaces, as in "1 1 Panci dan
                // Wajan".
                for (int i = 0; i < c.getColumnCount(); i++) out.append(i > 0 ? " " : "").append(c.getString(i));
            }
        }
        db.close();
        return out.toString();
    }
}

/*
 * Drives the About screen, the privacy policy page, the Help text and the language setting on a
 * simulated phone. Each test may first change rows in the shop's store through shop.change. It
 * then starts the splash screen so the app syncs, opens a screen, and reads phone.screen(), the
 * outside intents recorded in phone.elsewhere, the preferences and the app database. The Help
 * tests depend on order: the first load stores the text together with a last-update stamp. A later
 * refresh replaces the text only when the shop reports a newer update time.
 */
package app.zalvodor.starhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.StandIns;

/** About with its contacts and map, Help from gethelp.php and its store, the privacy policy, and the language setting. */
public class AboutHelpSettingsTest extends AppTest {

    /**
     * Runs the drawer menu action by id, the same path a tap takes, then settles so the screen it
     * opens is on top before the caller reads it.
     */
    private void drawer(int itemId) {
        ((NavigationView) phone.top().findViewById(R.id.mainact_nav_view)).getMenu().performIdentifierAction(itemId, 0);
        phone.settle();
    }

    @Test
    public void aboutShowsTheCompanyAndOpensEachContactAsItsTypeImplies() {
        // HT holds one contact type per row and HV the matching values, both split on semicolons,
        // so these five types give five contact rows in the same order.
        shop.change("settings", "HT", null, "1;2;3;4;5");
        shop.change("settings", "HV", null, "0778-123456;0812 3456;info@toko.example;+62 812-3456-7890;D1A2B3");
        phone.start(ActivitySplashScreenWallpaper.class);
        phone.start(MainActivity.class);
        drawer(R.id.nav_about);
        assertTrue(phone.screen(), phone.screen().contains("Toko Rumah Contoh\nJl. Contoh Raya No. 1\nBatam 29400\nToko perlengkapan rumah"));

        // The space in the second number is percent-encoded, and the international number loses
        // its plus sign, spaces and dashes to become plain digits in a query parameter.
        String[] expected = {"tel:0778-123456", "tel:0812%203456", "mailto:info@toko.example", "https://api.whatsapp.com/send?phone=6281234567890"};
        String[] rows = {"0778-123456", "0812 3456", "info@toko.example", "+62 812-3456-7890", "D1A2B3"};
        // The contact list is opened anew for every row. Only the first four rows are compared
        // with expected, because the fifth row starts no outside activity.
        for (int i = 0; i < rows.length; i++) {
            phone.tap(R.id.cabout_hubungi_bt);
            phone.tap(rows[i]);
            if (i < expected.length) assertEquals(expected[i], phone.elsewhere.get(i).getData().toString());
        }
        assertEquals(Intent.ACTION_DIAL, phone.elsewhere.get(0).getAction());
        assertEquals(Intent.ACTION_SENDTO, phone.elsewhere.get(2).getAction());
        // Exactly four outside intents: the fifth value goes to the clipboard and a toast names it
        // instead.
        assertEquals(4, phone.elsewhere.size());
        ClipboardManager clipboard = (ClipboardManager) phone.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("D1A2B3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(phone.app.getString(R.string.msg_pinbbmdisalin) + " : D1A2B3", ShadowToast.getTextOfLatestToast());

        // The map screen is told it comes from About and gets the shop's title and coordinates;
        // the deltas allow for rounding in the stored numbers.
        phone.tap(R.id.cabout_map_bt);
        Intent map = phone.top().getIntent();
        assertEquals(ActivityGMapsItem.class, phone.top().getClass());
        assertTrue(map.getBooleanExtra("isaboutactivity", false));
        assertEquals("Toko Rumah Contoh", map.getStringExtra("title"));
        assertEquals(1.07522375, map.getDoubleExtra("latitude", 0), 1e-5);
        assertEquals(104.02851105, map.getDoubleExtra("longitude", 0), 1e-4);
    }

    @Test
    public void privacyPolicyLoadsTheShopsPage() {
        phone.start(ActivitySplashScreenWallpaper.class);
        phone.start(ActivityAbout.class);
        phone.tap(R.id.cabout_privacypolicy_bt);
        WebView page = phone.top().findViewById(R.id.cpp_webview);
        // The policy page is the Lokasi host with /privacypolicy appended, always over http.
        assertEquals("http://" + StandIns.shopLocation() + "/privacypolicy", shadowOf(page).getLastLoadedUrl());
    }

    /**
     * Reads HELP from T_WebviewContent directly and returns the row count and the first value
     * joined by a space, or "none" when the table is empty. This lets one check see both that a
     * single row exists and what it holds.
     */
    private String storedHelp() {
        DatabaseHelper helper = new DatabaseHelper(phone.app);
        Cursor rows = helper.getReadableDatabase().query("T_WebviewContent", new String[]{"HELP"}, null, null, null, null, null);
        String help = rows.moveToFirst() ? rows.getCount() + " " + rows.getString(0) : "none";
        rows.close();
        helper.close();
        return help;
    }

    @Test
    public void helpIsFetchedStoredAndShownFromTheStoreWhenNothingIsNewer() {
        phone.start(ActivitySplashScreenWallpaper.class);
        phone.start(MainActivity.class);
        drawer(R.id.nav_help);
        assertTrue(phone.screen().contains("Cara memesan\n"));
        assertTrue(storedHelp().startsWith("1 <h3>Cara memesan</h3>"));
        // The stamp written by the first fetch; the next refresh must leave it unchanged while
        // nothing newer is reported.
        String stamp = prefs().getString("AboutHelp_LastUpdate", "");
        assertFalse(stamp.isEmpty());

        // A new HL alone doesn't count as new: the refresh compares the shop's HLUPD time with the
        // stored stamp, so the old help stays on screen.
        shop.change("settings", "HL", null, "<p>Bantuan baru</p>");
        phone.menu(R.id.helpmenu_refresh);
        assertTrue(phone.screen().contains("Cara memesan\n"));
        assertEquals(stamp, prefs().getString("AboutHelp_LastUpdate", ""));

        // A far-future HLUPD is newer than any stamp, so the refresh downloads, shows and stores
        // the new text, still as one row.
        shop.change("settings", "HLUPD", null, "2999-01-01 00:00:00");
        phone.menu(R.id.helpmenu_refresh);
        assertTrue(phone.screen().contains("Bantuan baru"));
        assertEquals("1 <p>Bantuan baru</p>", storedHelp());
    }

    @Test
    public void helpKeepsTheStoredTextWhenTheServerFileIsMissingOrTheDeviceIsOffline() {
        phone.start(ActivitySplashScreenWallpaper.class);
        phone.start(ActivityHelp.class);
        // This first visit stores the original help, so the next start has something to fall back
        // on.
        phone.back();
        shop.change("settings", "HL", null, "<p>Bantuan baru</p>");
        shop.change("settings", "HLUPD", null, "2999-01-01 00:00:00");
        // Lokasi now points at a path the shop doesn't serve, so the help request fails even
        // though newer help exists; the stored text must still be shown.
        prefs().edit().putString("Lokasi", StandIns.shopLocation() + "/hilang").commit();
        phone.start(ActivityHelp.class);
        assertTrue(phone.screen().contains("Cara memesan\n"));

        prefs().edit().putString("Lokasi", StandIns.shopLocation()).commit();
        // With no active network, the refresh shows the no-connection message instead of calling
        // the shop.
        shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(phone.top()).clickMenuItem(R.id.helpmenu_refresh);
        shadowOf(Looper.getMainLooper()).idle(); // the snackbar shows for a moment only
        assertTrue(phone.screen(), phone.screen().contains(phone.app.getString(R.string.msg_tdkadakoneksi)));
        // Settling only after the check lets the message time out, and the stored help must then
        // still be shown and unchanged.
        phone.settle();
        assertTrue(phone.screen().contains("Cara memesan\n"));
        assertTrue(storedHelp().startsWith("1 <h3>Cara memesan</h3>"));
    }

    @Test
    public void aLanguageChangeReturnsToTheHomeScreenInThatLanguage() {
        phone.start(ActivitySplashScreenWallpaper.class);
        phone.start(MainActivity.class);
        drawer(R.id.nav_setting);
        assertTrue(phone.screen().contains("Pengaturan\nBahasa\nBahasa Indonesia\n"));
        phone.tap("Bahasa Indonesia");
        phone.tap("English");

        // The language change restarts MainActivity, whose labels are now English. The choice is
        // kept as "2" under Bahasa in the default preferences, which are not the Client_Kontro
        // file that prefs() reads.
        assertEquals(MainActivity.class, phone.top().getClass());
        assertTrue(phone.screen(), phone.screen().contains("Category\n"));
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(phone.app).getString("Bahasa", ""));
    }
}

/*
 * Drives the item list screen through an in-process phone against a seeded shop, checking what
 * each filter shows and how paging, sorting, refresh, taps, storage permission and failures
 * behave. Each test first launches the splash screen and grants storage, then starts the list with
 * an intent from list or category and compares the adapter's titles in order. The shop fixture is
 * edited with change before a start and read back with value, so checks cover both the screen and
 * what the server recorded.
 */
package app.zalvodor.starhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ItemListTest extends AppTest {

    /**
     * Every start below follows this splash launch. The two grants let the list save thumbnails
     * under external storage, as the first test checks. The permission test denies them again for
     * its own run.
     */
    @Before
    public void syncAndGrantStorage() {
        phone.start(ActivitySplashScreenWallpaper.class);
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Across the tests, code 1 goes with the category extras, 2 with al_hashtag and is_and, 3 with
     * searchtext, and 4 lists new items against a stored stamp.
     */
    private Intent list(int filter) {
        return new Intent(phone.app, ActivityItemList.class).putExtra("filteritemkondisi", filter).putExtra("namatitle", "");
    }

    /**
     * With wholeCategory true, category 1 and sub 0 give both of its items. With false, sub 2
     * narrows that to the single item the second test expects.
     */
    private Intent category(int id, int sub, boolean wholeCategory) {
        return list(1).putExtra("isfkat", wholeCategory).putExtra("idkat", id).putExtra("idskat", sub);
    }

    private RecyclerView recycler() {
        return phone.top().findViewById(R.id.citeml_recyclerview);
    }

    /**
     * Titles come from the adapter's items field rather than from views, so rows not yet laid out
     * on screen count too, in the adapter's order.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (ItemData item : ((ItemListAdapter) recycler().getAdapter()).items) titles.add(item.title);
        return titles;
    }

    @Test
    public void categoryListShowsItemsWithThumbnailsAndATapOpensTheItemOrItsLink() {
        phone.start(category(1, 0, true));
        assertEquals(Arrays.asList("Pisau Dapur Set 5", "Panci Presto 24 cm"), titles());
        assertTrue(phone.screen().contains("Panci stainless 24 cm dengan tutup kaca."));
        // The publish and end dates share one text, joined by a newline.
        assertTrue(phone.screen().contains("Terbit : 2024-05-01\nBerakhir : 2099-12-31"));
        assertTrue(phone.screen().contains("Dapur - #promo  #baru"));
        // The thumbnail is stored under the app's folder in external storage with the server's
        // file name, and its size must equal the served photo's.
        File thumb = new File(Environment.getExternalStorageDirectory(), "Android/data/" + phone.app.getPackageName() + "/gambar/1_G1_150.jpg");
        assertEquals(shop.photo("1_G1_150.jpg").length, thumb.length());

        // An item without a link opens the detail screen with its id in iditem.
        phone.tap("Panci Presto 24 cm");
        assertEquals(ActivityItemDetail.class, phone.top().getClass());
        assertEquals(1, phone.top().getIntent().getIntExtra("iditem", 0));
        phone.back();

        // This item instead loads its link in a web view, and opening it also bumps item 2's VW
        // column on the server to 6.
        phone.tap("Pisau Dapur Set 5");
        WebView web = phone.top().findViewById(R.id.citemlink_webview);
        assertEquals("http://www.toko.example/pisau", shadowOf(web).getLastLoadedUrl());
        assertEquals("6", shop.value("items", "2", "VW"));
        phone.back();

        // The map menu passes the category id on, so the map shows the same category.
        phone.menu(R.id.ilmenu_globalmapitem);
        assertEquals(ActivityGMapsItems.class, phone.top().getClass());
        assertEquals(1, phone.top().getIntent().getIntExtra("idkat", 0));
    }

    @Test
    public void subcategoryHashtagsAndOrSearchAndNewItemsFilterTheList() {
        phone.start(category(1, 2, false));
        assertEquals(Arrays.asList("Pisau Dapur Set 5"), titles());

        // With is_and true only items carrying both hashtags 1 and 2 remain. With false any item
        // with either one is listed, four in all.
        ArrayList<Integer> tags = new ArrayList<>(Arrays.asList(1, 2));
        phone.start(list(2).putIntegerArrayListExtra("al_hashtag", tags).putExtra("is_and", true));
        assertEquals(Arrays.asList("Panci Presto 24 cm"), titles());
        phone.start(list(2).putIntegerArrayListExtra("al_hashtag", tags).putExtra("is_and", false));
        assertEquals(Arrays.asList("Bibit Mangga Harum Manis", "Sprei Katun Motif", "Bantal Bulu Angsa", "Panci Presto 24 cm"), titles());

        phone.start(list(3).putExtra("searchtext", "bantal"));
        assertEquals(Arrays.asList("Bantal Bulu Angsa"), titles());
        // The dialog's query replaces the earlier text. IME_ACTION_SEARCH submits it, and settle
        // lets the reload finish before the titles are read.
        phone.menu(R.id.ilmenu_search);
        TextView query = phone.dialog().findViewById(R.id.dsea_search_et);
        query.setText("pisau");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        phone.settle();
        assertEquals(Arrays.asList("Pisau Dapur Set 5"), titles());

        // Filter 4 lists only items published after this stored stamp, here two, and then moves
        // the stamp to today, as the last check proves.
        prefs().edit().putString("LastUpdate_ItemBaruActivity", "2024-05-06 00:00:00").commit();
        phone.start(list(4));
        assertEquals(Arrays.asList("Bibit Mangga Harum Manis", "Sprei Katun Motif"), titles());
        assertTrue(prefs().getString("LastUpdate_ItemBaruActivity", "").startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
    }

    @Test
    public void scrollingLoadsTheNextPageAndSortingReordersTheList() {
        // Items 11 to 16 move into category 3, subcategory 5, with (id - 10) as the day of the
        // publish date: 1 for id 11 up to 6 for id 16. Together with the seed this gives more
        // items than one page holds.
        for (int id = 11; id <= 16; id++) {
            for (String[] cell : new String[][]{{"ID_K", "3"}, {"ID_SK", "5"}, {"TTL", "Pot Gantung " + id}, {"PDT", "2024-04-0" + (id - 10) + " 09:00:00"}, {"TE", "2099-12-31"}, {"VW", "0"}}) {
                shop.change("items", "" + id, cell[0], cell[1]);
            }
        }
        // The value_pilihsemua resource as category id lists items of every category.
        phone.start(category(phone.app.getResources().getInteger(R.integer.value_pilihsemua), 0, true));
        // The first page holds 10 rows. Scrolling far past the end fetches the next page, which
        // adds one more row, the oldest added item, at index 10.
        assertEquals(10, titles().size());
        recycler().scrollBy(0, 100000);
        phone.settle();
        assertEquals(11, titles().size());
        assertEquals("Pot Gantung 11", titles().get(10));

        // Checking the most-viewed box re-sorts the rows, so these three seeded items lead.
        phone.tap(R.id.citeml_sortmostview_cb);
        assertEquals(Arrays.asList("Bantal Bulu Angsa", "Panci Presto 24 cm", "Pisau Dapur Set 5"), titles().subList(0, 3));
    }

    @Test
    public void aTapWhileARefreshLoadsOpensTheItemShown() throws Exception {
        phone.start(category(1, 0, true));
        // Item 7 moves into category 1, so the refreshed page starts with a different row.
        shop.change("items", "7", "ID_K", "1"); // a newer item comes first after the refresh
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // the page comes at once, its result on the next turn
        // The tap lands while the old rows are still shown. The opened screen must carry the
        // tapped item's id, 2, not the id of whatever fills that position after the refresh.
        pullToRefresh(R.id.citeml_swipeRefreshLayout);
        phone.tap("Pisau Dapur Set 5");
        assertEquals(2, phone.top().getIntent().getIntExtra("iditem", 0));
    }

    @Test
    public void storagePermissionIsAskedFirstAndLaterExplainedWhenDenied() {
        // With storage denied, the first start sends a permission request out of the app, and a
        // denied answer, -1, gives a toast.
        shadowOf(phone.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        phone.start(category(1, 0, true));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", phone.elsewhere.get(0).getAction());
        phone.top().onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals("Izin tidak diberikan", ShadowToast.getTextOfLatestToast());

        // The next start asks no more and explains the settings route instead, and Ya sends the
        // app-details settings intent. The elsewhere list records intents sent outside the app, in
        // order.
        phone.start(category(1, 0, true));
        assertTrue(phone.screen().contains("Izinkan melalui Info Aplikasi, lalu Izin."));
        phone.tap("Ya");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, phone.elsewhere.get(1).getAction());

        // Once the platform reports that a rationale should be shown, the app shows a denial
        // dialog instead, and its OK asks for the permission again.
        shadowOf(phone.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        phone.start(category(1, 0, true));
        assertTrue(phone.screen().contains("Izin ditolak"));
        phone.tap("OK");
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", phone.elsewhere.get(2).getAction());
    }

    @Test
    public void noDataStaleSessionAndMissingServerFileShowTheirMessages() {
        // A search with no match ends in a toast rather than an empty list.
        phone.start(list(3).putExtra("searchtext", "tidak ada barang seperti ini"));
        assertEquals("Tidak ada data", ShadowToast.getTextOfLatestToast());

        // A stored session for user 3 that the shop no longer accepts is reported, and User_ID is
        // reset to 0.
        prefs().edit().putInt("User_ID", 3).putString("User_Email", "andi@contoh.example").commit();
        phone.start(category(1, 0, true));
        assertTrue(phone.screen().contains("Data akun Anda telah berubah, silakan masuk kembali"));
        assertEquals(0, prefs().getInt("User_ID", -1));

        // An extra path on Lokasi points the requests at nothing the server has, so the list
        // reports a connection failure.
        prefs().edit().putString("Lokasi", prefs().getString("Lokasi", "") + "/tidakada").commit();
        phone.start(category(1, 0, true));
        assertTrue(phone.screen().contains("Tidak dapat terhubung ke server."));
    }
}

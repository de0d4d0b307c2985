/*
 * Tests the item detail screen and the image viewer: fields, prices and photos, saving an image,
 * contacts, the guest login prompt, the map, likes, sharing, ordering, comments, and the messages
 * for missing data, a stale session and an unreachable server. Before each test the splash runs
 * the sync, and storage permissions are granted so photos can be written under the app's folder on
 * external storage. open() starts the detail screen as the item list would. shopDetail asks the
 * shop for what it stored, so a test can show an action reached the server and not only the
 * screen. Several tests page the ViewPager away and back while photos load, or serve a cut-off
 * photo.
 */
package app.zalvodor.starhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ItemDetailTest extends AppTest {

    @Before
    public void syncAndGrantStorage() {
        phone.start(ActivitySplashScreenWallpaper.class);
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The extras an item list tap sends: list position 0, an empty title and the item id.
     */
    private void open(int itemId) {
        phone.start(new Intent(phone.app, ActivityItemDetail.class).putExtra("isfromactivityitemlist", 1)
                .putExtra("adapterposition", 0).putExtra("iditem", itemId).putExtra("itemtitle", ""));
    }

    /**
     * Calls getitemdetail on the shop for the item as seen by that user and returns the raw reply.
     * Tests search it for JSON fields such as "IPS" and "CO".
     */
    private String shopDetail(int itemId, int userId) {
        Map<String, String> p = new HashMap<>();
        p.put("itemid", "" + itemId);
        p.put("pelangid", "" + userId);
        return shop.call("getitemdetail", p);
    }

    @Test
    public void itemShowsItsFieldsPricesAndPhotosAndSavesContactsAsksGuestsToLogInAndMapsIt() {
        open(1);
        String screen = phone.screen();
        // The photo count, likes and views, name, price per unit, stock, description, category and
        // subcategory, tags, dates and comment count.
        for (String shown : new String[]{"1/2", "2 suka   12 dilihat", "Panci Presto 24 cm", "Rp 250,000 @ pcs", "Tersedia 15 pcs",
                "Panci stainless 24 cm dengan tutup kaca.", "Dapur\nPanci dan Wajan\n#promo  #baru\n2024-05-01\n2099-12-31", "Komentar 6"}) {
            assertTrue(shown, screen.contains(shown));
        }
        // The first photo was downloaded into the app's gambar folder. A length equal to the
        // shop's bytes shows the whole file came.
        File photo = new File(Environment.getExternalStorageDirectory(), "Android/data/" + phone.app.getPackageName() + "/gambar/1_G1_600.jpg");
        assertEquals(shop.photo("1_G1_600.jpg").length, photo.length());

        phone.tap(R.id.citemd_saveimage_ibt);
        // Saving copies the shown photo under Download and toasts its path.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gambar disimpan ke :\n/Download/"));

        phone.tap(R.id.citemd_hubungi_iv);
        assertTrue(phone.screen().contains("--- dialog ---\nHubungi\n0778-123456\ninfo@toko.example"));
        phone.back();

        // A guest who orders gets the login prompt instead of the order dialog.
        phone.tap(R.id.citemd_order_bt);
        assertTrue(phone.screen().contains("--- dialog ---\nSilakan masuk terlebih dahulu"));
        phone.back();

        phone.tap(R.id.citemd_map_iv);
        assertEquals(ActivityGMapsItem.class, phone.top().getClass());
        assertEquals(1.1301, phone.top().getIntent().getDoubleExtra("latitude", 0), 1e-9);
    }

    @Test
    public void imageViewerPagesThePhotosAndReturnsThePageShown() {
        // Item 3 has two photos. Tapping the count opens the viewer on page "1/2", and the page
        // reached there is handed back to the detail pager.
        open(3);
        phone.tap(R.id.citemd_totalimage_tv);
        assertEquals(ActivityImageViewer.class, phone.top().getClass());
        ViewPager pager = phone.top().findViewById(R.id.cimgv_photo_hvp);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("1/2", ((TextView) phone.top().findViewById(R.id.cimgv_totalimage_tv)).getText().toString());
        pager.setCurrentItem(1, false);
        assertEquals("2/2", ((TextView) phone.top().findViewById(R.id.cimgv_totalimage_tv)).getText().toString());
        phone.back();
        assertEquals(1, ((ViewPager) phone.top().findViewById(R.id.citemd_photo_hvp)).getCurrentItem());
    }

    @Test
    public void aPhotoPageBuiltAgainWhileItsPhotoLoadsLosesItsSpinner() {
        // A third photo, which the shop has no file for: its download fails.
        shop.change("photos", "90", "IID", "3");
        shop.change("photos", "90", "TOKEN", "3");
        open(3);
        ViewPager pager = phone.top().findViewById(R.id.citemd_photo_hvp);
        // By default the ViewPager keeps one page on each side. Going from the third page to the
        // first drops the third, and going back builds it again while its failed download is still
        // pending. After settling, no page may still show its spinner.
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(0, false);
        pager.setCurrentItem(2, false);
        phone.settle();
        assertNoSpinner(pager);
    }

    @Test
    public void aViewerPageBuiltAgainWhileItsPhotoDownloadsShowsThePhoto() {
        // The viewer opens on the third name of three, so the first page is built only by the page
        // change below.
        phone.start(viewer(2, "3_G1_600.jpg", "3_G2_600.jpg", "1_G1_600.jpg"));
        ViewPager pager = phone.top().findViewById(R.id.cimgv_photo_hvp);
        // To the first page, away before its photo has come and back: the page is built anew.
        pager.setCurrentItem(0, false);
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(0, false);
        // Settling lets the downloads finish before the spinners are checked.
        phone.settle();
        assertNoSpinner(pager);
    }

    /** Each page of the pager: its photo over its spinner. */
    private static void assertNoSpinner(ViewPager pager) {
        // Child 1 of each page is its spinner, and every one must be GONE.
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertEquals(View.GONE, ((ViewGroup) pager.getChildAt(i)).getChildAt(1).getVisibility());
        }
    }

    @Test
    public void aPhotoCutOffMidwayIsDownloadedAgainWhenTheViewerOpensNext() throws Exception {
        // A server on a free loopback port answers every path with status 200 and the first 100
        // bytes of the photo. It then throws, so the body ends cut off and the phone keeps a
        // partial file.
        final byte[] part = Arrays.copyOf(shop.photo("3_G1_600.jpg"), 100);
        HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cut.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(part);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        cut.start();
        // Kept so Lokasi can be put back once the cutting server is stopped.
        String shopLocation = prefs().getString("Lokasi", "");
        try {
            prefs().edit().putString("Lokasi", "127.0.0.1:" + cut.getAddress().getPort()).commit();
            phone.start(viewer(0, "3_G1_600.jpg"));
            phone.back();
        } finally {
            cut.stop(0);
        }
        prefs().edit().putString("Lokasi", shopLocation).commit();
        // Back on the shop, the viewer must see the short file and download it again; the full
        // length shows it did.
        phone.start(viewer(0, "3_G1_600.jpg"));
        File photo = new File(Environment.getExternalStorageDirectory(), "Android/data/" + phone.app.getPackageName() + "/gambar/3_G1_600.jpg");
        assertEquals(shop.photo("3_G1_600.jpg").length, photo.length());
    }

    /** The image viewer with the extras the item's photo count sends. */
    private Intent viewer(int position, String... names) {
        // fileimagelocation is relative to external storage, and imageposition picks the page the
        // viewer opens on.
        return new Intent(phone.app, ActivityImageViewer.class).putExtra("iditem", 3).putExtra("itemtitle", "")
                .putExtra("fileimagelocation", "Android/data/" + phone.app.getPackageName() + "/gambar")
                .putStringArrayListExtra("imagefilename", new ArrayList<>(Arrays.asList(names))).putExtra("imageposition", position);
    }

    @Test
    public void likeAndUnlikeAreStoredByTheShop() {
        Users.logInBudi(phone);
        open(1);
        // The first tap takes back the user's like: the count drops from two to one and the shop's
        // IPS becomes 0. The second tap restores both.
        phone.tap(R.id.citemd_like_iv);
        assertTrue(phone.screen().contains("1 suka"));
        assertTrue(shopDetail(1, 1).contains("\"IPS\":0"));
        phone.tap(R.id.citemd_like_iv);
        assertTrue(phone.screen().contains("2 suka"));
        assertTrue(shopDetail(1, 1).contains("\"IPS\":1"));
    }

    @Test
    public void shareSendsTheShortLinkOfTheItem() {
        open(1);
        phone.tap(R.id.citemd_share_iv);
        // Sharing goes through a chooser, so the send intent sits in EXTRA_INTENT of the first
        // outside intent. Its text is the item name, a blank line and the short link.
        Intent send = phone.elsewhere.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Panci Presto 24 cm\n\nUrl : http://shorturl.example/"));
    }

    @Test
    public void orderThisItemStoresTheLineAndTheBadgeCountsIt() {
        Users.logInBudi(phone);
        open(1);
        phone.tap(R.id.citemd_order_bt);
        // The stored line holds the item id, the quantity of 2 and the first extra-info choice.
        // The toolbar badge then counts one line.
        phone.type(R.id.dord_jumlah_et, "2");
        phone.tap(R.id.dord_save_bt);
        Cursor line = new DatabaseHelper(phone.app).getReadableDatabase().rawQuery(
                "SELECT OLITEM_ID, OLITEM_JUMLAH, OLITEM_EXINFOORDER_1 FROM T_ORDERLIST_TEMP", null);
        assertTrue(line.moveToFirst());
        assertEquals(1, line.getInt(0));
        assertEquals(2, line.getInt(1));
        assertEquals("Merah", line.getString(2));
        line.close();
        assertEquals("1", ((TextView) phone.top().findViewById(R.id.coumtbar_value_tv)).getText().toString());
    }

    @Test
    public void commentsArePostedPagedInTheDialogAndDeleted() {
        // Twenty comments, 100 to 119, by user 2 on item 3. With the item's own comment the screen
        // reads 21.
        for (int mid = 100; mid < 120; mid++) {
            for (String[] cell : new String[][]{{"MID", "" + mid}, {"IID", "3"}, {"PID", "2"}, {"CO", "Komentar " + mid}, {"IDT", "2024-06-01 10:00:00"}}) {
                shop.change("comments", "" + mid, cell[0], cell[1]);
            }
        }
        Users.logInBudi(phone);
        open(3);
        assertTrue(phone.screen().contains("Komentar 21"));
        phone.type(R.id.citemd_comment_et, "Ada warna biru?");
        phone.tap(R.id.citemd_commentsend_iv);
        // The posted comment shows with the user's name and a delete action, and the count becomes
        // 22.
        assertTrue(phone.screen().contains("Komentar 22\nBudi Santoso\nHapus\nAda warna biru?"));
        assertTrue(shopDetail(3, 1).contains("\"CO\":\"Ada warna biru?\""));

        phone.tap(R.id.citemd_commentviewall_tv);
        // The dialog first lists 20 of the 22; view more loads the remaining ones.
        assertTrue(phone.screen().contains("--- dialog ---\nKomentar 20 dari 22"));
        phone.tap(R.id.dcommv_viewmore_tv);
        assertTrue(phone.screen().contains("--- dialog ---\nKomentar 22 dari 22"));
        phone.tap(R.id.dcommv_close_ib);

        // Deleting the user's own comment after Ya brings the count back to 21 and removes it from
        // the shop.
        phone.tap("Hapus");
        phone.tap("Ya");
        assertTrue(phone.screen().contains("Komentar 21"));
        assertFalse(shopDetail(3, 1).contains("Ada warna biru?"));
    }

    @Test
    public void noDataStaleSessionAndMissingServerFileShowTheirMessages() {
        // Item 6 has no detail, so the screen shows the no-data dialog.
        open(6);
        assertTrue(phone.screen().contains("--- dialog ---\nTidak ada data"));

        Users.logInBudi(phone);
        open(1);
        // A comment of spaces only is not sent, and the count stays 6.
        phone.type(R.id.citemd_comment_et, "  ");
        phone.tap(R.id.citemd_commentsend_iv);
        assertTrue(phone.screen().contains("Komentar 6"));
        // With the item's TE date in the past, the shop turns the comment down.
        shop.change("items", "1", "TE", "2020-01-01");
        phone.type(R.id.citemd_comment_et, "Masih ada?");
        phone.tap(R.id.citemd_commentsend_iv);
        // the reply "0": the short "not sent" bar has gone once the phone settles; the text stays to send again
        assertEquals("Masih ada?", ((TextView) phone.top().findViewById(R.id.citemd_comment_et)).getText().toString());
        assertFalse(shopDetail(1, 1).contains("Masih ada?"));
        // Once the account is set inactive, the next send shows the changed-account message and
        // clears User_ID to 0.
        shop.change("users", "1", "NONAKTIF", "1");
        phone.type(R.id.citemd_comment_et, "Halo");
        phone.tap(R.id.citemd_commentsend_iv);
        assertTrue(phone.screen().contains("Data akun Anda telah berubah, silakan masuk kembali"));
        assertEquals(0, prefs().getInt("User_ID", -1));

        // A Lokasi path the shop doesn't serve makes the detail load fail with the cannot-connect
        // message.
        prefs().edit().putString("Lokasi", prefs().getString("Lokasi", "") + "/tidakada").commit();
        open(2);
        assertTrue(phone.screen().contains("Tidak dapat terhubung ke server."));
    }
}

/*
 * Exercises ordering through an item's dialog into the local cart table, the order list built over
 * that table, the confirmation screen and the save to the shop. The cart lives in T_ORDERLIST_TEMP
 * and is read back straight from the database. The list and the dialog check the cart against the
 * shop's current stock and the logged-in account each time they open. Shop calls made between
 * steps, such as another customer's purchase or an account edit, show how each screen reacts.
 * Snackbars are recorded by a hierarchy listener, because timed ones are gone before the screen
 * dump is taken.
 */
package app.zalvodor.starhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.StandIns;

/** The order-item dialog, the order list and its checkout, the confirmation and its save. */
public class OrderTest extends AppTest {

    private void logIn() {
        phone.start(ActivitySplashScreenWallpaper.class);
        Users.logInBudi(phone);
    }

    /** Opens the item's detail screen, taps order, types the quantity, taps save and, once the dialog closes, goes back. */
    private void orderItem(int id, String title, String quantity) {
        phone.start(new Intent(phone.app, ActivityItemDetail.class).putExtra("iditem", id).putExtra("itemtitle", title));
        phone.tap(R.id.citemd_order_bt);
        phone.type(R.id.dord_jumlah_et, quantity);
        phone.tap(R.id.dord_save_bt);
        // A refused save leaves the dialog open, so the caller can read its toast and type again;
        // only an accepted save goes back to the previous screen.
        if (phone.dialog() == null) phone.back();
    }

    /** The lines of T_ORDERLIST_TEMP as "item x quantity", by title. */
    private List<String> cart() {
        List<String> lines = new ArrayList<>();
        // Sorting by title puts Bantal before Bibit before Panci, and the quantity is read as a
        // double, hence results such as "3 x 1.0".
        Cursor c = new DatabaseHelper(phone.app).getReadableDatabase()
                .rawQuery("SELECT OLITEM_ID, OLITEM_JUMLAH FROM T_ORDERLIST_TEMP ORDER BY OLITEM_TITLE", null);
        while (c.moveToNext()) lines.add(c.getInt(0) + " x " + c.getDouble(1));
        c.close();
        return lines;
    }

    /** Taps a button in a row of the order list. */
    private void tapInRow(int row, int button) {
        RecyclerView list = phone.top().findViewById(R.id.corlist_recyclerview);
        // Uses the laid-out child at that position, so the index is the on-screen row, which can
        // be stale if the list has not been laid out again.
        list.getChildAt(row).findViewById(button).performClick();
        phone.settle();
    }

    /** Another customer buys an item, which lowers its stock at the shop. */
    private void sariBuys(int item, int quantity) {
        assertEquals("1", shop.call("orderlistsave", params("pelangid", "2", "pelangemail", "sari@contoh.example",
                "totalitem", "1", "itemid_1", "" + item, "jumlah_1", "" + quantity)));
    }

    private void assertShows(String text) {
        assertTrue(phone.screen(), phone.screen().contains(text));
    }

    private void assertHides(String text) {
        assertFalse(phone.screen(), phone.screen().contains(text));
    }

    private static Map<String, String> params(String... kv) {
        Map<String, String> p = new HashMap<>();
        // Takes keys and values in turns, so an odd count throws once the last key has no value.
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        return p;
    }

    /** Records the texts of the snackbars shown from now on (timed ones are gone once the screen settles). */
    private List<String> snackbars() {
        final List<String> shown = new ArrayList<>();
        ((CoordinatorLayout) phone.top().findViewById(R.id.rootact_cl)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        TextView text = child.findViewById(android.support.design.R.id.snackbar_text);
                        if (text != null) shown.add(text.getText().toString());
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
        // The list fills as snackbars appear, so it must be obtained before the action that should
        // show one.
        return shown;
    }

    @Test
    public void theDialogAddsLinesAndMergesAnEqualOne() {
        logIn();
        orderItem(1, "Panci Presto 24 cm", "2");
        assertEquals(text(R.string.msg_oltambahorderlist), ShadowToast.getTextOfLatestToast());
        assertNull(phone.dialog());
        orderItem(3, "Bantal Bulu Angsa", "1");
        // Ordering the same item again merges into its line: 2 plus 1 gives one line of 3.0
        // instead of a second line.
        orderItem(1, "Panci Presto 24 cm", "1");
        assertEquals("[3 x 1.0, 1 x 3.0]", cart().toString());
    }

    @Test
    public void theDialogRefusesNoQuantityAndMoreThanTheStockAndShowsPricesOnlyWhenRequired() {
        logIn();
        orderItem(1, "Panci Presto 24 cm", "");
        assertEquals(text(R.string.msg_olisijmlorder), ShadowToast.getTextOfLatestToast());
        // The dialog is still open after the refusal above; 16 exceeds the 15 in stock, so it is
        // refused as well and nothing is stored.
        phone.type(R.id.dord_jumlah_et, "16");
        phone.tap(R.id.dord_save_bt);
        assertEquals(text(R.string.msg_olitemtdkckup), ShadowToast.getTextOfLatestToast());
        assertShows("--- dialog ---\nPanci Presto 24 cm\nRp 250,000 @ pcs\nTersedia 15 pcs\n");
        assertTrue(cart().isEmpty());
        phone.back();

        // Allowing stock to go below zero and dropping the price requirement hides the price line
        // and lets the same 16 through.
        prefs().edit().putInt("Konfig_OrderListItemBolehMinus", 1).putInt("Konfig_ItemWajibHarga", 0).commit();
        phone.start(new Intent(phone.app, ActivityItemDetail.class).putExtra("iditem", 1).putExtra("itemtitle", "Panci"));
        phone.tap(R.id.citemd_order_bt);
        assertHides("Rp 250,000 @ pcs");
        phone.type(R.id.dord_jumlah_et, "16");
        phone.tap(R.id.dord_save_bt);
        assertEquals("[1 x 16.0]", cart().toString());
    }

    @Test
    public void theOrderListShowsWarningsEditsDeletesAndChecksOut() {
        logIn();
        orderItem(1, "Panci Presto 24 cm", "2");
        orderItem(3, "Bantal Bulu Angsa", "2");
        sariBuys(3, 1);
        phone.start(ActivityOrderList.class);
        // After the other purchase only one of the two ordered pieces is left, so that line
        // carries the stock warning, yet the totals still count it: 500,000 plus 240,000 is
        // 740,000.
        assertShows("Bantal Bulu Angsa\nUkuran\nKecil\n2 pcs\n120,000\n240,000\n" + text(R.string.msg_olitemwarningitemstokgkckp) + "\n"
                + "Panci Presto 24 cm\nWarna\nMerah\nGaransi\n1 tahun\n2 pcs\n250,000\n500,000\n2 item\nRp 740,000\n");

        List<String> shown = snackbars();
        phone.tap(R.id.corlist_checkout_bt);
        // A line with a stock warning blocks the checkout with a single snackbar and keeps the
        // list open.
        assertEquals("[" + text(R.string.msg_olitemwarningitemerror) + "]", shown.toString());
        assertTrue(phone.top() instanceof ActivityOrderList);

        tapInRow(0, R.id.cvoli_edit_ibt);
        // The edit dialog shows the line's current quantity of 2 next to the one piece now in
        // stock.
        assertShows("--- dialog ---\nBantal Bulu Angsa\nRp 120,000 @ pcs\nTersedia 1 pcs\n2\n");
        phone.type(R.id.dord_jumlah_et, "1");
        phone.tap(R.id.dord_save_bt);
        // Row 1 is the other item's line, and deleting it needs a confirmation.
        tapInRow(1, R.id.cvoli_delete_ibt);
        phone.tap("Ya");
        assertEquals("[3 x 1.0]", cart().toString());
        assertShows("Bantal Bulu Angsa\nUkuran\nKecil\n1 pcs\n120,000\n120,000\n1 item\nRp 120,000\n");

        tapInRow(0, R.id.cvoli_edit_ibt);
        // The dialog's own delete button also removes the line after confirmation, which leaves
        // the list empty.
        phone.tap(R.id.dord_delete_bt);
        phone.tap("Ya");
        assertTrue(cart().isEmpty());
        assertShows(text(R.string.msg_oltidakadarecord));

        orderItem(7, "Bibit Mangga Harum Manis", "1");
        orderItem(1, "Panci Presto 24 cm", "1");
        phone.start(ActivityOrderList.class);
        tapInRow(0, R.id.cvoli_edit_ibt);
        // Opening one row's dialog and backing out must not carry its data into the next row's
        // dialog, which must show its own quantity and option.
        phone.back();
        tapInRow(1, R.id.cvoli_edit_ibt);
        assertShows("--- dialog ---\nPanci Presto 24 cm\nRp 250,000 @ pcs\nTersedia 15 pcs\n1\nWarna\nMerah\n");
    }

    @Test
    public void aQuickTapRightAfterARemovalIsIgnored() {
        logIn();
        orderItem(1, "Panci Presto 24 cm", "1");
        orderItem(3, "Bantal Bulu Angsa", "1");
        phone.start(ActivityOrderList.class);
        tapInRow(0, R.id.cvoli_delete_ibt);
        // "Ya" is tapped (its click and the closing of the dialog run), and the next tap lands
        // before the list is laid out again.
        phone.dialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertNull(phone.dialog());
        // The tap hits the stale second row, so no confirmation may open and the remaining line
        // must survive.
        tapInRow(1, R.id.cvoli_delete_ibt);
        assertNull(phone.dialog());
        assertEquals("[1 x 1.0]", cart().toString());
        assertShows("Panci Presto 24 cm\nWarna\nMerah\n");
    }

    @Test
    public void theConfirmationSavesTheOrderEmptiesTheListAndClearsTheNote() {
        logIn();
        orderItem(1, "Panci Presto 24 cm", "2");
        orderItem(7, "Bibit Mangga Harum Manis", "3");
        phone.start(ActivityOrderList.class);
        phone.type(R.id.corlist_ordercat_cet, "Kirim pagi");
        phone.tap(R.id.corlist_checkout_bt);
        assertTrue(phone.top() instanceof ActivityOrderListKonfirmasi);
        // 3 at 35,000 is 105,000 and 2 at 250,000 is 500,000, so the total is 605,000 over 2
        // lines, and the typed note is carried over.
        assertShows("Konfirmasi\nBibit Mangga Harum Manis\n3 batang\n35,000\n105,000\n"
                + "Panci Presto 24 cm\nWarna\nMerah\nGaransi\n1 tahun\n2 pcs\n250,000\n500,000\n2 item\nRp 605,000\nKirim pagi\n"
                + "Pesanan diproses setelah pembayaran diterima.\n");

        phone.tap(R.id.corlistk_save_bt);
        assertTrue(phone.screen().endsWith("--- dialog ---\nOrder berhasil disimpan\nOK\n"));
        assertTrue(cart().isEmpty());
        // The saved order is the shop's fourth, read back to confirm that the totals, the note and
        // the option values were sent.
        String stored = shop.call("orderlisthistorydetail", params("pelangid", "1", "pelangemail", Users.BUDI, "orderid", "4"));
        assertTrue(stored, stored.contains("\"TOTI\":2,\"ST\":605000.0") && stored.contains("\"CO\":\"Kirim pagi\"")
                && stored.contains("\"O_EIO1\":\"Merah\",\"O_EIO2\":\"1 tahun\""));
        phone.tap("OK");
        assertTrue(phone.top() instanceof MainActivity);
        // Leaving through OK returns to the main screen and blanks the stored note, so the next
        // order starts without it.
        assertEquals("", phone.app.getSharedPreferences("OrderList", 0).getString("OrderList_Catatan", null));
    }

    @Test
    public void aLineSoldOutBeforeTheSaveFailsWithRetry() {
        logIn();
        orderItem(3, "Bantal Bulu Angsa", "2");
        phone.start(ActivityOrderList.class);
        phone.tap(R.id.corlist_checkout_bt);
        // The other purchase comes after the confirmation has opened, so only the save finds the
        // shortage; it fails with a retry and leaves the cart as it was.
        sariBuys(3, 1);
        phone.tap(R.id.corlistk_save_bt);
        assertShows(text(R.string.msg_olsimpangagal) + "\n" + text(R.string.btn_retry) + "\n");
        assertEquals("[3 x 2.0]", cart().toString());
    }

    @Test
    public void theOrderListNeedsLinesAndALogin() {
        logIn();
        phone.start(ActivityOrderList.class);
        assertShows(text(R.string.msg_oltidakadarecord));
        phone.back();
        // A zero user id counts as logged out, so the list asks for a login instead of loading.
        prefs().edit().putInt("User_ID", 0).commit();
        phone.start(ActivityOrderList.class);
        assertShows(text(R.string.msg_silahkanlogin) + "\n" + text(R.string.btn_login) + "\n");
    }

    @Test
    public void aChangedAccountMustLogInAgain() {
        logIn();
        orderItem(1, "Panci Presto 24 cm", "1");
        // Changing the email at the shop makes the stored account stale, so the list forces a new
        // login and clears the user id.
        shop.call("pelanguserupdate", params("id", "1", "email", "budi.baru@contoh.example", "nama", "Budi"));
        phone.start(ActivityOrderList.class);
        assertShows("--- dialog ---\n" + text(R.string.msg_userdatamodifiedmustlogin) + "\n" + text(R.string.login) + "\n");
        assertEquals(0, prefs().getInt("User_ID", -1));
        phone.tap(text(R.string.login));
        assertTrue(phone.top() instanceof ActivityUserLogin);
    }

    @Test
    public void aMissingScriptOrADownServerOffersRetry() {
        logIn();
        orderItem(1, "Panci Presto 24 cm", "1");
        // A wrong path reaches the server but not its scripts, which gives a connection failure.
        // Stopping the server gives a network error instead, so the path is restored first to tell
        // the two apart.
        prefs().edit().putString("Lokasi", StandIns.shopLocation() + "/lama").commit();
        phone.start(ActivityOrderList.class);
        assertShows(text(R.string.msg_konekservergagal) + "\n" + text(R.string.btn_retry) + "\n");
        phone.back();
        prefs().edit().putString("Lokasi", StandIns.shopLocation()).commit();
        StandIns.stop();
        phone.start(ActivityOrderList.class);
        assertShows(text(R.string.msg_networkerror) + "\n" + text(R.string.btn_retry) + "\n");
    }
}

/*
 * Drives the order history and detail screens on a simulated phone, while shop calls create orders
 * and change accounts behind the app. Each test logs in through the splash screen before opening
 * the history, so the screens read whatever the shop holds at that moment. The history lists the
 * newest order first, ten per page. It loads the next page on scroll and goes back to the first
 * page on a pull. The text checks run against the whole screen dump, where each view's text ends
 * in a newline.
 */
package app.zalvodor.starhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The order history, paged and refreshed, and an order's detail. */
public class OrderHistoryTest extends AppTest {

    private void assertShows(String text) {
        assertTrue(phone.screen(), phone.screen().contains(text));
    }

    /**
     * Counts the adapter's items rather than the visible children, so rows that are loaded but
     * scrolled out of view still count.
     */
    private int rows() {
        return ((RecyclerView) phone.top().findViewById(R.id.codhis_recyclerview)).getAdapter().getItemCount();
    }

    /** Budi orders one item through the shop's own save call, as from another phone. */
    private void budiOrders(int item) {
        Map<String, String> p = new HashMap<>();
        p.put("pelangid", "1");
        p.put("pelangemail", Users.BUDI);
        p.put("totalitem", "1");
        p.put("itemid_1", "" + item);
        p.put("jumlah_1", "1");
        // The shop answers "1" once the order is stored, and each call adds one order with the
        // next order number.
        assertEquals("1", shop.call("orderlistsave", p));
    }

    @Test
    public void theHistoryPagesOnScrollAndRefreshesOnPull() throws Exception {
        phone.start(ActivitySplashScreenWallpaper.class);
        Users.logInBudi(phone);
        // The customer already has two orders, so eleven more make thirteen, numbered up to
        // ORD-00014, because ORD-00003 is not in this customer's history.
        for (int i = 0; i < 11; i++) budiOrders(7);
        phone.start(ActivityOrderHistory.class);
        assertEquals(10, rows());
        assertShows("ORD-00014\n");

        RecyclerView list = phone.top().findViewById(R.id.codhis_recyclerview);
        list.scrollBy(0, 5000);
        phone.settle();
        // The first page holds ten rows, and one scroll brings the remaining three.
        assertEquals(13, rows());
        list.scrollBy(0, 5000);
        assertShows("ORD-00002\n2024-06-01 10:30:00\n" + text(R.string.msg_olhstatus_bayartggkonf) + "\n"
                + "ORD-00001\n2024-05-10 14:00:00\n" + text(R.string.msg_olhstatus_ordertutup) + "\n");

        budiOrders(1);
        // The pull drops the loaded pages and shows only the first ten again, now topped by the
        // new ORD-00015.
        list.scrollBy(0, -10000);
        pullToRefresh(R.id.codhis_swipeRefreshLayout);
        phone.settle();
        assertEquals(10, rows());
        assertShows("ORD-00015\n");

        budiOrders(3);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // the page comes at once, its result on the next turn
        pullToRefresh(R.id.codhis_swipeRefreshLayout);
        // The tap lands on the old rows before the pending result replaces them, and it must still
        // open the detail of the order that was tapped.
        phone.tap("ORD-00015");
        assertShows("#ORD-00015\n");
    }

    @Test
    public void theDetailShowsTheLinesTotalsAndStatus() {
        phone.start(ActivitySplashScreenWallpaper.class);
        Users.logInBudi(phone);
        phone.start(ActivityOrderHistory.class);
        phone.tap("ORD-00001");
        assertTrue(phone.top() instanceof ActivityOrderHistoryDetail);
        assertShows("#ORD-00001\n");
        // "2 item" counts lines, not pieces: one at 250,000 plus two at 120,000 make 490,000.
        assertShows(text(R.string.msg_olhstatus_ordertutup) + "\nORD-00001\n2024-05-10 14:00:00\n"
                + text(R.string.txt_statusbayar1) + "\n" + text(R.string.txt_statuskirim3) + "\nJNE1234567890\nKirim sore hari\n"
                + "Panci Presto 24 cm\nWarna\nMerah\nGaransi\n1 tahun\n1 pcs\n250,000\n250,000\n"
                + "Bantal Bulu Angsa\nUkuran\nSedang\nBungkus kado\n2 pcs\n120,000\n240,000\n"
                + "2 item\nRp 490,000\n");
    }

    @Test
    public void noOrdersAnotherCustomersOrderAndAChangedAccount() {
        phone.start(ActivitySplashScreenWallpaper.class);
        Map<String, String> p = new HashMap<>();
        p.put("email", "dewi@contoh.example");
        p.put("password", "dewi123");
        p.put("nama", "Dewi");
        assertEquals("1", shop.call("pelangusersignup", p));
        Users.logIn(phone, "dewi@contoh.example", "dewi123");
        phone.start(ActivityOrderHistory.class);
        // A customer with no orders gets a toast and an empty list.
        assertEquals(text(R.string.msg_tidakadadata), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows());

        // Order 3 is not this customer's, so the detail screen shows a load failure instead of its
        // lines.
        phone.start(new Intent(phone.app, ActivityOrderHistoryDetail.class).putExtra("idorder", 3).putExtra("orderno", "ORD-00003"));
        assertShows(text(R.string.msg_getdatagagal));

        // The map still holds the password and name from the signup, so the update changes only
        // the email for the logged-in id.
        p.put("id", "" + prefs().getInt("User_ID", 0));
        p.put("email", "dewi.baru@contoh.example");
        shop.call("pelanguserupdate", p);
        phone.start(ActivityOrderHistory.class);
        assertShows("--- dialog ---\n" + text(R.string.msg_userdatamodifiedmustlogin) + "\n" + text(R.string.login) + "\n");
        // The stored user id is reset to zero, which leaves the app logged out.
        assertEquals(0, prefs().getInt("User_ID", -1));
    }
}

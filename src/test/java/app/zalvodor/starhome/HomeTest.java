/*
 * Exercises the home screen after the splash sync: the category list and the extras each tap puts
 * on the item list intent, filtering by customer group, hashtag picking, the search dialog, drawer
 * items when logged in and out, the badges and the exit question. Most tests start with
 * startLoggedIn and use backHome between steps, since each tap opens a new activity whose intent
 * opened() reads. filteritemkondisi tells the item list what to show; the tests assert 1 for a
 * subcategory, 2 for hashtags, 3 for a search and 4 for the newest items.
 */
package app.zalvodor.starhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

/** Home: the drawer, categories and subcategories, hashtags, the search box, the badges and the exit question. */
public class HomeTest extends AppTest {

    /**
     * Starts from the splash so the sync runs, then logs in and requires home on top.
     */
    private void startLoggedIn() {
        phone.start(ActivitySplashScreenWallpaper.class);
        Users.logInBudi(phone);
        assertEquals(MainActivity.class, phone.top().getClass());
    }

    /** Picks a drawer item as a tap on it does. */
    private void drawer(int itemId) {
        ((NavigationView) phone.top().findViewById(R.id.mainact_nav_view)).getMenu().performIdentifierAction(itemId, 0);
        phone.settle();
    }

    /**
     * The intent of the activity on top, which is the screen the last tap opened.
     */
    private Intent opened() {
        return phone.top().getIntent();
    }

    /** Leaves the screens opened from home (the item list first asks for storage). */
    private void backHome() {
        while (!(phone.top() instanceof MainActivity)) phone.back();
    }

    @Test
    public void categoriesOpenTheirSubcategoriesAndItemLists() {
        startLoggedIn();
        String home = phone.screen();
        // The list begins with Terbaru and Semua Kategori before the categories themselves.
        assertTrue(home, home.contains("Terbaru\nSemua Kategori\nDapur\nPeralatan masak dan makan\nKamar Tidur\n"));

        // A category with subcategories shows a breadcrumb and its subcategories. A subcategory
        // opens the item list with isfkat false and both the category id and the subcategory id.
        phone.tap("Kamar Tidur");
        assertTrue(phone.screen().contains("Kategori  >  Kamar Tidur\nSemua Kamar Tidur\nBantal\nSprei\n"));
        phone.tap("Sprei");
        Intent list = opened();
        assertEquals(ActivityItemList.class.getName(), list.getComponent().getClassName());
        assertEquals(1, list.getIntExtra("filteritemkondisi", 0));
        assertFalse(list.getBooleanExtra("isfkat", true));
        assertEquals(2, list.getIntExtra("idkat", 0));
        assertEquals(4, list.getIntExtra("idskat", 0));
        assertEquals("Sprei", list.getStringExtra("namatitle"));

        backHome();
        // Back from the subcategories restores exactly the first home screen text.
        phone.back();
        assertEquals(home, phone.screen());
        RecyclerView list2 = phone.top().findViewById(R.id.fragkat_recyclerview);
        // Taman is at the end of the list, so the list is scrolled and settled before the tap can
        // find it. Taman opens its item list straight from home, with isfkat true and idskat 0.
        list2.scrollToPosition(list2.getAdapter().getItemCount() - 1);
        phone.settle();
        phone.tap("Taman");
        assertEquals(3, opened().getIntExtra("idkat", 0));
        assertEquals(0, opened().getIntExtra("idskat", -1));
        assertTrue(opened().getBooleanExtra("isfkat", false));
        backHome();
        list2.scrollToPosition(0);
        phone.settle();
        phone.tap("Terbaru");
        assertEquals(4, opened().getIntExtra("filteritemkondisi", 0));
        backHome();
        // Home has left the breadcrumb for the plain "Kategori" heading.
        assertTrue(phone.screen().contains("Kategori\nSemua Kategori\nDapur\n"));
    }

    @Test
    public void categoriesFollowTheCustomerGroupsAsTheSettingsSay() {
        // PG names the groups a category is meant for. With the filter off, Taman (group 3, which
        // the user lacks) is hidden while the ungrouped Dapur shows. With it on, only Kamar Tidur
        // (group 2) remains.
        shop.change("categories", "3", "PG", "#3#");
        shop.change("categories", "2", "PG", "#2#");
        startLoggedIn();
        String screen = phone.screen();
        assertTrue(screen, screen.contains("Dapur") && screen.contains("Kamar Tidur") && !screen.contains("Taman"));

        // The preference is written directly, and MainActivity is started again so the list is
        // rebuilt under it.
        prefs().edit().putInt("Konfig_FilterKatByGroupPelanggan", 1).commit(); // as the sync stores FKBGP
        phone.start(MainActivity.class);
        screen = phone.screen();
        assertTrue(screen, screen.contains("Kamar Tidur") && !screen.contains("Dapur") && !screen.contains("Taman"));
    }

    @Test
    public void hashtagsPickedWithAndOpenTheirItemList() {
        startLoggedIn();
        drawer(R.id.nav_hashtags);
        // Both the id list and the title put the second tap first. "Harus cocok semua" turns on
        // matching all tags, sent as is_and.
        phone.tap("#promo");
        phone.tap("#murah");
        phone.tap("Harus cocok semua");
        assertTrue(phone.screen().startsWith("Daftar Order\n2 Hashtag\n"));
        phone.tap(R.id.fraghtag_ok_bt);
        assertEquals(2, opened().getIntExtra("filteritemkondisi", 0));
        assertEquals(Arrays.asList(3, 1), opened().getIntegerArrayListExtra("al_hashtag"));
        assertTrue(opened().getBooleanExtra("is_and", false));
        assertEquals("#murah  #promo", opened().getStringExtra("namatitle"));

        backHome();
        // The picks survive the trip home; tapping the switch again turns it off, so is_and
        // becomes false.
        phone.tap("Harus cocok semua");
        phone.tap(R.id.fraghtag_ok_bt);
        assertFalse(opened().getBooleanExtra("is_and", true));
        backHome();
        phone.back();
        assertTrue(phone.screen().contains("Kategori\n6\nTerbaru\n"));
    }

    @Test
    public void theSearchBoxOpensTheItemListOfItsText() {
        startLoggedIn();
        phone.menu(R.id.mamenu_search);
        // Closing the dialog leaves home on top with no dialog.
        phone.tap(R.id.dsea_close_tv);
        assertEquals(MainActivity.class, phone.top().getClass());
        assertNull(phone.dialog());

        phone.menu(R.id.mamenu_search);
        EditText field = phone.dialog().findViewById(R.id.dsea_search_et);
        field.setText("panci");
        // The IME search action from the field starts the search, as the keyboard's search key
        // would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        phone.settle();
        assertEquals(3, opened().getIntExtra("filteritemkondisi", 0));
        assertEquals("panci", opened().getStringExtra("searchtext"));
        assertTrue(phone.screen().contains("Panci Presto 24 cm"));

        phone.menu(R.id.ilmenu_search); // a query typed, then closed, comes back the next time
        phone.type(R.id.dsea_search_et, "wajan");
        phone.tap(R.id.dsea_close_tv);
        phone.menu(R.id.ilmenu_search);
        assertEquals("wajan", ((EditText) phone.dialog().findViewById(R.id.dsea_search_et)).getText().toString());
    }

    @Test
    public void aTurnedHomeKeepsItsFilterAndOpensNoOtherScreen() {
        startLoggedIn();
        drawer(R.id.nav_hashtags);
        turn();
        assertTrue(phone.screen(), phone.screen().contains("#promo") && !phone.screen().contains("Semua Kategori"));

        drawer(R.id.nav_setting);
        phone.back();
        turn();
        assertEquals(MainActivity.class, phone.top().getClass());
        assertTrue(phone.screen(), phone.screen().contains("#promo") && !phone.screen().contains("Semua Kategori"));
    }

    /** Turns the phone: the activity on top is made anew from its saved state. */
    private void turn() {
        phone.top().recreate();
        phone.settle();
    }

    @Test
    public void drawerItemsOpenTheirScreensAndAskToLogInFirstWhenLoggedOut() {
        // Logged out, the account item shows a login prompt on home. Its button opens the login
        // screen with FromActivity 3.
        phone.start(ActivitySplashScreenWallpaper.class);
        phone.start(MainActivity.class);
        drawer(R.id.nav_useraccount);
        assertEquals(MainActivity.class, phone.top().getClass());
        assertTrue(phone.screen().contains(phone.app.getString(R.string.msg_perlulogin)));
        phone.tap(phone.app.getString(R.string.login));
        assertEquals(ActivityUserLogin.class, phone.top().getClass());
        assertEquals(3, opened().getIntExtra("FromActivity", 0));

        Users.logInBudi(phone);
        // After logging in from there, a restart is asked for; once home is back, the account item
        // and the other user screens open.
        phone.tap(phone.app.getString(R.string.btn_restartapp));
        drawer(R.id.nav_useraccount);
        assertEquals(ActivityUserAccount.class, phone.top().getClass());
        backHome();
        drawer(R.id.nav_historyorder);
        assertEquals(ActivityOrderHistory.class, phone.top().getClass());
        backHome();
        phone.menu(R.id.mamenu_kodeuser);
        assertEquals(ActivityUserCodeBarcode.class, phone.top().getClass());
    }

    @Test
    public void badgesCountTheOrderListAndTheNewItems() {
        startLoggedIn();
        // The toolbar badge is invisible while the order list is empty; its parent is the view
        // that opens the order list.
        TextView toolbarBadge = phone.top().findViewById(R.id.coumtbar_value_tv);
        assertEquals(View.INVISIBLE, toolbarBadge.getVisibility());
        ((View) toolbarBadge.getParent()).performClick();
        phone.settle();
        assertEquals(ActivityOrderList.class, phone.top().getClass());
        backHome();
        DatabaseHelper helper = new DatabaseHelper(phone.app);
        // Two empty rows written straight into T_ORDERLIST_TEMP count as two order lines.
        for (int i = 0; i < 2; i++) helper.getWritableDatabase().insert("T_ORDERLIST_TEMP", "_ID", new ContentValues());
        helper.close();
        // Visiting About and coming back makes home count again. Both order badges show 2, and the
        // new-items badge shows 6.
        drawer(R.id.nav_about);
        phone.back();
        assertEquals("2", toolbarBadge.getText().toString());
        assertEquals(View.VISIBLE, toolbarBadge.getVisibility());
        assertEquals("2", badge(R.id.nav_orderlist));
        assertEquals("6", badge(R.id.nav_new));
        drawer(R.id.nav_new);
        assertEquals(4, opened().getIntExtra("filteritemkondisi", 0));
    }

    /**
     * Reads the count in a drawer item's action view.
     */
    private String badge(int itemId) {
        View view = ((NavigationView) phone.top().findViewById(R.id.mainact_nav_view)).getMenu().findItem(itemId).getActionView();
        return ((TextView) view.findViewById(R.id.coumnav_value_tv)).getText().toString();
    }

    @Test
    public void backAsksBeforeLeavingTheApp() {
        startLoggedIn();
        phone.back();
        // Back on home asks first. Tidak stays on home; Ya closes it, leaving no activity on top.
        assertTrue(phone.screen().contains("--- dialog ---\nKeluar dari aplikasi?\nTidak\nYa\n"));
        phone.tap("Tidak");
        assertEquals(MainActivity.class, phone.top().getClass());
        phone.back();
        phone.tap("Ya");
        assertNull(phone.top());
    }
}

/*
 * Tests the account screen: viewing and editing the logged-in user's data, the checks a save runs,
 * the unsaved-changes question, the password change by mailed code, and the member barcode. Every
 * test starts with openAccount, which logs the test user in and opens the account from home.
 * Results are read from the screen, the latest toast, the shop's users table and the preferences.
 * Field errors come from each TextInputLayout through error().
 */
package app.zalvodor.starhome;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TextInputLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    @Test
    public void theEditedDataAndTheGroupsPickedAreSavedAndTheHomeScreenReloads() {
        // The home below the account is kept, so the save test can show it is replaced by a new
        // home and the leave test can show it is returned to unchanged.
        Activity home = openAccount();
        assertThat(phone.screen(), containsString("budi@contoh.example\nBudi Santoso\nJl. Melati 5, Batam\n0778-200100\n081211112222\nUmum, Reseller\n"));

        edit();
        phone.type(R.id.cua_nama_cet, "Budi S");
        // The user starts in Umum and Reseller; tapping those two unpicks them and tapping Grosir
        // picks it, which leaves only group 3.
        phone.tap(R.id.cua_pelgroup_bt);
        phone.tap("Umum");
        phone.tap("Reseller");
        phone.tap("Grosir");
        phone.tap(R.id.dpg_pilih_rv);
        phone.menu(R.id.uamenu_save);

        assertEquals(text(R.string.akunedit_berhasil), ShadowToast.getTextOfLatestToast());
        assertEquals("Budi S", shop.value("users", "1", "NAMA"));
        // Groups are stored as ids wrapped in hash marks. The same string goes both to the shop's
        // GROUP and to User_GroupSelected.
        assertEquals("#3#", shop.value("users", "1", "GROUP"));
        assertEquals("#3#", prefs().getString("User_GroupSelected", ""));
        assertThat(phone.screen(), containsString("Budi S\nJl. Melati 5, Batam\n0778-200100\n081211112222\nGrosir\n"));
        // After a save, back lands on a different MainActivity instance, so home was rebuilt with
        // the new data.
        phone.back();
        assertEquals(MainActivity.class, phone.top().getClass());
        assertNotSame(home, phone.top());
    }

    @Test
    public void theSaveChecksTheFieldsAndTheShopRefusesAnEmailAlreadyUsed() {
        openAccount();
        edit();
        // The local checks are met one at a time: email format, phone required, a new password
        // needing its confirmation, then the two passwords matching. Each field is fixed before
        // the next save.
        phone.type(R.id.cua_email_cet, "budi@contoh");
        phone.menu(R.id.uamenu_save);
        assertEquals(text(R.string.useraccount_erroremail), error(R.id.cua_email_til));
        phone.type(R.id.cua_email_cet, "budi@contoh.example");
        phone.type(R.id.cua_telp_cet, "");
        phone.menu(R.id.uamenu_save);
        assertEquals(text(R.string.useraccount_errortelpwajibisi), error(R.id.cua_telp_til));
        phone.type(R.id.cua_telp_cet, "0778-200100");
        phone.tap(R.id.cua_changepass_sc);
        phone.type(R.id.cua_passwordnew_cet, "budi456");
        phone.menu(R.id.uamenu_save);
        assertEquals(text(R.string.useraccount_errorpasswordwjbisi), error(R.id.cua_passwordconf_til));
        phone.type(R.id.cua_passwordconf_cet, "budi457");
        phone.menu(R.id.uamenu_save);
        assertEquals(text(R.string.useraccount_errorpassword), error(R.id.cua_passwordconf_til));
        // Turning the password switch off again drops the unmatched password fields from the save.
        phone.tap(R.id.cua_changepass_sc);

        // This email passes the local check but belongs to another user. The refusal comes back
        // from the shop, and the stored email stays as it was.
        phone.type(R.id.cua_email_cet, "sari@contoh.example");
        phone.menu(R.id.uamenu_save);
        assertEquals(text(R.string.useraccount_emailsdhdpakai), error(R.id.cua_email_til));
        assertEquals("budi@contoh.example", shop.value("users", "1", "EMAIL"));

        // every group picked is saved as no group list
        phone.type(R.id.cua_email_cet, "budi@contoh.example");
        phone.tap(R.id.cua_pelgroup_bt);
        phone.tap(R.id.dhub_selectall_cb);
        phone.tap(R.id.dpg_pilih_rv);
        phone.menu(R.id.uamenu_save);
        assertEquals("", shop.value("users", "1", "GROUP"));
        // The password is still the first one, because the change switch was turned off before
        // these saves.
        assertEquals("budi123", shop.value("users", "1", "PASS"));
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() {
        Activity home = openAccount();
        edit();
        phone.type(R.id.cua_nama_cet, "Budi S");
        phone.back();
        // With an unsaved edit, back asks first. No keeps the account screen; Yes returns to the
        // very same home and saves nothing.
        assertThat(phone.screen(), containsString("--- dialog ---\n" + text(R.string.msg_datablmsimpyakinkeluar)));
        phone.tap(text(R.string.btn_no));
        assertEquals(ActivityUserAccount.class, phone.top().getClass());

        phone.back();
        phone.tap(text(R.string.btn_yes));
        assertSame(home, phone.top());
        assertEquals("Budi Santoso", shop.value("users", "1", "NAMA"));
    }

    @Test
    public void thePasswordIsChangedByTheMailedCodeEvenIfThePhoneTurnsMeanwhile() {
        openAccount();
        phone.menu(R.id.uamenu_edit);
        // The change-password option has the shop mail a code. shop.verificationCode(1) reads the
        // code stored for user 1, so the test types it as the user would.
        phone.tap(text(R.string.useraccount_opt_changepass));
        phone.type(R.id.dlp_kode_cet, shop.verificationCode(1));
        phone.tap(R.id.dlp_verifikasi_bt);
        phone.type(R.id.dlp_passwordnew_cet, "budi456");
        phone.type(R.id.dlp_passwordconf_cet, "budi456");
        // The save is clicked on the dialog view, and the activity is recreated before settling,
        // so the shop's answer reaches a new activity. The toast and the stored password show that
        // the answer is still handled.
        phone.dialog().findViewById(R.id.dlp_save_bt).performClick();
        phone.top().recreate(); // the phone turns before the shop answers
        phone.settle();

        assertEquals(text(R.string.msg_passwordganti), ShadowToast.getTextOfLatestToast());
        assertEquals("budi456", shop.value("users", "1", "PASS"));
    }

    @Test
    public void theMemberCodeIsDrawnInEachFormat() {
        openAccount();
        phone.tap(R.id.cua_kodepel_bt);
        assertThat(phone.screen(), containsString("Toko Rumah Contoh\nP00001\nBudi Santoso\n"));
        Bitmap code128 = barcode();
        // Each format is picked from the format dialog, and the drawn bitmap is kept for
        // comparing.
        phone.tap(R.id.cucb_barcodeformat_bt);
        phone.tap(text(R.string.barcodeformat_code39));
        Bitmap code39 = barcode();
        phone.tap(R.id.cucb_barcodeformat_bt);
        phone.tap(text(R.string.barcodeformat_qrcode));
        Bitmap qr = barcode();

        // Code 128 and Code 39 are columns of bars and differ from each other; the QR code's
        // columns vary top to bottom. Picking Code 128 again from the menu redraws the same
        // picture as the first.
        assertEquals(true, barsOnly(code128));
        assertEquals(true, barsOnly(code39));
        assertEquals(false, code128.sameAs(code39));
        assertEquals(false, barsOnly(qr));
        phone.menu(R.id.userbarcodemenu_code128);
        assertEquals(true, code128.sameAs(barcode()));
    }

    @Test
    public void withNoMemberCodeTheScreenSaysSo() {
        // An empty KODEPEL leaves the code screen with a message and an image view whose drawable
        // has no bitmap.
        shop.change("users", "1", "KODEPEL", "");
        openAccount();
        phone.tap(R.id.cua_kodepel_bt);
        assertThat(phone.screen(), containsString(text(R.string.msg_nousercode)));
        assertNull(barcode());
    }

    /** Logs Budi in, opens the account from the drawer, and returns the home screen below it. */
    private Activity openAccount() {
        phone.start(ActivitySplashScreenWallpaper.class);
        Users.logInBudi(phone);
        HomeActivity home = (HomeActivity) phone.top();
        // Calls the home's drawer handler directly with the account item instead of a tap, then
        // settles so the account screen is on top.
        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(R.id.nav_useraccount));
        phone.settle();
        return home;
    }

    private void edit() {
        phone.menu(R.id.uamenu_edit);
        phone.tap(text(R.string.useraccount_opt_editdata));
    }

    /**
     * Throws if the image view holds no drawable, or one that isn't a BitmapDrawable.
     */
    private Bitmap barcode() {
        return ((BitmapDrawable) ((ImageView) phone.top().findViewById(R.id.cucb_image_iv)).getDrawable()).getBitmap();
    }

    /** True when each column of the picture is one colour top to bottom, as a bar code's are. */
    private static boolean barsOnly(Bitmap picture) {
        // dark records whether any column is black, so an all-white picture, whose columns are
        // also uniform, gives false.
        boolean dark = false;
        for (int x = 0; x < picture.getWidth(); x++) {
            // Row 0 is each column's reference, so the scan starts at row 1. For a 3×2 picture
            // with columns black, white, black, every pixel matches its top, dark becomes true,
            // and the result is true.
            for (int y = 1; y < picture.getHeight(); y++) {
                if (picture.getPixel(x, y) != picture.getPixel(x, 0)) return false;
            }
            dark |= picture.getPixel(x, 0) == Color.BLACK;
        }
        return dark;
    }

    /**
     * Returns the shown error as a String, or null when the layout shows none, so it compares
     * directly with resource text.
     */
    private String error(int layout) {
        CharSequence error = ((TextInputLayout) phone.top().findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }
}

/*
 * Covers login, registration, password reset and the shop settings that change the start flow,
 * driving the screens through phone and checking prefs and the shop's user records. Users.logIn
 * fills and submits the login form. error reads the message a TextInputLayout shows, from an open
 * dialog if there is one, else from the top screen. fillSignUp fills every sign-up field, so a
 * test can then spoil one. Several tests edit the shop's settings or the stored Lokasi address
 * before starting the splash screen, because the start reads them.
 */
package app.zalvodor.starhome;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import org.junit.Test;

public class LoginTest extends AppTest {
    /**
     * The first test registers a receiver for this action, so the badge broadcast can be picked
     * out from all those sent.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    @Test
    public void theEmailAndPasswordLogInStoreTheUserAndTheNewItemCountThenTheMainScreenOpens() {
        ComponentName launcher = new ComponentName("launcher.example", "launcher.example.Badges"); // a launcher that shows badges
        shadowOf(phone.app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(phone.app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter(BADGE));
        phone.start(ActivitySplashScreenWallpaper.class);
        Users.logIn(phone, Users.BUDI, Users.BUDI_PASSWORD);

        assertEquals(MainActivity.class, phone.top().getClass());
        // Login stores the user's id, name, barcode code and groups, each group id set between #
        // marks.
        assertEquals(1, prefs().getInt("User_ID", 0));
        assertEquals("Budi Santoso", prefs().getString("User_Nama", ""));
        assertEquals("P00001", prefs().getString("User_KodeBarcode", ""));
        assertEquals("#1#2#", prefs().getString("User_GroupSelected", ""));
        // six live items are shown to groups 1 and 2 (item 5 only to group 2, item 6 has expired)
        assertEquals(6, prefs().getInt("ItemBaruTotal_Activity", 0));
        Intent badge = null;
        // Keeps the last matching broadcast, so the count checked is the last one sent.
        for (Intent sent : shadowOf(phone.app).getBroadcastIntents()) if (BADGE.equals(sent.getAction())) badge = sent;
        assertEquals(6, badge.getIntExtra("badge_count", 0));
    }

    @Test
    public void emptyFieldsAWrongPasswordTheShopsRefusalsAndAnUnknownEmailShowTheirMessages() {
        phone.start(ActivitySplashScreenWallpaper.class);
        // An empty form flags the email first. Once an email is given, the empty password is
        // flagged on its own field.
        Users.logIn(phone, "", "");
        assertEquals(text(R.string.useraccount_erroremail), error(R.id.cul_email_til));
        Users.logIn(phone, Users.BUDI, "");
        assertEquals(text(R.string.useraccount_errorpasswordwjbisi), error(R.id.cul_password_til));

        // A wrong password shows a message on the screen. The two other accounts are refused by
        // the shop in dialogs, each closed with back, and no user id is stored.
        Users.logIn(phone, Users.BUDI, "salah");
        assertThat(phone.screen(), containsString(text(R.string.msg_emailpasssalah)));
        Users.logIn(phone, "andi@contoh.example", "andi123");
        assertThat(phone.screen(), containsString("--- dialog ---\n" + text(R.string.login_emailpelnonaktif)));
        phone.back();
        Users.logIn(phone, "rina@contoh.example", "rina123");
        assertThat(phone.screen(), containsString("--- dialog ---\n" + text(R.string.login_emailpelhapus)));
        phone.back();
        assertEquals(0, prefs().getInt("User_ID", 0));

        // Forget-password checks the email field by itself. An empty field gives the required
        // message, and an address the shop does not know gives the not-registered one, both on
        // that field.
        phone.type(R.id.cul_email_cet, "");
        phone.tap(R.id.cul_forgetpass_bt);
        assertEquals(text(R.string.useraccount_erroremailwajibisi), error(R.id.cul_email_til));
        phone.type(R.id.cul_email_cet, "siapa@contoh.example");
        phone.tap(R.id.cul_forgetpass_bt);
        assertEquals(text(R.string.useraccount_erroremailtdktdftr), error(R.id.cul_email_til));
    }

    @Test
    public void withNoAnswerFromTheShopTheLoginOffersARetry() {
        phone.start(ActivitySplashScreenWallpaper.class);
        String shopAt = prefs().getString("Lokasi", "");
        prefs().edit().putString("Lokasi", "127.0.0.1:1").commit(); // nothing listens there
        Users.logIn(phone, Users.BUDI, Users.BUDI_PASSWORD);
        // The failure text is followed by a retry button. Restoring Lokasi before the retry lets
        // the second attempt reach the shop and open the main screen.
        assertThat(phone.screen(), containsString(text(R.string.msg_konekservergagal) + "\n" + text(R.string.btn_retry)));

        prefs().edit().putString("Lokasi", shopAt).commit();
        phone.tap(text(R.string.btn_retry));
        assertEquals(MainActivity.class, phone.top().getClass());
    }

    @Test
    public void theShopsSettingsLetTheStartSkipTheLoginOrHideTheRegisterButton() throws InterruptedException {
        // TDP 3 makes the start skip the login, so the main screen opens with User_ID still 0.
        shop.change("settings", "TDP", "", "3");
        phone.start(ActivitySplashScreenWallpaper.class);
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals(0, prefs().getInt("User_ID", 0));

        Thread.sleep(1100); // the shop stamps its changes to the second
        // TDP 2 keeps the login screen but hides its register button. The sleep above gives this
        // change a later stamp than the first, so the start sees it as new.
        shop.change("settings", "TDP", "", "2");
        phone.start(ActivitySplashScreenWallpaper.class);
        assertEquals(ActivityUserLogin.class, phone.top().getClass());
        assertEquals(View.GONE, phone.top().findViewById(R.id.cul_register_bt).getVisibility());
    }

    @Test
    public void aNewCustomerRegistersWithTheGroupsPickedAndIsLoggedIn() {
        phone.start(ActivitySplashScreenWallpaper.class);
        phone.tap(R.id.cul_register_bt);
        fillSignUp("tono@contoh.example", "tono123", "tono123");
        // Groups are picked by tapping their names and then confirmed, and the label lists them in
        // the order tapped.
        phone.tap(R.id.cus_pelgroup_bt);
        phone.tap("Grosir");
        phone.tap("Umum");
        phone.tap(R.id.dpg_pilih_rv);
        assertThat(phone.screen(), containsString(text(R.string.txt_group) + " : Grosir, Umum"));
        phone.tap(R.id.cus_signup_bt);

        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals("tono@contoh.example", prefs().getString("User_Email", ""));
        int id = prefs().getInt("User_ID", 0);
        assertEquals("Tono", shop.value("users", "" + id, "NAMA"));
        // The shop keeps that tap order too: Grosir then Umum is stored as #3#1#.
        assertEquals("#3#1#", shop.value("users", "" + id, "GROUP"));
        assertEquals("tono123", shop.value("users", "" + id, "PASS"));
    }

    @Test
    public void theSignUpChecksItsFieldsAndTheShopRefusesAnEmailAlreadyUsed() {
        phone.start(ActivitySplashScreenWallpaper.class);
        phone.tap(R.id.cul_register_bt);
        // Submitting the empty form flags the email. Each later case keeps the earlier fields
        // valid, so the field named is the one at fault: first a mismatched confirmation, then a
        // missing phone.
        phone.tap(R.id.cus_signup_bt);
        assertEquals(text(R.string.useraccount_erroremail), error(R.id.cus_email_til));
        fillSignUp("tono@contoh.example", "tono123", "tono124");
        phone.tap(R.id.cus_signup_bt);
        assertEquals(text(R.string.useraccount_errorpassword), error(R.id.cus_passwordconf_til));
        fillSignUp("tono@contoh.example", "tono123", "tono123");
        phone.type(R.id.cus_telp_cet, "");
        phone.tap(R.id.cus_signup_bt);
        assertEquals(text(R.string.useraccount_errortelpwajibisi), error(R.id.cus_telp_til));

        // An address that differs from a seeded account only in letter case is refused as already
        // used, and the screen stays on registration.
        fillSignUp("SARI@contoh.example", "tono123", "tono123");
        phone.tap(R.id.cus_signup_bt);
        assertEquals(text(R.string.useraccount_emailsdhdpakai), error(R.id.cus_email_til));
        assertEquals(ActivityUserRegister.class, phone.top().getClass());
    }

    @Test
    public void whereTheShopApprovesNewCustomersTheSignUpSaysSoAndNoGroupsAreAsked() {
        // With TDP 1 and GPIB 1, registration opens behind a notice that back dismisses, and the
        // group picker row is hidden.
        shop.change("settings", "TDP", "", "1");
        shop.change("settings", "GPIB", "", "1");
        phone.start(ActivitySplashScreenWallpaper.class);
        phone.tap(R.id.cul_register_bt);
        assertThat(phone.screen(), containsString(text(R.string.signup_emailperludaftar)));
        phone.back();
        assertEquals(View.GONE, phone.top().findViewById(R.id.cus_pelgroup_ll).getVisibility());

        fillSignUp("tono@contoh.example", "tono123", "tono123");
        phone.tap(R.id.cus_signup_bt);
        assertThat(phone.screen(), containsString("--- dialog ---\n" + text(R.string.signup_emailblmapprove)));
        // The new account, id 5, is stored with NONAKTIF 1, and the dialog says it awaits
        // approval.
        assertEquals("1", shop.value("users", "5", "NONAKTIF"));
    }

    @Test
    public void aForgottenPasswordIsReplacedByTheMailedCodeAndOnlyTheNewOneLogsIn() {
        phone.start(ActivitySplashScreenWallpaper.class);
        phone.type(R.id.cul_email_cet, "sari@contoh.example");
        phone.tap(R.id.cul_forgetpass_bt);
        // Reads the code the shop issued for user 2, the account typed above.
        String code = shop.verificationCode(2);

        // Picks a code sure to differ from the real one, so the wrong-code message is checked
        // first.
        phone.type(R.id.dlp_kode_cet, code.equals("000000") ? "111111" : "000000");
        phone.tap(R.id.dlp_verifikasi_bt);
        assertEquals(text(R.string.lupapassword_errorkodeverifikasi), error(R.id.dlp_kode_til));
        phone.type(R.id.dlp_kode_cet, code);
        phone.tap(R.id.dlp_verifikasi_bt);
        phone.type(R.id.dlp_passwordnew_cet, "baru456");
        phone.type(R.id.dlp_passwordconf_cet, "baru457");
        phone.tap(R.id.dlp_save_bt);
        assertEquals(text(R.string.useraccount_errorpassword), error(R.id.dlp_passwordconf_til));
        phone.type(R.id.dlp_passwordconf_cet, "baru456");
        phone.tap(R.id.dlp_save_bt);
        // Saving a matching pair closes the reset dialog.
        assertThat(phone.screen(), not(containsString("--- dialog ---")));

        // After the reset the old password is refused and only the new one opens the main screen.
        Users.logIn(phone, "sari@contoh.example", "sari123");
        assertThat(phone.screen(), containsString(text(R.string.msg_emailpasssalah)));
        Users.logIn(phone, "sari@contoh.example", "baru456");
        assertEquals(MainActivity.class, phone.top().getClass());
    }

    /**
     * Each call types every field again, overwriting the earlier values. Name and phone are always
     * the same fixed pair.
     */
    private void fillSignUp(String email, String password, String again) {
        phone.type(R.id.cus_email_cet, email);
        phone.type(R.id.cus_password_cet, password);
        phone.type(R.id.cus_passwordconf_cet, again);
        phone.type(R.id.cus_nama_cet, "Tono");
        phone.type(R.id.cus_telp_cet, "0778-200500");
    }

    /**
     * The reset fields sit in a dialog, so an open dialog's window is searched first. Returns null
     * when the layout shows no error.
     */
    private String error(int layout) {
        View root = phone.dialog() != null ? phone.dialog().getWindow().getDecorView() : phone.top().getWindow().getDecorView();
        CharSequence error = ((TextInputLayout) root.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }
}

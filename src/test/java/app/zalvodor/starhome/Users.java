/*
 * Drives a Phone through the login form: logIn makes sure the login activity is on top, types both
 * fields and taps the button, each step letting the app settle, and logInBudi passes the seed
 * account's fixed email and password.
 */
package app.zalvodor.starhome;

import android.content.Intent;

import device.Phone;

/** Logs a seed customer in through the app's own login screen, for tests that need a logged-in user. */
public final class Users {
    public static final String BUDI = "budi@contoh.example", BUDI_PASSWORD = "budi123";

    private Users() {
    }

    /** Opens the login screen (unless it shows), types the email, then the password, and taps login; the main screen follows. */
    public static void logIn(Phone phone, String email, String password) {
        // Starting the screen only when it is not already on top keeps one login screen on the
        // stack; the typing below always goes to whatever is on top.
        if (!(phone.top() instanceof ActivityUserLogin)) {
            phone.start(new Intent(phone.app, ActivityUserLogin.class).putExtra("FromActivity", 1));
        }
        phone.type(R.id.cul_email_cet, email);
        phone.type(R.id.cul_password_cet, password);
        phone.tap(R.id.cul_login_bt);
    }

    public static void logInBudi(Phone phone) {
        logIn(phone, BUDI, BUDI_PASSWORD);
    }
}

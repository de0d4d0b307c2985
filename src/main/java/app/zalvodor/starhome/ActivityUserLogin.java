/*
 * A login screen that validates email and password, posts them to the server at
 * AppSettings.location, stores the returned profile in AppSettings.prefs, then routes by the
 * FromActivity extra. Network work runs in two AsyncTask inner classes. LoginTask sends the
 * credentials, saves the profile, refreshes the launcher badge count and shows the outcome.
 * CheckEmailTask confirms that an email exists before opening ForgotPasswordDialog. Both tasks
 * encode the server reply into their result string in doInBackground and read it back in
 * onPostExecute on the UI thread. There, "" means connection failure, "1" success, and a token an
 * unparseable reply. Registration results return through onActivityResult, which repeats the
 * login.
 */
package app.zalvodor.starhome;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import gf.zalvodor.starhome.ClassView.ClearableEditText;
import gf.zalvodor.starhome.data.HttpClient;
import gf.zalvodor.starhome.data.JsonResponse;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ActivityUserLogin extends BaseActivity implements ForgotPasswordDialog.PasswordChangeListener
{

    private CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;
    private FrameLayout contentLayout;

    private ScrollView scrollView;
    private TextInputLayout emailLayout, passwordLayout;
    private ClearableEditText emailField, passwordField;
    private Button loginButton, registerButton, forgotPasswordButton, skipButton;

    /**
     * Routing key from the FromActivity extra. showLoginResult compares it with values 1 to 8 to
     * decide what follows a successful login.
     */
    private int sourceActivity;
    private boolean recreateMain;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one the register button passes to startActivityForResult. A
        // RESULT_OK reply's EMAIL and PASS extras fill the fields, and callOnClick then runs the
        // same validation and login as a manual tap.
        switch (requestCode)
        {
            case 1:
                if (resultCode == RESULT_OK)
                {
                    emailField.setText(data.getStringExtra("EMAIL"));
                    passwordField.setText(data.getStringExtra("PASS"));
                    loginButton.callOnClick();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_activity);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.rootact_cl);

        toolbar = (Toolbar) findViewById(R.id.toolbar_act);
        toolbar.setTitle(getResources().getString(R.string.login));
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contentLayout = (FrameLayout) findViewById(R.id.rootact_content);
        contentLayout.addView(getLayoutInflater().inflate(R.layout.content_userlogin, null));

        scrollView = (ScrollView) findViewById(R.id.cul_scrollview);
        emailLayout = (TextInputLayout) findViewById(R.id.cul_email_til);
        passwordLayout = (TextInputLayout) findViewById(R.id.cul_password_til);
        emailField = (ClearableEditText) findViewById(R.id.cul_email_cet);
        passwordField = (ClearableEditText) findViewById(R.id.cul_password_cet);
        loginButton = (Button) findViewById(R.id.cul_login_bt);
        registerButton = (Button) findViewById(R.id.cul_register_bt);
        forgotPasswordButton = (Button) findViewById(R.id.cul_forgetpass_bt);
        skipButton = (Button) findViewById(R.id.cul_skip_bt);

        AppUtils.disableScrollBars(scrollView);

        Intent intent = getIntent();

        // The default of 1 means a launch without this extra behaves like the branch that starts
        // MainActivity after login.
        sourceActivity = intent.getIntExtra("FromActivity", 1);
        recreateMain = intent.getBooleanExtra("FROMMainActivityRecreate", false);

        emailField.setText(intent.getStringExtra("pref_email"));

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // && short-circuits, so an invalid email stops the password from being checked.
                // Only one error is shown, and focus moves to the email field.
                if (validateEmailField() && validatePasswordField())
                    attemptLogin();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ActivityUserLogin.this, ActivityUserRegister.class);
                startActivityForResult(intent, 1);
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Unlike validateEmailField, this path gives separate messages for an empty and a
                // malformed email. It requests focus without forcing the keyboard open.
                String email = emailField.getText().toString().trim();

                if (email.isEmpty()) {
                    emailLayout.setError(getString(R.string.useraccount_erroremailwajibisi));
                    emailField.requestFocus();
                } else if (!AppUtils.isValidEmail(email)) {
                    emailLayout.setError(getString(R.string.useraccount_erroremail));
                    emailField.requestFocus();
                } else {
                    emailLayout.setErrorEnabled(false);
                    checkEmailRegistered();
                }
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // commit writes synchronously, so the skip flag is stored before MainActivity
                // starts. Finishing removes this screen from the back stack.
                SharedPreferences.Editor editor = AppSettings.prefs.edit();
                editor.putBoolean("User_SkipLogin", true);
                editor.commit();
                startActivity(new Intent(ActivityUserLogin.this, MainActivity.class));
                ActivityUserLogin.this.finish();
            }
        });

        // A stored value of 2 hides the register button. Any other value, including the default 0,
        // shows it.
        int tipeDaftarPelanggan = AppSettings.prefs.getInt("Konfig_TipeDaftarPelanggan", 0);
        registerButton.setVisibility((tipeDaftarPelanggan == 2) ? View.GONE : View.VISIBLE);
        // The skip button is always hidden here, whatever the configuration.
        skipButton.setVisibility(View.GONE);
    }

    private void requestFocusWithKeyboard(View view)
    {
        // The keyboard mode is changed only when focus actually moved to the view. It applies to
        // the whole window, not just that field.
        if (view.requestFocus())
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    private void showForgotPasswordDialog(int userId)
    {
        ForgotPasswordDialog.newInstance("", userId).show(getSupportFragmentManager(), "");
    }
    @Override
    public void onPasswordChanged(int result) {

    }

private boolean validateEmailField()
    {
        boolean isValid = false;
        String emailText = emailField.getText().toString().trim();

        // Empty and malformed input share one error message here.
        if (emailText.isEmpty() || !AppUtils.isValidEmail(emailText)) {
            emailLayout.setError(getString(R.string.useraccount_erroremail));
            requestFocusWithKeyboard(emailField);
        }
        else {
            emailLayout.setErrorEnabled(false);
            isValid = true;
        }

        return isValid;
    }
    private boolean validatePasswordField()
    {
        boolean isValid = false;

        // Only the emptiness check trims. attemptLogin sends the password untrimmed, so a password
        // of only spaces is rejected, while spaces around a real password are sent as typed.
        if (passwordField.getText().toString().trim().isEmpty()) {
            passwordLayout.setError(getString(R.string.useraccount_errorpasswordwjbisi));
            requestFocusWithKeyboard(passwordField);
        }
        else {
            passwordLayout.setErrorEnabled(false);
            isValid = true;
        }

        return isValid;
    }

    private void attemptLogin()
    {
        // Connectivity is checked before a task is created. A new task is built on each attempt
        // because an AsyncTask instance can execute only once, and the fields are re-read each
        // time.
        if (AppUtils.isNetworkConnected(this)) {
            LoginTask mAuthTask = new LoginTask(this, emailField.getText().toString().trim(), passwordField.getText().toString());
            mAuthTask.execute();
        }
        else {
            AppUtils.showNoConnectionSnackbar(this, coordinatorLayout);
        }
    }

    private void checkEmailRegistered()
    {
        if (AppUtils.isNetworkConnected(this)) {
            CheckEmailTask mCheckTask = new CheckEmailTask(this, emailField.getText().toString().trim());
            mCheckTask.execute();
        }
        else {
            AppUtils.showNoConnectionSnackbar(this, coordinatorLayout);
        }
    }

    /**
     * Runs the forgot-password email lookup off the UI thread. requestEmailCheck leaves its
     * verdict in result and, on success, the user's id in userId for showCheckResult.
     */
    private class CheckEmailTask extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog progressDialog;
        private Context context;
        HttpClient httpClient;
        JsonResponse response;

        String result = "";
        /**
         * Sentinel put in result when the reply is neither a known code nor valid JSON, then
         * matched in showCheckResult.
         */
        final String notJsonToken = "NOTJSONOBJECT";
        private String email;
        /**
         * Stays 0 unless a valid JSON reply supplies "id".
         */
        private int userId = 0;

        protected CheckEmailTask(Context context, String email)
        {
            this.context = context;
            this.email = email;
            httpClient = new HttpClient(context);
            // Settings are loaded on the creating thread before the background request reads
            // AppSettings.location.
            AppSettings.loadSettings();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            // A non-cancelable spinner blocks input until showCheckResult dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        /**
         * Runs on the background thread through doInBackground. Error markers or a blank reply
         * become "". A reply that trims to "0" is left unchanged. Any other reply is parsed as
         * JSON: if valid, userId is taken from "id" and result becomes "1"; otherwise result
         * becomes the token.
         */
        protected Void requestEmailCheck(Void... args)
        {
            List<NameValuePair> requestParams = new ArrayList<>(2);
            requestParams.add(new BasicNameValuePair("email", email));

            result = httpClient.request("http://" + AppSettings.location +
                    "/androidphp/checkpelanguseremail.php", 2, requestParams);

            if (AppUtils.isObjectNotFoundError(result) || AppUtils.isConnectTimeoutError(result) || result.trim().equals(""))
                result = "";
            else if (!result.trim().equals("0")) {
                response = new JsonResponse(result);

                if (response.isValid()) {
                    userId = response.getInt("id");
                    result = "1";
                } else {
                    result = notJsonToken;
                }
            }

            return null;
        }

        protected void showCheckResult(Void args)
        {
            // Runs on the UI thread through onPostExecute, so it can touch views and dialogs.
            super.onPostExecute(args);

            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // Retry runs checkEmailRegistered again, which re-checks connectivity and re-reads the
            // email field.
            if (result.equals("")) {
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.msg_konekservergagal), Snackbar.LENGTH_INDEFINITE)
                        .setAction(getResources().getString(R.string.btn_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                checkEmailRegistered();
                            }
                        }).show();
            }
            else if (result.equals("0"))
            {
                // A "0" reply marks the email field with the not-registered error and moves focus
                // there.
                emailLayout.setError(getString(R.string.useraccount_erroremailtdktdftr));
                requestFocusWithKeyboard(emailField);
            }
            else if (result.equals(notJsonToken)) {
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.msg_getdatajsongagal), Snackbar.LENGTH_SHORT).show();
            }
            else if (result.equals("1")) {
                // Only a valid JSON reply reaches this branch, so userId holds the id the server
                // returned.
                showForgotPasswordDialog(userId);
            }
        }

        /**
         * Delegates to requestEmailCheck off the UI thread; onPostExecute then hands over to
         * showCheckResult.
         */
        @Override
        protected Void doInBackground(Void... params) {
            return requestEmailCheck(params);
        }

        @Override
        protected void onPostExecute(Void args) {
            showCheckResult(args);
        }
    }

    /**
     * Performs the login request off the UI thread. On success it persists the profile and badge
     * count before showLoginResult routes the user onward.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog progressDialog;
        private Context context;
        HttpClient httpClient;
        JsonResponse response;

        String result = "";
        final String notJsonToken = "NOTJSONOBJECT";
        private String email, password;

        protected LoginTask(Context context, String email, String password)
        {
            this.context = context;
            this.email = email;
            this.password = password;
            httpClient = new HttpClient(context);
            // Loads settings before the background request builds its URL from
            // AppSettings.location.
            AppSettings.loadSettings();
        }
        /**
         * Called from performLogin on the background thread after the profile is committed, so the
         * User_ID it sends is the id just saved. A failed or blank reply stores 0. A valid JSON
         * reply stores "TRec", and invalid JSON also stores 0.
         */
        private void updateBadgeCount()
        {
            int itemTotal;
            String httpResult;

            AppSettings.loadSettings();

            List<NameValuePair> requestParams = new ArrayList<>(2);
            requestParams.add(new BasicNameValuePair("DLU", String.valueOf(AppSettings.lastUpdateItemBaruActivity)));
            requestParams.add(new BasicNameValuePair("pelangid", String.valueOf(AppSettings.prefs.getInt("User_ID", 0))));

            httpResult = httpClient.request("http://" + AppSettings.location +
                    "/androidphp/gettotalitembaru.php", 2, requestParams);

            SharedPreferences.Editor editor = AppSettings.prefs.edit();

            if (AppUtils.isObjectNotFoundError(httpResult) || AppUtils.isConnectTimeoutError(httpResult) ||
                    httpResult.trim().equals(""))

                editor.putInt("ItemBaruTotal_Activity", 0);

            else {
                response = new JsonResponse(httpResult);

                if (response.isValid())
                    itemTotal = response.getInt("TRec");
                else
                    itemTotal = 0;

                editor.putInt("ItemBaruTotal_Activity", itemTotal);
            }
            editor.commit();
            // The count is read back from the preference just committed, so the badge always
            // matches the stored value.
            ShortcutBadger.applyCount(getApplicationContext(),
                    AppSettings.prefs.getInt("ItemBaruTotal_Activity", 0));
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        /**
         * The codes "0", "2" and "3" pass through unchanged for showLoginResult. Connection errors
         * or a blank reply become "". Anything else is parsed as JSON: a valid reply saves the
         * profile, refreshes the badge and becomes "1", while an invalid one becomes the token.
         */
        protected Void performLogin(Void... args)
        {
            List<NameValuePair> requestParams = new ArrayList<>(2);
            requestParams.add(new BasicNameValuePair("email", email));
            requestParams.add(new BasicNameValuePair("password", password));

            result = httpClient.request("http://" + AppSettings.location +
                    "/androidphp/pelanguserlogin.php", 2, requestParams);

            if (AppUtils.isObjectNotFoundError(result) || AppUtils.isConnectTimeoutError(result) || result.trim().equals(""))
                result = "";
            else if (!result.trim().equals("0") && !result.trim().equals("2") && !result.trim().equals("3")) {
                response = new JsonResponse(result);

                if (response.isValid()) {
                    // All profile fields go through one editor and are committed together before
                    // updateBadgeCount reads User_ID. The code screen later reads User_KodeBarcode
                    // and User_Nama from here.
                    SharedPreferences.Editor editor = AppSettings.prefs.edit();
                    editor.putInt("User_ID", response.getInt("id"));
                    editor.putString("User_Email", response.getString("email"));
                    editor.putString("User_Nama", response.getString("nama"));
                    editor.putString("User_Alamat", response.getString("alamat"));
                    editor.putString("User_Telp", response.getString("telp"));
                    editor.putString("User_Whatsapp", response.getString("wa"));
                    editor.putString("User_BBM", response.getString("bbm"));
                    editor.putString("User_KodeBarcode", response.getString("kodepel"));
                    editor.putString("User_GroupSelected", response.getString("group"));
                    editor.putString("User_NonAktif", response.getString("nonaktif"));
                    editor.putString("User_DeleteDateTime", response.getString("deletedatetime"));
                    editor.commit();

                    updateBadgeCount();

                    result = "1";
                } else {
                    result = notJsonToken;
                }
            }

            return null;
        }

        protected void showLoginResult(Void args)
        {
            // Runs on the UI thread through onPostExecute. The spinner is dismissed before any
            // dialog or snackbar appears.
            super.onPostExecute(args);

            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // Both retry actions call attemptLogin, which re-checks connectivity and re-reads both
            // fields.
            if (result.equals("")) {
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.msg_konekservergagal), Snackbar.LENGTH_INDEFINITE)
                        .setAction(getResources().getString(R.string.btn_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                attemptLogin();
                            }
                        }).show();
            }
            else if (result.equals("0")) {
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.msg_emailpasssalah), Snackbar.LENGTH_INDEFINITE)
                        .setAction(getResources().getString(R.string.btn_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                attemptLogin();
                            }
                        }).show();
            }
            else if (result.equals(notJsonToken)) {
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.msg_getdatajsongagal), Snackbar.LENGTH_SHORT).show();
            }
            else if (result.equals("1")) {
                // A value of 1 starts MainActivity and finishes. 2, 6, 7 and 8 only finish. 4 and
                // 5 force the restart dialog. 3 makes restart optional. Any other value shows
                // nothing, and the user stays on this screen.
                if (sourceActivity == 1) {
                    startActivity(new Intent(ActivityUserLogin.this, MainActivity.class));
                    finish();
                }
                else if (sourceActivity == 2 || sourceActivity == 6 || sourceActivity == 7 || sourceActivity == 8) {

                    // go back to previous activity
                    finish();
                }
                else if (sourceActivity == 4 || sourceActivity == 5) {

                    // Non-cancelable with only a positive button, so the dialog can be left only
                    // through openWallpaper.
                    new AlertDialog.Builder(ActivityUserLogin.this)
                            .setMessage(getResources().getString(R.string.msg_sistemforcerestartapp)).setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.btn_restartapp), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    openWallpaper();
                                }
                            }).create().show();

                }
                else if(sourceActivity == 3) {

                    AlertDialog.Builder mDialog = new AlertDialog.Builder(ActivityUserLogin.this);
                    mDialog.setMessage(getResources().getString(R.string.msg_perlurestartapp)).setCancelable(false)
                            .setNegativeButton(getResources().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    ActivityUserLogin.this.finish();
                                }
                            }).setPositiveButton(getResources().getString(R.string.btn_restartapp), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            openWallpaper();
                        }
                    });
                    // The button colour is set after show because AlertDialog creates its buttons
                    // only when shown; before that getButton returns null.
                    AlertDialog dlg = mDialog.create();
                    dlg.show();
                    dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.alertdialog_grey));
                }
            }
            else if (result.equals("2") || result.equals("3")) {
                // "2" and "3" choose different messages but share one dialog with a close button
                // and a contact button.
                String pesan = "";

                if (result.equals("2"))
                    pesan = getResources().getString(R.string.login_emailpelhapus);
                else if (result.equals("3"))
                    pesan = getResources().getString(R.string.login_emailpelnonaktif);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setMessage(pesan).setNegativeButton(getResources().getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                }).setPositiveButton(getResources().getString(R.string.txt_hubungi), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Empty defaults are passed through when no contact details are stored.
                        String hubungiType = AppSettings.prefs.getString("About_HubungiType", "");
                        String hubungiValue = AppSettings.prefs.getString("About_HubungiValue", "");
                        ContactDialog.newInstance(hubungiType, hubungiValue).show(getSupportFragmentManager(), "");

                    }
                });
                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
                // The grey colour is applied after show for the same reason as in the restart
                // dialog.
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.alertdialog_grey));
            }
        }

        /**
         * Delegates to performLogin off the UI thread; onPostExecute then hands over to
         * showLoginResult.
         */
        @Override
        protected Void doInBackground(Void... params) {
            return performLogin(params);
        }

        @Override
        protected void onPostExecute(Void args) {
            showLoginResult(args);
        }
    }

}

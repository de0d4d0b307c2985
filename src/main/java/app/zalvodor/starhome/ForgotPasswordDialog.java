/*
 * Runs a two-step password reset for one user id inside a dialog that the user cannot back out of
 * by tapping outside. As soon as the view exists, it asks the server to send a verification code.
 * The user then enters that code, and a "1" reply from the server swaps the code section for the
 * new-password section. Saving validates both password fields and sends the new password; on
 * success, the host activity is notified and the dialog closes. The three AsyncTask inner classes
 * share the fragment's view fields and userId, so they must only be started after onViewCreated
 * has filled them in.
 */
package app.zalvodor.starhome;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import gf.zalvodor.starhome.ClassView.ClearableEditText;
import gf.zalvodor.starhome.data.HttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Create instances through newInstance, because onViewCreated reads the "iduser" argument from
 * getArguments(). The host activity must implement PasswordChangeListener, because the success
 * path casts getActivity() to it.
 */
public class ForgotPasswordDialog extends DialogFragment {

    /**
     * Taken from getActivity() in onViewCreated and handed to every task, which uses it for its
     * spinner, its HttpClient and its toasts.
     */
    private Context context;

    /**
     * The code-entry section. Only one of this and passwordLayout is visible at a time;
     * VerifyCodeTask hides this one after a "1" reply.
     */
    private LinearLayout verifyLayout;
    private LinearLayout passwordLayout;

    private TextInputLayout kodeInputLayout;
    private TextInputLayout passwordNewInputLayout;
    private TextInputLayout passwordConfInputLayout;

    private ClearableEditText kodeEditText;
    private ClearableEditText passwordNewEditText;
    private ClearableEditText passwordConfEditText;

    private Button resendButton;
    private Button verifyButton;
    private Button cancelButton;
    private Button saveButton;

    /**
     * Read from the "iduser" argument, falling back to 0 when the key is missing. Every request
     * sends it as the "id" parameter.
     */
    private int userId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_lupapassword, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getActivity();

        // A window feature has to be requested before the dialog window gets its content, so the
        // title bar is removed here, while the view is being set up.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Tapping outside and the back key no longer close the dialog. Only the cancel button or a
        // successful password change dismisses it.
        setCancelable(false);

        userId = getArguments().getInt("iduser", 0);

        verifyLayout = (LinearLayout) view.findViewById(R.id.dlp_verifikasi_ll);
        passwordLayout = (LinearLayout) view.findViewById(R.id.dlp_passwordnew_ll);

        kodeInputLayout = (TextInputLayout) view.findViewById(R.id.dlp_kode_til);
        passwordNewInputLayout = (TextInputLayout) view.findViewById(R.id.dlp_passwordnew_til);
        passwordConfInputLayout = (TextInputLayout) view.findViewById(R.id.dlp_passwordconf_til);

        kodeEditText = (ClearableEditText) view.findViewById(R.id.dlp_kode_cet);
        passwordNewEditText = (ClearableEditText) view.findViewById(R.id.dlp_passwordnew_cet);
        passwordConfEditText = (ClearableEditText) view.findViewById(R.id.dlp_passwordconf_cet);

        resendButton = (Button) view.findViewById(R.id.dlp_resend_bt);
        verifyButton = (Button) view.findViewById(R.id.dlp_verifikasi_bt);
        cancelButton = (Button) view.findViewById(R.id.dlp_cancel_bt);
        saveButton = (Button) view.findViewById(R.id.dlp_save_bt);

        // Start on the code step: the new-password fields and the save button stay hidden until
        // the server confirms the code.
        verifyLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);

        kodeEditText.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A user-triggered resend is not silent, so every outcome is reported with a
                // toast.
                sendVerificationCode(false);
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyKode();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // changePassword runs only when both fields are non-empty and match; otherwise
                // validatePasswords has already put an error on the offending field.
                if (validatePasswords()) {
                    changePassword();
                }
            }
        });

        // Silently request a verification code as soon as the dialog opens
        sendVerificationCode(true);

    }

    /**
     * Checks run in order and stop at the first failure: an empty new password, then an empty
     * confirmation, then a mismatch. It returns true only when all three pass. Both values are
     * trimmed first, so "abc " and "abc" count as equal.
     */
    private boolean validatePasswords(){
        boolean valid = false;

        String passwordNew = passwordNewEditText.getText().toString().trim();
        String passwordConf = passwordConfEditText.getText().toString().trim();

        // An empty new password takes priority. It also clears any stale confirmation error, so
        // only one field shows an error at a time.
        if (passwordNew.equals("")) {
            passwordNewInputLayout.setError(getString(R.string.useraccount_errorpasswordwjbisi));
            passwordNewEditText.requestFocus();
            showKeyboard(passwordNewEditText);
            passwordConfInputLayout.setErrorEnabled(false);
        }else{
            passwordNewInputLayout.setErrorEnabled(false);

            if (passwordConf.equals("")){
                passwordConfInputLayout.setError(getString(R.string.useraccount_errorpasswordwjbisi));
                showKeyboard(passwordConfEditText);
                passwordNewInputLayout.setErrorEnabled(false);
            }else{
                passwordConfInputLayout.setErrorEnabled(false);

                // Both fields are filled but differ, so the mismatch message goes on the
                // confirmation field rather than the first field.
                if (!passwordNew.equals(passwordConf)){
                    passwordConfInputLayout.setError(getString(R.string.useraccount_errorpassword));
                    showKeyboard(passwordConfEditText);
                }else{
                    passwordConfInputLayout.setErrorEnabled(false);
                    valid = true;
                }

            }

        }

        return valid;
    }

    /**
     * Without a network connection no task is started and a toast is shown instead. The code text
     * is sent exactly as typed, without trimming.
     */
    private void verifyKode(){
        if (AppUtils.isNetworkConnected(context)){
            new VerifyCodeTask(context, userId, kodeEditText.getText().toString()).execute();
        } else{
            Toast.makeText(context, getResources().getString(R.string.msg_tdkadakoneksi), Toast.LENGTH_SHORT).show();
        }
    }

    private void changePassword(){
        if (AppUtils.isNetworkConnected(context)){
            new ChangePasswordTask(context, userId, passwordConfEditText.getText().toString()).execute();
        } else{
            Toast.makeText(context, getResources().getString(R.string.msg_tdkadakoneksi), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Packs the title and user id into the arguments Bundle, which onViewCreated later reads back
     * by the same keys.
     */
    public static ForgotPasswordDialog newInstance(String title, int idUser){
        ForgotPasswordDialog dialog = new ForgotPasswordDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("iduser", idUser);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Forces the soft keyboard on the activity window, not the dialog window, and does so only if
     * the view actually accepted focus.
     */
    private void showKeyboard(View view){
        if (view.requestFocus()) getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * The offline toast ignores silent, so even the automatic request made when the dialog opens
     * shows it when there is no connection.
     */
    private void sendVerificationCode(boolean silent){
        if (AppUtils.isNetworkConnected(context)){
            new SendCodeTask(context, userId, silent).execute();
        } else{
            Toast.makeText(context, getResources().getString(R.string.msg_tdkadakoneksi), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the user id and the entered code to checkkode.php, showing a non-cancelable spinner
     * for the whole round trip. The reply decides whether the dialog moves on to the password
     * step.
     */
    private class VerifyCodeTask extends AsyncTask<Void, Void, Void>
    {
        private Context context;
        private ProgressDialog progressDialog;

        /**
         * Written on the background thread and read in onPostExecute. It stays empty for any
         * failure, so an empty value means the server could not be reached.
         */
        String result = "";

        private int userId;
        private String code;

        HttpClient httpClient;

        protected VerifyCodeTask(Context context, int userId, String code)
        {
            this.context = context;
            this.userId = userId;
            this.code = code;

            httpClient = new HttpClient(context);

            // Reloaded on the calling thread before execute() so that AppSettings.location is
            // current when requestServer builds the URL.
            AppSettings.loadSettings();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        protected Void requestServer(Void... params)
        {
            List<NameValuePair> requestParams = new ArrayList<NameValuePair>(2);
            requestParams.add(new BasicNameValuePair("id", userId + ""));
            requestParams.add(new BasicNameValuePair("kode", code));
            result = httpClient.request("http://" + AppSettings.location + "/androidphp/checkkode.php", 2, requestParams);

            // Not-found errors, timeouts and blank bodies all collapse to "", leaving
            // onPostExecute only three replies to tell apart: "", "0" and "1".
            if (AppUtils.isObjectNotFoundError(result) || AppUtils.isConnectTimeoutError(result) || result.trim().equals("")) result = "";

            return null;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return requestServer(params);
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // The spinner is dismissed only while the fragment is still attached; if the dialog is
            // already gone, this step is skipped.
            if (isAdded() && progressDialog.isShowing()) progressDialog.dismiss();

            // A reply other than "", "0" or "1" matches no branch, and the dialog stays as it was.
            if (result.equals("")){
                Toast.makeText(context, context.getResources().getString(R.string.msg_konekservergagal), Toast.LENGTH_SHORT).show();
            } else if (result.equals("0")){
                // "0" means the code was rejected. The text is selected so the user can type over
                // it straight away.
                kodeInputLayout.setError(context.getString(R.string.lupapassword_errorkodeverifikasi));
                kodeEditText.requestFocus();
                kodeEditText.selectAll();
            } else if (result.equals("1")){
                // "1" moves the dialog to the password step and clears any earlier code error.
                verifyLayout.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                kodeInputLayout.setErrorEnabled(false);
            }
        }
    }

    /**
     * Posts the user id and the new password to pelangusernewpass.php. It follows the same spinner
     * and reply handling as VerifyCodeTask, but here "1" finishes the whole flow.
     */
    private class ChangePasswordTask extends AsyncTask<Void, Void, Void>
    {
        private Context context;
        private ProgressDialog progressDialog;

        String result = "";

        private int userId;
        private String password;

        HttpClient httpClient;

        protected ChangePasswordTask(Context context, int userId, String password)
        {
            this.context = context;
            this.userId = userId;
            this.password = password;

            httpClient = new HttpClient(context);

            AppSettings.loadSettings();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        protected Void requestServer(Void... params)
        {
            List<NameValuePair> requestParams = new ArrayList<NameValuePair>(2);
            requestParams.add(new BasicNameValuePair("id", userId + ""));
            requestParams.add(new BasicNameValuePair("password", password));
            // The URL is built from AppSettings.location, which the constructor reloaded before
            // the task was started.
            result = httpClient.request("http://" + AppSettings.location + "/androidphp/pelangusernewpass.php", 2, requestParams);

            if (AppUtils.isObjectNotFoundError(result) || AppUtils.isConnectTimeoutError(result) || result.trim().equals("")) result = "";

            return null;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return requestServer(params);
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            if (isAdded() && progressDialog.isShowing()) progressDialog.dismiss();

            if (result.equals("")){
                Toast.makeText(context, context.getResources().getString(R.string.msg_konekservergagal), Toast.LENGTH_SHORT).show();
            } else if (result.equals("0")){
                // "0" means the server refused the change. The dialog stays open so the user can
                // try again.
                Toast.makeText(context, context.getResources().getString(R.string.msg_simpangagal), Toast.LENGTH_SHORT).show();
            } else if (result.equals("1")){
                // Reports success to the host activity with the value 1. The isAdded check keeps
                // getActivity() from being used after the fragment has been detached.
                if (isAdded()) ((PasswordChangeListener)getActivity()).onPasswordChanged(1);
                Toast.makeText(context, context.getResources().getString(R.string.msg_passwordganti), Toast.LENGTH_SHORT).show();
                // Dismissed only while still attached. The success toast above uses the task's own
                // context, so it appears either way.
                if (isAdded()) getDialog().dismiss();
            }
        }
    }

    /**
     * Sends only the user id to sendkodeverifikasi.php. The silent flag hides every result toast,
     * but the spinner still appears even on the automatic first request.
     */
    private class SendCodeTask extends AsyncTask<Void, Void, Void>
    {
        private Context context;
        private ProgressDialog progressDialog;

        String result = "";

        private int userId;
        private boolean silent;

        HttpClient httpClient;

        protected SendCodeTask(Context context, int userId, boolean silent)
        {
            this.context = context;
            this.userId = userId;
            this.silent = silent;

            httpClient = new HttpClient(context);

            AppSettings.loadSettings();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        protected Void requestServer(Void... params)
        {
            List<NameValuePair> requestParams = new ArrayList<NameValuePair>(2);
            requestParams.add(new BasicNameValuePair("id", userId + ""));
            result = httpClient.request("http://" + AppSettings.location + "/androidphp/sendkodeverifikasi.php", 2, requestParams);

            // The same normalization as the other tasks, so a failed or blank reply becomes "".
            if (AppUtils.isObjectNotFoundError(result) || AppUtils.isConnectTimeoutError(result) || result.trim().equals("")) result = "";

            return null;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return requestServer(params);
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            if (isAdded() && progressDialog.isShowing()) progressDialog.dismiss();

            // With silent set, failures and successes pass without any toast, and the user only
            // sees the spinner come and go.
            if (result.equals("")){
                if (!silent) Toast.makeText(context, context.getResources().getString(R.string.msg_konekservergagal), Toast.LENGTH_SHORT).show();
            } else if (result.equals("0")){
                if (!silent) Toast.makeText(context, context.getResources().getString(R.string.msg_kirimkodegagal), Toast.LENGTH_SHORT).show();
            } else if (result.equals("1")){
                if (!silent) Toast.makeText(context, context.getResources().getString(R.string.msg_cekkodeverifikasi), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Implemented by the host activity. onPasswordChanged is called only after the server reports
     * a successful change, and this dialog always passes 1.
     */
    public interface PasswordChangeListener{
        void onPasswordChanged(int result);
    }

}

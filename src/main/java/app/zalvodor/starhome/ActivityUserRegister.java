/*
 * Collects the sign-up form for a new customer account, validates it, and posts it to the server
 * in the background. onCreate wires the views and shows the customer-group picker only when a
 * preference allows it and the local T_PelangGroup table has rows. Depending on another
 * preference, it also opens a notice with a contact option as soon as the screen appears. Required
 * fields are checked on every edit through InputWatcher and again, in order, when the sign-up
 * button is pressed, and only a full pass starts RegisterTask. The task's reply code chooses
 * between a retry prompt, an email-taken error, an approval dialog, or finishing with the email
 * and password returned as the activity result.
 */
package app.zalvodor.starhome;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import gf.zalvodor.starhome.ClassView.ClearableEditText;
import gf.zalvodor.starhome.data.HttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ActivityUserRegister extends BaseActivity implements
		PelangGroupDialog.PelangGroupSelectionListener {

	private Toolbar toolbar;
	private CoordinatorLayout rootLayout;
	private FrameLayout contentFrame;

	/**
	 * Only email, both passwords, name and phone are validated; address, WA and BBM are sent
	 * exactly as typed, with no check.
	 */
	private ClearableEditText emailField, passwordField, passwordConfirmField, nameField,
			addressField, phoneField, waField, bbmField;
	private TextInputLayout emailLayout, passwordLayout, passwordConfirmLayout,
			nameLayout, addressLayout, phoneLayout, waLayout, bbmLayout;

	private LinearLayout groupLayout;
	private TextView groupText;
	private Button groupButton, signupButton;
	private ScrollView scrollView;

	/**
	 * Set by onSelected when the user picks in PelangGroupDialog; if nothing is picked it stays
	 * empty, and the empty string is posted as the "group" value.
	 */
	private String groupId = "";
	/**
	 * True when Konfig_GroupPelInputBy is 0, which is also its default; loadGroupSetting must run
	 * before the visibility decision in onCreate reads it.
	 */
	private boolean groupInputEnabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_activity);
		rootLayout = (CoordinatorLayout) findViewById(R.id.rootact_cl);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar_act);
		toolbar.setTitle(getResources().getString(R.string.register));
		// use the toolbar as the action bar
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		contentFrame = (FrameLayout) findViewById(R.id.rootact_content);
		// The form is inflated into the shared root layout's content frame, so every findViewById
		// below depends on this line running first.
		contentFrame.addView(getLayoutInflater().inflate(R.layout.content_userregister, null));

		scrollView = (ScrollView) findViewById(R.id.cus_scrollview);
		emailLayout = (TextInputLayout) findViewById(R.id.cus_email_til);
		passwordLayout = (TextInputLayout) findViewById(R.id.cus_password_til);
		passwordConfirmLayout = (TextInputLayout) findViewById(R.id.cus_passwordconf_til);
		nameLayout = (TextInputLayout) findViewById(R.id.cus_nama_til);
		addressLayout = (TextInputLayout) findViewById(R.id.cus_alamat_til);
		phoneLayout = (TextInputLayout) findViewById(R.id.cus_telp_til);
		waLayout = (TextInputLayout) findViewById(R.id.cus_wa_til);
		bbmLayout = (TextInputLayout) findViewById(R.id.cus_bbm_til);
		emailField = (ClearableEditText) findViewById(R.id.cus_email_cet);
		passwordField = (ClearableEditText) findViewById(R.id.cus_password_cet);
		passwordConfirmField = (ClearableEditText) findViewById(R.id.cus_passwordconf_cet);
		nameField = (ClearableEditText) findViewById(R.id.cus_nama_cet);
		addressField = (ClearableEditText) findViewById(R.id.cus_alamat_cet);
		phoneField = (ClearableEditText) findViewById(R.id.cus_telp_cet);
		waField = (ClearableEditText) findViewById(R.id.cus_wa_cet);
		bbmField = (ClearableEditText) findViewById(R.id.cus_bbm_cet);

		groupLayout = (LinearLayout) findViewById(R.id.cus_pelgroup_ll);
		groupText = (TextView) findViewById(R.id.cus_pelgroup_tv);
		groupButton = (Button) findViewById(R.id.cus_pelgroup_bt);

		signupButton = (Button) findViewById(R.id.cus_signup_bt);

		AppUtils.disableScrollBars(scrollView);

		// Live validation covers only the required fields, and each watcher re-runs that field's
		// check after every keystroke.
		emailField.addTextChangedListener(new InputWatcher(emailField));
		passwordField.addTextChangedListener(new InputWatcher(passwordField));
		passwordConfirmField.addTextChangedListener(new InputWatcher(
				passwordConfirmField));
		nameField.addTextChangedListener(new InputWatcher(nameField));
		phoneField.addTextChangedListener(new InputWatcher(phoneField));

		groupId = "";
		loadGroupSetting();

		// The query is used only for its row count, so the cursor and database are closed straight
		// after and nothing else in this activity reads them.
		openDatabase();
		Cursor cDb = database.query("T_PelangGroup", null, null, null, null,
				null, "NAMA_PELANGGROUP");
		// Visible only when both conditions hold. For example, setting 0 with three group rows
		// gives VISIBLE, while setting 1, or setting 0 with an empty table, gives GONE.
		groupLayout.setVisibility(groupInputEnabled ? cDb.getCount() == 0 ? View.GONE
				: View.VISIBLE
				: View.GONE);
		cDb.close();
		closeDatabase();

		groupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current groupId is handed to the dialog, and its selection comes back
				// through onSelected.
				PelangGroupDialog.newInstance(groupId).show(getSupportFragmentManager(),
						"");
			}
		});

		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The && chain stops at the first failing check, so only that field gets its error
				// and the focus; a bad email leaves the password fields unchecked until it is
				// corrected.
				if (validateEmail() && validatePassword()
						&& validatePasswordConfirm() && validateName()
						&& validatePhone()) {
					submitRegistration();
				}
			}

		});

		// A value of 1 shows the signup_emailperludaftar notice with a contact button when the
		// screen opens; any other value, including the default 0, skips it.
		if (AppSettings.prefs.getInt("Konfig_TipeDaftarPelanggan", 0) == 1) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					this);
			alertDialog
					.setMessage(getResources().getString(
							R.string.signup_emailperludaftar))
					.setNegativeButton(getResources().getString(
							R.string.btn_close),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							})
					.setPositiveButton(
							getResources().getString(
									R.string.txt_hubungi),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The contact type and value are read from the About_
									// preferences and default to empty strings.
									ContactDialog
											.newInstance(AppSettings.prefs
													.getString(
															"About_HubungiType",
															""),
													AppSettings.prefs
															.getString(
																	"About_HubungiValue",
																	""))
											.show(getSupportFragmentManager(), "");
								}
							});

			AlertDialog alert = alertDialog.create();
			alert.show();
			// An AlertDialog's buttons exist only after show(), so the negative button is
			// recoloured here rather than through the builder.
			Button btn = alert
					.getButton(DialogInterface.BUTTON_NEGATIVE);
			btn.setTextColor(getResources().getColor(
					R.color.alertdialog_grey));
		}

	}

	/**
	 * The soft-input mode changes only if the view actually took focus; otherwise the keyboard
	 * state is left as it was.
	 */
	private void focusAndShowKeyboard(View v) {
		if (v.requestFocus()) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	private void loadGroupSetting() {
		groupInputEnabled = (AppSettings.prefs.getInt("Konfig_GroupPelInputBy",
				0) == 0);
	}

	private boolean validateEmail() {
		String email = emailField.getText().toString().trim();
		// A blank field fails here without reaching AppUtils.isValidEmail, because the ||
		// short-circuits.
		if (email.isEmpty() || !AppUtils.isValidEmail(email)) {
			emailLayout.setError(getString(R.string.useraccount_erroremail));
			focusAndShowKeyboard(emailField);
			return false;
		} else {
			// Setting the blank text and then disabling the error removes both the message and the
			// space the layout keeps for it.
			emailLayout.setError(getString(R.string.blank));
			emailLayout.setErrorEnabled(false);
		}
		return true;
	}

	private boolean validateName() {
		if (nameField.getText().toString().trim().isEmpty()) {
			nameLayout
					.setError(getString(R.string.useraccount_errornamawajibisi));
			focusAndShowKeyboard(nameField);
			return false;
		} else {
			nameLayout.setError(getString(R.string.blank));
			nameLayout.setErrorEnabled(false);
		}
		return true;
	}

	private boolean validatePhone() {
		if (phoneField.getText().toString().trim().isEmpty()) {
			phoneLayout
					.setError(getString(R.string.useraccount_errortelpwajibisi));
			focusAndShowKeyboard(phoneField);
			return false;
		} else {
			phoneLayout.setError(getString(R.string.blank));
			phoneLayout.setErrorEnabled(false);
		}
		return true;
	}

	private boolean validatePassword() {
		if (passwordField.getText().toString().trim().isEmpty()) {
			passwordLayout
					.setError(getString(R.string.useraccount_errorpasswordwjbisi));
			focusAndShowKeyboard(passwordField);
			return false;
		} else {
			passwordLayout.setError(getString(R.string.blank));
			passwordLayout.setErrorEnabled(false);
		}
		return true;
	}

	/**
	 * Both sides are trimmed before they are compared, so "abc " and "abc" count as a match.
	 */
	private boolean validatePasswordConfirm() {
		String pass = passwordField.getText().toString().trim();
		String confirm = passwordConfirmField.getText().toString().trim();

		// An empty confirmation reuses the required-password message, while a non-empty one that
		// differs gets useraccount_errorpassword instead.
		if (confirm.isEmpty()) {
			passwordConfirmLayout
					.setError(getString(R.string.useraccount_errorpasswordwjbisi));
			focusAndShowKeyboard(passwordConfirmField);
			return false;
		} else {
			if (!(confirm.equals(pass))) {
				passwordConfirmLayout.setErrorEnabled(true);
				passwordConfirmLayout
						.setError(getString(R.string.useraccount_errorpassword));
				focusAndShowKeyboard(passwordConfirmField);
				return false;
			} else {
				passwordConfirmLayout.setError(getString(R.string.blank));
				passwordConfirmLayout.setErrorEnabled(false);
			}
		}
		return true;
	}

	/**
	 * With no connection, no task starts and a snackbar reports it. The retry actions in
	 * RegisterTask call this method again, so they re-read the current field values and re-check
	 * the network.
	 */
	private void submitRegistration() {
		// The email is trimmed, but the password is taken untrimmed from the confirmation field
		// and the remaining fields are passed as typed.
		if (AppUtils.isNetworkConnected(ActivityUserRegister.this))
			new RegisterTask(ActivityUserRegister.this, emailField.getText()
					.toString().trim(), passwordConfirmField.getText()
					.toString(), nameField.getText()
					.toString(), addressField.getText().toString(),
					phoneField.getText().toString(), waField
							.getText().toString(), bbmField
							.getText().toString()).execute();
		else
			AppUtils
					.showNoConnectionSnackbar(ActivityUserRegister.this, rootLayout);
	}

	/**
	 * Runs the sign-up request off the UI thread. onPreExecute shows a spinner, doInBackground
	 * delegates to sendRegistration, and onPostExecute hands over to handleResult, which closes
	 * the spinner and reacts to the reply. The reply passes between these steps through the
	 * response field, not the AsyncTask result type.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, Void> {

		private HttpClient apiClient;
		private Context context;
		private ProgressDialog dialog;
		private String email, password, name, address, phone, wa, bbm;
		/**
		 * Holds the raw server reply. Every kind of failure is turned into "", so handleResult has
		 * a single code for "no usable answer".
		 */
		private String response = "";

		protected RegisterTask(Context context, String email, String password,
				String name, String address, String phone, String wa,
				String bbm) {
			this.context = context;
			this.email = email;
			this.password = password;
			this.name = name;
			this.address = address;
			this.phone = phone;
			this.wa = wa;
			this.bbm = bbm;
			apiClient = new HttpClient(context);
			// This runs in the constructor, on the calling thread, before execute and before
			// sendRegistration reads AppSettings.location and prefs.
			AppSettings.loadSettings();
		}

		protected Void sendRegistration(Void... params) {
			List<NameValuePair> requestParams = new ArrayList<NameValuePair>(2);

			// The keys are the server's field names: nama, alamat and telp carry the name, address
			// and phone.
			requestParams.add(new BasicNameValuePair("email", email));
			requestParams.add(new BasicNameValuePair("password", password));
			requestParams.add(new BasicNameValuePair("nama", name));
			requestParams.add(new BasicNameValuePair("alamat", address));
			requestParams.add(new BasicNameValuePair("telp", phone));
			requestParams.add(new BasicNameValuePair("wa", wa));
			requestParams.add(new BasicNameValuePair("bbm", bbm));
			requestParams.add(new BasicNameValuePair("group", groupId));

			// The last two arguments are 5000 and the Konfig_SocketTimeoutOrderlist preference
			// multiplied by 1000, so that preference's default of 20 becomes 20000.
			response = apiClient.request("http://"
					+ AppSettings.location
					+ "/androidphp/pelangusersignup.php", 2,
					requestParams, 5000, AppSettings.prefs
							.getInt("Konfig_SocketTimeoutOrderlist", 20)
					* 1000);

			// Not-found and timeout markers and a blank body are all turned into "", which
			// handleResult treats as a failed connection.
			if (AppUtils.isObjectNotFoundError(response)
					|| AppUtils.isConnectTimeoutError(response)
					|| response.trim().equals("")) {
				response = "";
			}
			return null;
		}

		/**
		 * "" (connection failure) and "0" (sign-up refused) both offer a retry, "1" is success,
		 * "2" means the email is already registered, and "3" opens the approval dialog. Any other
		 * reply only closes the spinner.
		 */
		protected void handleResult(Void result) {
			super.onPostExecute(result);
			if (dialog.isShowing())
				dialog.dismiss();

			if (response.equals("")) {
				Snackbar
						.make(
								rootLayout,
								getResources().getString(
										R.string.msg_konekservergagal),
								Snackbar.LENGTH_INDEFINITE)
						.setAction(getResources().getString(R.string.btn_retry),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										submitRegistration();
									}
								}).show();
			} else if (response.equals("0")) {
				Snackbar
						.make(
								rootLayout,
								getResources().getString(
										R.string.signup_gagal),
								Snackbar.LENGTH_INDEFINITE)
						.setAction(getResources().getString(R.string.btn_retry),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										submitRegistration();
									}
								}).show();
			} else if (response.equals("1")) { // sukses
				Toast.makeText(
						context,
						getResources().getString(R.string.signup_berhasil),
						Toast.LENGTH_SHORT).show();

				// On success the caller receives EMAIL and PASS as RESULT_OK extras, and then this
				// screen closes.
				Intent resultIntent = new Intent();
				resultIntent.putExtra("EMAIL", email);
				resultIntent.putExtra("PASS", password);
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			} else if (response.equals("2")) {// email sudah terdaftar
				// The email error appears both inline on the field and in a snackbar, and focus
				// moves to the field so the address can be changed.
				emailLayout
						.setError(getString(R.string.useraccount_emailsdhdpakai));
				focusAndShowKeyboard(emailField);
				Snackbar.make(rootLayout,
								getResources().getString(
										R.string.useraccount_emailsdhdpakai),
								Snackbar.LENGTH_LONG).show();
			} else if (response.equals("3")) {
				// The builder uses the task's context, which is this activity, because a dialog
				// needs an activity window.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						context);
				alertDialog
						.setMessage(getResources().getString(
								R.string.signup_emailblmapprove))
						.setNegativeButton(getResources().getString(
								R.string.btn_close),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								})
						.setPositiveButton(
								getResources().getString(
										R.string.txt_hubungi),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										ContactDialog
												.newInstance(
														AppSettings.prefs
																.getString(
																		"About_HubungiType",
																		""),
														AppSettings.prefs
																.getString(
																		"About_HubungiValue",
																		""))
												.show(getSupportFragmentManager(),
														"");
									}
								});

				AlertDialog alert = alertDialog.create();
				alert.show();
				Button btn = alert
						.getButton(DialogInterface.BUTTON_NEGATIVE);
				btn.setTextColor(getResources().getColor(
						R.color.alertdialog_grey));
			}

		}

		@Override
		protected Void doInBackground(Void... params) {
			return sendRegistration(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			handleResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner cannot be cancelled, so it blocks the form until handleResult dismisses
			// it.
			dialog = new ProgressDialog(context);
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.show();
		}
	}

	/**
	 * Maps each watched view's id to its validator, so one class serves all five fields; ids
	 * without a case are ignored.
	 */
	private class InputWatcher implements TextWatcher {

		private View view;

		private InputWatcher(View view) {
			this.view = view;
		}

		public void afterTextChanged(Editable editable) {
			switch (view.getId()) {
			case R.id.cus_email_cet:
				validateEmail();
				break;
			case R.id.cus_password_cet:
				validatePassword();
				break;
			case R.id.cus_passwordconf_cet:
				validatePasswordConfirm();
				break;
			case R.id.cus_nama_cet:
				validateName();
				break;
			case R.id.cus_telp_cet:
				validatePhone();
				break;
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	/**
	 * PelangGroupDialog calls this with the selection. The ids are stored for the next submission,
	 * and the names are shown after the group label.
	 */
	@Override
	public void onSelected(String selectedGroupIds, String selectedGroupNames) {
		groupId = selectedGroupIds;
		groupText.setText(getResources().getString(R.string.txt_group) + " : "
				+ selectedGroupNames);
	}

}

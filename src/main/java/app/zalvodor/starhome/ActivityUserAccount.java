/*
 * Shows the signed-in customer's profile from AppSettings.prefs and lets the user edit it and send
 * the changes to the server. A read-only view (mainLayout) and an edit form (editLayout) share one
 * screen, and setEditMode switches between them along with the options menu. The flow is: the edit
 * menu item opens GroupDialogs, onDialogOption(1) enters edit mode, the save item runs the
 * validators, and saveAccount starts UpdateAccountTask. On success the task writes the server's
 * reply into the preferences and reloads the screen from them. Leaving always returns RESULT_OK,
 * with a flag telling the caller whether an update succeeded.
 */
package app.zalvodor.starhome;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import gf.zalvodor.starhome.ClassView.ClearableEditText;
import gf.zalvodor.starhome.data.HttpClient;
import gf.zalvodor.starhome.data.JsonResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ActivityUserAccount extends BaseActivity implements GroupDialogs.GroupDialogListener,
                                                                 ForgotPasswordDialog.PasswordChangeListener,
                                                                 PelangGroupDialog.PelangGroupSelectionListener
{
    /**
     * True only while the edit form is shown; the save item, the back-confirmation and the save
     * path all check it.
     */
    private boolean editMode=false;
    private boolean groupChanged=false; // untuk memberitahukan pada activity utama bahwa grup pelanggan telah berubah

    private String email="";
    private String nama="";
    private String alamat="";
    private String telp="";
    private String whatsapp="";
    private String bbm="";
    private String groupName="";
    /**
     * Group id string, loaded from User_GroupSelected and replaced by onSelected; it is sent as
     * the group parameter on the next save.
     */
    private String groupSelected="";

    /**
     * Set by loadUserData to true when Konfig_TipeDaftarPelanggan equals 2.
     */
    private boolean isTipeDaftarPelanggan;
    /**
     * True when T_PelangGroup had at least one row when onCreate ran; together with
     * groupInputByUser it decides whether any group views are shown.
     */
    private boolean hasGroups=false;
    /**
     * Set by loadUserData; the default 0 for Konfig_GroupPelInputBy makes it true when the setting
     * is missing.
     */
    private boolean groupInputByUser;

    private CoordinatorLayout rootLayout;
    private Toolbar toolbar;
    private FrameLayout contentFrame;

    private ScrollView scrollView;
    private LinearLayout editLayout,mainLayout,pelGroupLayout,
                                    passwordLayout;
    private TextInputLayout emailLayout,namaLayout,alamatLayout,telpLayout,
                            waLayout,bbmLayout,
                            passwordNewLayout,passwordConfLayout;
    private ClearableEditText emailEdit,namaEdit,alamatEdit,telpEdit,
                              waEdit,bbmEdit,
                              passwordNewEdit,passwordConfEdit;
    private SwitchCompat changePassSwitch;
    private TextView groupText,pelGroupText,
    				 emailText,namaText,alamatText,telpText,
                        waText,bbmText;
    private Button pelGroupButton,kodePelButton;
    /**
     * Kept from onCreateOptionsMenu because setEditMode needs it, so setEditMode must not run
     * before the menu exists.
     */
    private Menu optionsMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.root_activity);


        rootLayout=(CoordinatorLayout) findViewById(R.id.rootact_cl);
        toolbar=(Toolbar) findViewById(R.id.toolbar_act);
        toolbar.setTitle(getResources().getString(R.string.useraccount));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // ambil tempat untuk meletakkan layout ini
        contentFrame=(FrameLayout) findViewById(R.id.rootact_content);
        // The content layout is added to the activity's hierarchy here, which is why the
        // findViewById calls below can find its views.
        contentFrame.addView(getLayoutInflater().inflate(R.layout.content_useraccount,null));

        scrollView=(ScrollView) findViewById(R.id.cua_scrollview);
        editLayout=(LinearLayout) findViewById(R.id.cua_editlayout);
        mainLayout=(LinearLayout) findViewById(R.id.cua_mainlayout);
        emailLayout=(TextInputLayout) findViewById(R.id.cua_email_til);
        namaLayout=(TextInputLayout) findViewById(R.id.cua_nama_til);
        alamatLayout=(TextInputLayout) findViewById(R.id.cua_alamat_til);
        telpLayout=(TextInputLayout) findViewById(R.id.cua_telp_til);
        waLayout=(TextInputLayout) findViewById(R.id.cua_wa_til);
        bbmLayout=(TextInputLayout) findViewById(R.id.cua_bbm_til);
        emailEdit=(ClearableEditText) findViewById(R.id.cua_email_cet);
        namaEdit=(ClearableEditText) findViewById(R.id.cua_nama_cet);
        alamatEdit=(ClearableEditText) findViewById(R.id.cua_alamat_cet);
        telpEdit=(ClearableEditText) findViewById(R.id.cua_telp_cet);
        waEdit=(ClearableEditText) findViewById(R.id.cua_wa_cet);
        bbmEdit=(ClearableEditText) findViewById(R.id.cua_bbm_cet);
        changePassSwitch=(SwitchCompat) findViewById(R.id.cua_changepass_sc);
        passwordLayout=(LinearLayout) findViewById(R.id.cua_passwordnew_ll);
        passwordNewLayout=(TextInputLayout) findViewById(R.id.cua_passwordnew_til);
        passwordConfLayout=(TextInputLayout) findViewById(R.id.cua_passwordconf_til);
        passwordNewEdit=(ClearableEditText) findViewById(R.id.cua_passwordnew_cet);
        passwordConfEdit=(ClearableEditText) findViewById(R.id.cua_passwordconf_cet);
        pelGroupLayout=(LinearLayout) findViewById(R.id.cua_pelgroup_ll);
        pelGroupText=(TextView) findViewById(R.id.cua_pelgroup_tv);
        pelGroupButton=(Button) findViewById(R.id.cua_pelgroup_bt);
        emailText=(TextView) findViewById(R.id.cua_email_tv);
        namaText=(TextView) findViewById(R.id.cua_nama_tv);
        alamatText=(TextView) findViewById(R.id.cua_alamat_tv);
        telpText=(TextView) findViewById(R.id.cua_telp_tv);
        waText=(TextView) findViewById(R.id.cua_wa_tv);
        bbmText=(TextView) findViewById(R.id.cua_bbm_tv);
        groupText=(TextView) findViewById(R.id.cua_gruppel_tv);
        kodePelButton=(Button) findViewById(R.id.cua_kodepel_bt);

        AppUtils.disableScrollBars(scrollView);

        // Only email, name and phone get live validation. These watchers are attached before
        // loadUserData fills the fields, so filling them also runs their validators once.
        emailEdit.addTextChangedListener(new FieldWatcher(emailEdit));
        namaEdit.addTextChangedListener(new FieldWatcher(namaEdit));
        telpEdit.addTextChangedListener(new FieldWatcher(telpEdit));

        // The password switch stays hidden until setEditMode(true) shows it.
        changePassSwitch.setVisibility(View.GONE);
        changePassSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The password fields are shown and enabled only while the switch is on, so
                // validatePasswords only checks them then.
                passwordLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                passwordNewEdit.setEnabled(isChecked);
                passwordConfEdit.setEnabled(isChecked);
            }
        });

        pelGroupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The picked groups come back through onSelected and are kept in memory only until
                // the next save.
                openGroupPicker();
            }
        });

        kodePelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(ActivityUserAccount.this,ActivityUserCodeBarcode.class));
            }
        });

        // load and show current user data
        loadUserData();

        // query all group in database
        openDatabase();
        // Only the row count is used. The query is sorted by NAMA_PELANGGROUP but no rows are
        // read.
        Cursor cTemp=database.query("T_PelangGroup",null,null,null,null,null,"NAMA_PELANGGROUP");
        hasGroups=cTemp.getCount()>0;

        // disable some layout at starting mode
        passwordLayout.setVisibility(View.GONE);
        // Same rule as setEditMode: the group row shows only when users pick their own groups and
        // at least one group exists.
        pelGroupLayout.setVisibility(!groupInputByUser ? View.GONE : (hasGroups ? View.VISIBLE : View.GONE));
        pelGroupButton.setVisibility(View.GONE);
        // Hidden when no group id is stored. setEditMode later applies its own rule to this view
        // once the menu is created.
        pelGroupText.setVisibility(groupSelected.trim().equals("") ? View.GONE : View.VISIBLE);
        // get group name from selected group id
        groupName=AppUtils.getCommaJoinedNames(database,"T_PelangGroup",groupSelected,"NAMA_PELANGGROUP");
        pelGroupText.setText(getResources().getString(R.string.txt_group)+" : "+groupName);
        groupText.setText(groupName);

        cTemp.close();

        closeDatabase();
	}

    /**
     * Runs after onCreate and resets to view mode, so a rebuilt menu also drops an edit that is in
     * progress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	getMenuInflater().inflate(R.menu.useraccount_menu,menu);
    	optionsMenu=menu;
    	editMode=false;
    	setEditMode(editMode);
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean isHandled=true;
    	int id=item.getItemId();

    	// The toolbar up arrow goes through the same confirm-if-editing path as the back key.
    	if (id==android.R.id.home)
    	{
            handleBack();
    	}
        else if (id==R.id.uamenu_edit)
        {
            showAccountOptions();
        }
    	else
        {
            // The validators short-circuit. If the email fails, name, phone and passwords are not
            // checked, so only the first bad field gets its error and focus.
            if (id==R.id.uamenu_save && editMode && validateEmail() && validateNama() &&
                            validateTelp() && validatePasswords())
            {
                saveAccount();
            }
            // Reached for every item other than home and edit, including a save that did not pass
            // validation. The return value comes from the superclass.
            isHandled=super.onOptionsItemSelected(item);
        }

    	return isHandled;
    }

    private void saveAccount()
    {
        // Without a network only a snackbar is shown; the task is not started.
        if (AppUtils.isNetworkConnected(this))
        {
            // Values are read from the fields at this moment, so a Retry action that calls this
            // again sends whatever the form holds then. Only the email is trimmed. The password
            // comes from the confirmation field, which validatePasswords has required to equal the
            // new password when the switch is on.
            new UpdateAccountTask(this, AppSettings.prefs.getInt("User_ID", 0),
                    emailEdit.getText().toString().trim(),
                    namaEdit.getText().toString(),
                    alamatEdit.getText().toString(),
                    telpEdit.getText().toString(),
                    waEdit.getText().toString(),
                    bbmEdit.getText().toString(),
                    changePassSwitch.isChecked() ? 1 : 0,
                    passwordConfEdit.getText().toString()).execute();
        }
        else
        {
            AppUtils.showNoConnectionSnackbar(this, rootLayout);
        }
    }

    private void focusView(View view)
    {
        // The keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus())
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Switches every edit-related view between view mode (false) and edit mode (true). Example:
     * with groupInputByUser and hasGroups both true and newValue false, the group row and its text
     * are visible but the pick button is gone.
     */
    private void setEditMode(boolean newValue)
    {
        optionsMenu.findItem(R.id.uamenu_edit).setVisible(!newValue);
        optionsMenu.findItem(R.id.uamenu_save).setVisible(newValue);

        editLayout.setVisibility(newValue ? View.VISIBLE : View.GONE);
        mainLayout.setVisibility(newValue ? View.GONE : View.VISIBLE);

        // Leaving edit mode turns the password switch off and clears both password fields, so a
        // later edit session starts without a pending password change.
        if (!newValue)
        {
            changePassSwitch.setChecked(false);
            passwordNewEdit.setText("");
            passwordConfEdit.setText("");
        }

        // WhatsApp and BBM fields are not toggled here, unlike the other four.
        emailEdit.setEnabled(newValue);
        namaEdit.setEnabled(newValue);
        alamatEdit.setEnabled(newValue);
        telpEdit.setEnabled(newValue);

        changePassSwitch.setEnabled(newValue);
        changePassSwitch.setVisibility(newValue ? View.VISIBLE : View.GONE);

        pelGroupLayout.setVisibility(!groupInputByUser ? View.GONE : (hasGroups ? View.VISIBLE : View.GONE));
        pelGroupButton.setEnabled(newValue);
        pelGroupButton.setVisibility(!groupInputByUser ? View.GONE : (hasGroups ? (newValue ? View.VISIBLE : View.GONE) : View.GONE));
        // This replaces the onCreate rule for pelGroupText. Visibility now depends on the
        // configuration and group count, not on whether a group is selected.
        pelGroupText.setVisibility(groupInputByUser && hasGroups ? View.VISIBLE : View.GONE);
    }

    private void handleBack()
    {
        // In edit mode, leaving asks first. Choosing "no" falls back to showConfirmDialog's
        // listener, which only cancels the dialog.
        if (editMode)
        {
            DialogInterface.OnClickListener listenerYes=new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finishWithResult();
                }
            };

            showConfirmDialog(this,getResources().getString(R.string.msg_datablmsimpyakinkeluar),listenerYes,null);
        }
        else
        {
            finishWithResult();
        }
    }

    @Override
    public void onBackPressed()
    {
        handleBack();
    }

    /**
     * The result is RESULT_OK on every exit. Change_PelangGrup is true only if UpdateAccountTask
     * succeeded during this visit.
     */
    private void finishWithResult()
    {
        Intent intent=new Intent();
        intent.putExtra("Change_PelangGrup",groupChanged);
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Refreshes both the edit fields and the read-only texts from the preferences. After a save it
     * picks up the values the task wrote. The group text is not set here.
     */
    private void loadUserData()
    {
        isTipeDaftarPelanggan=AppSettings.prefs.getInt("Konfig_TipeDaftarPelanggan",0)==2;
        // A missing setting reads as 0, which counts as user-entered groups.
        groupInputByUser=AppSettings.prefs.getInt("Konfig_GroupPelInputBy",0)==0;

        email=AppSettings.prefs.getString("User_Email","");
        nama=AppSettings.prefs.getString("User_Nama","");
        alamat=AppSettings.prefs.getString("User_Alamat","");
        telp=AppSettings.prefs.getString("User_Telp","");
        whatsapp=AppSettings.prefs.getString("User_Whatsapp","");
        bbm=AppSettings.prefs.getString("User_BBM","");
        groupSelected=AppSettings.prefs.getString("User_GroupSelected","");

        emailEdit.setText(email);
        namaEdit.setText(nama);
        alamatEdit.setText(alamat);
        telpEdit.setText(telp);
        waEdit.setText(whatsapp);
        bbmEdit.setText(bbm);

        emailText.setText(email);
        namaText.setText(nama);
        alamatText.setText(alamat);
        telpText.setText(telp);
        waText.setText(whatsapp);
        bbmText.setText(bbm);
    }

    private void openGroupPicker()
    {
        // The current selection is passed in so the picker can start from it.
        PelangGroupDialog.newInstance(groupSelected).show(getSupportFragmentManager(),"");
    }

    private void showAccountOptions()
    {
        // The choice is handled by onDialogOption, which reacts to ids 1 and 2 and ignores all
        // others.
        GroupDialogs.newInstance("").show(getSupportFragmentManager(),"");
    }

    private void showCodeDialog()
    {
        // Opened with the stored User_ID, 0 if none. Its onPasswordChanged callback here does
        // nothing.
        ForgotPasswordDialog.newInstance("",AppSettings.prefs.getInt("User_ID",0)).show(getSupportFragmentManager(),"");
    }

    /**
     * A null listener on either button is replaced by one that only cancels the dialog. The dialog
     * cannot be dismissed by touching outside or pressing back, so a button must be tapped.
     */
    public void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener
            positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener)
    {
        DialogInterface.OnClickListener simpleListener=new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        };

        android.support.v7.app.AlertDialog.Builder dBuilder=new android.support.v7.app.AlertDialog.Builder(context);
        dBuilder.setMessage(message);
        dBuilder.setCancelable(false);

        if (positiveButtonListener!=null)
        {
            dBuilder.setPositiveButton(context.getResources().getString(R.string.btn_yes),positiveButtonListener);
        }
        else
        {
            dBuilder.setPositiveButton(context.getResources().getString(R.string.btn_yes),simpleListener);
        }

        if (negativeButtonListener!=null)
        {
            dBuilder.setNegativeButton(context.getResources().getString(R.string.btn_no),negativeButtonListener);
        }
        else
        {
            dBuilder.setNegativeButton(context.getResources().getString(R.string.btn_no),simpleListener);
        }

        dBuilder.create().show();
    }

    private boolean validateEmail()
    {
        boolean isValid=false;
        String emailInput=emailEdit.getText().toString().trim();

        // An empty or malformed address sets the error and moves focus to the field. Otherwise the
        // error is cleared and its space removed.
        if (emailInput.isEmpty() || !AppUtils.isValidEmail(emailInput))
        {
            emailLayout.setError(getString(R.string.useraccount_erroremail));
            focusView(emailEdit);
        }
        else
        {
            // The error text is cleared first, then setErrorEnabled(false) collapses the error
            // area; the other validators do the same.
            emailLayout.setError(getString(R.string.blank));
            emailLayout.setErrorEnabled(false);
            isValid=true;
        }

        return isValid;
    }

    private boolean validateNama()
    {
        boolean isValid=false;
        String namaInput=namaEdit.getText().toString().trim();

        // The name is checked only for being non-blank after trimming; no length or format rule
        // applies.
        if (namaInput.isEmpty())
        {
            namaLayout.setError(getString(R.string.useraccount_errornamawajibisi));
            focusView(namaEdit);
        }
        else
        {
            namaLayout.setError(getString(R.string.blank));
            namaLayout.setErrorEnabled(false);
            isValid=true;
        }

        return isValid;
    }

    private boolean validateTelp()
    {
        boolean isValid=false;
        String telpInput=telpEdit.getText().toString().trim();

        // Like the name, the phone only has to be non-blank after trimming.
        if (telpInput.isEmpty())
        {
            telpLayout.setError(getString(R.string.useraccount_errortelpwajibisi));
            focusView(telpEdit);
        }
        else
        {
            telpLayout.setError(getString(R.string.blank));
            telpLayout.setErrorEnabled(false);
            isValid=true;
        }

        return isValid;
    }

    /**
     * Passes at once when the switch is off, clearing both errors. When it is on, both fields must
     * be non-blank after trimming and equal. If both are blank, only the new-password field gets
     * the error, because that branch is tested first.
     */
    private boolean validatePasswords()
    {
        boolean isValid;

        if (changePassSwitch.isChecked())
        {
            String passNew=passwordNewEdit.getText().toString().trim();
            String passConf=passwordConfEdit.getText().toString().trim();

            if (!passNew.equals("") && !passConf.equals(""))
            {
                passwordNewLayout.setErrorEnabled(false);
                // Equal but differently spaced values, such as "abc " and "abc", pass because both
                // were trimmed. The untrimmed confirmation text is what saveAccount sends.
                if (!passNew.equals(passConf))
                {
                    passwordConfLayout.setErrorEnabled(true);
                    passwordConfLayout.setError(getString(R.string.useraccount_errorpassword));
                    isValid=false;
                    focusView(passwordConfEdit);
                    return isValid;
                }
                else
                {
                    passwordConfLayout.setError(getString(R.string.blank));
                    passwordConfLayout.setErrorEnabled(false);
                }
            }
            else if (passNew.equals(""))
            {
                passwordNewLayout.setError(getString(R.string.useraccount_errorpasswordwjbisi));
                focusView(passwordNewEdit);
                passwordConfLayout.setErrorEnabled(false);
                isValid=false;
                return isValid;
            }
            else if (passConf.equals(""))
            {
                passwordConfLayout.setError(getString(R.string.useraccount_errorpasswordwjbisi));
                focusView(passwordConfEdit);
                passwordNewLayout.setErrorEnabled(false);
                isValid=false;
                return isValid;
            }

        }
        else
        {
            passwordNewLayout.setErrorEnabled(false);
            passwordConfLayout.setErrorEnabled(false);
        }

        isValid=true;
        return isValid;
    }

    /**
     * Option 1 enters edit mode and option 2 opens the code dialog.
     */
    @Override
    public void onDialogOption(int optionId)
    {
        if (optionId==1)
        {
            editMode=true;
            setEditMode(editMode);
        }
        else if (optionId==2)
        {
            showCodeDialog();
        }
    }

    @Override
    public void onPasswordChanged(int passwordStatus)
    {

    }

    /**
     * Only the in-memory id string and the labels change. User_GroupSelected in the preferences is
     * replaced only by a successful save reply.
     */
    @Override
    public void onSelected(String selectedGroupIds, String selectedGroupNames)
    {
        groupSelected=selectedGroupIds;
        pelGroupText.setText(getResources().getString(R.string.txt_group)+" : "+selectedGroupNames);
        groupText.setText(selectedGroupNames);
    }

    // ASYNCTASK CLASS
    // -----------------------------------------------------------------------------------------------------------
    private class UpdateAccountTask extends AsyncTask<Void,Void,Void>
	{
        /**
         * The task's own email, nama and bbm fields hide the activity's fields with the same
         * names. groupSelected has no copy, so the activity field is read when the request is
         * built.
         */
        private Context context;
        private HttpClient apiClient;
        private JsonResponse jsonResult;
        private ProgressDialog mDialog;

        private int userId;
        private String email;
        private String nama;
        private String alamat;
        private String telp;
        private String wa;
        private String bbm;
        private int changePass;
        private String password;

        private String response="";
        /**
         * Marks a reply that was neither a known status code nor valid JSON, so onPostExecute can
         * tell it apart from the server's own values.
         */
        private final String jsonErrorTag="NOTJSONOBJECT";

        protected UpdateAccountTask(Context cntx,int id,String mail,String name,
                                    String addr,String phone,String whatsapp,
                                    String bbm,int changePassword,String newPass)
        {
            this.context=cntx;
            this.userId=id;
            this.email=mail;
            this.nama=name;
            this.alamat=addr;
            this.telp=phone;
            this.wa=whatsapp;
            this.bbm=bbm;
            this.changePass=changePassword;
            this.password=newPass;

            this.apiClient=new HttpClient(cntx);
            // This runs on the UI thread when the task is created, before doInBackground reads
            // AppSettings.location and AppSettings.prefs.
            AppSettings.loadSettings();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            final List<NameValuePair> reqParams=new ArrayList<NameValuePair>(2);

            reqParams.add(new BasicNameValuePair("id",""+userId));
            reqParams.add(new BasicNameValuePair("email",email));
            reqParams.add(new BasicNameValuePair("nama",nama));
            reqParams.add(new BasicNameValuePair("alamat",alamat));
            reqParams.add(new BasicNameValuePair("telp",telp));
            reqParams.add(new BasicNameValuePair("wa",wa));
            reqParams.add(new BasicNameValuePair("bbm",bbm));
            reqParams.add(new BasicNameValuePair("ischangepass",""+changePass));
            reqParams.add(new BasicNameValuePair("password",password));
            // groupSelected is read from the activity at this point in the background, not copied
            // when the task was built.
            reqParams.add(new BasicNameValuePair("group",groupSelected));

            // The endpoint is built from AppSettings.location as a plain http address. The method
            // argument 2 is passed through to HttpClient as it stands.
            response=apiClient.request("http://"+AppSettings.location+"/androidphp/pelanguserupdate.php",2,reqParams);

            // A not-found error, a timeout and an empty reply all become "", which onPostExecute
            // reports as a connection failure with a Retry action.
            if (!AppUtils.isObjectNotFoundError(response) && !AppUtils.isConnectTimeoutError(response) && !response.trim().equals(""))
            {
                // "0" and "2" are status replies passed on unparsed; anything else must be a JSON
                // object describing the updated account.
                if (!response.trim().equals("0") && !response.trim().equals("2"))
                {
                    jsonResult=new JsonResponse(response);
                    if (jsonResult.isValid())
                    {
                        // simpan perubahan dalam preference
                        SharedPreferences.Editor sp=AppSettings.prefs.edit();
                        sp.putInt("User_ID",jsonResult.getInt("id"));
                        sp.putString("User_Email",jsonResult.getString("email"));
                        sp.putString("User_Nama",jsonResult.getString("nama"));
                        sp.putString("User_Alamat",jsonResult.getString("alamat"));
                        sp.putString("User_Telp",jsonResult.getString("telp"));
                        sp.putString("User_Whatsapp",jsonResult.getString("wa"));
                        sp.putString("User_BBM",jsonResult.getString("bbm"));
                        sp.putString("User_KodeBarcode",jsonResult.getString("kodepel"));
                        sp.putString("User_GroupSelected",jsonResult.getString("group"));
                        sp.putString("User_NonAktif",jsonResult.getString("nonaktif"));
                        sp.putString("User_DeleteDateTime",jsonResult.getString("deletedatetime"));
                        // commit writes synchronously on this background thread, so the values are
                        // in place before onPostExecute calls loadUserData.
                        sp.commit();

                        // "1" is the success marker checked in onPostExecute.
                        response="1";
                    }
                    else
                    {
                        response=jsonErrorTag;
                    }
                }
            }
            else
            {
                response="";
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The spinner cannot be cancelled, which blocks the form until the request ends.
            mDialog=new ProgressDialog(context);
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Dismissed before any outcome is handled, so every branch below runs with the spinner
            // gone.
            if (mDialog.isShowing()) mDialog.dismiss();

            // By now response holds only "", "0", "2", jsonErrorTag or "1", each handled by one
            // branch.
            if (response.equals(""))
            {
                Snackbar.make(rootLayout,getResources().getString(R.string.msg_konekservergagal),Snackbar.LENGTH_INDEFINITE)
                        .setAction(getResources().getString(R.string.btn_retry),new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Retry repeats the network check and re-reads the form.
                                saveAccount();
                            }
                        }).show();
            }
            else if (response.equals("0"))
            {
                Snackbar.make(rootLayout,getResources().getString(R.string.akunedit_gagal),Snackbar.LENGTH_INDEFINITE)
                        .setAction(getResources().getString(R.string.btn_retry),new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v) {
                                saveAccount();
                            }
                        }).show();
            }
            else if (response.equals("2"))
            {
                // The email field gets the useraccount_emailsdhdpakai error and focus, and the
                // form stays in edit mode.
                emailLayout.setError(getString(R.string.useraccount_emailsdhdpakai));
                focusView(emailEdit);
                Snackbar.make(rootLayout,getResources().getString(R.string.useraccount_emailsdhdpakai),
                            Snackbar.LENGTH_SHORT).show();
            }
            else if (response.equals(jsonErrorTag))
            {
                Snackbar.make(rootLayout,getResources().getString(R.string.msg_getdatajsongagal),
                        Snackbar.LENGTH_SHORT).show();
            }
            else if (response.equals("1"))
            {
                Toast.makeText(context,getResources().getString(R.string.akunedit_berhasil),
                            Toast.LENGTH_SHORT).show();

                // tandai perubahan group
                groupChanged=true;
                // reset edit mode
                editMode=false;
                // Leaving edit mode also clears the password fields and turns the switch off.
                setEditMode(editMode);
                // load user data (agar perubahan terlihat di layout main, bukan edit)
                loadUserData();
            }
        }
    }
    // -----------------------------------------------------------------------------------------------------------

    /* Class pendengar perubahan pada teks */
    private class FieldWatcher implements TextWatcher
    {
        private View view;

        /**
         * Remembers which field it watches, because afterTextChanged dispatches on that view's id.
         */
        private FieldWatcher(View currentView)
        {
            view=currentView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        /**
         * Re-runs the matching validator after every edit, so errors appear and clear as the user
         * types, and a failing check also moves focus to that field.
         */
        @Override
        public void afterTextChanged(Editable s)
        {
            // jalankan sesuai dengan view mana yang isinya telah berubah
            switch (view.getId())
            {
                case R.id.cua_email_cet:
                    validateEmail();
                    break;

                case R.id.cua_nama_cet:
                    validateNama();
                    break;

                case R.id.cua_telp_cet:
                    validateTelp();
                    break;
            }
        }

    }

}

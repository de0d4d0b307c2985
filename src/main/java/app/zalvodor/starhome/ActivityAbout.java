/*
 * Shows an about screen built from stored company details. onCreate inflates the shared root
 * layout, binds the views and attaches the button listeners, then reads the details from
 * AppSettings.prefs into fields. updateViews then turns those fields into text, visibility and a
 * contact dialog. The order matters: updateViews calls trim on the loaded strings and builds the
 * dialog that the contact button shows, so it must run after the loads and before that button can
 * be pressed.
 */
package app.zalvodor.starhome;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ActivityAbout extends BaseActivity {
    private CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;
    private FrameLayout contentFrame;
    private ScrollView scrollView;
    private TextView versionText, registerToText, companyNameText, addressText, informationText;
    private Button privacyPolicyButton, mapButton, contactButton;

    private String registerTo, companyName, address, information, contactType, contactValue;
    private double mapLatitude, mapLongitude;
    private ContactDialog contactDialog;

    private void updateViews() {
        // The debug suffix is added, after a space, only when app_debug is not blank: version
        // "1.2" with debug "beta" gives "ver. 1.2 beta", and a blank debug gives "ver. 1.2".
        versionText.setText("ver. " + getString(R.string.app_versionname)
                + (getString(R.string.app_debug).trim().equals("")? "" : (" " + getString(R.string.app_debug))));
        registerToText.setText(registerTo);
        // A blank company name falls back to the registered name, so this view always shows one of
        // the two.
        companyNameText.setText(companyName.trim().equals("")? registerTo : companyName);
        // Blank address or information collapses its view with GONE, so it takes no layout space.
        if (!address.trim().equals("")) {
            addressText.setText(address);
        } else {
            addressText.setVisibility(View.GONE);
        }
        if (!information.trim().equals("")) {
            // The stored text is treated as an HTML fragment: it is wrapped in html and body tags
            // and parsed with a custom tag handler. No image getter is passed.
            informationText.setText(Html.fromHtml("<html><body>" + information + "</body></html>", null, new gf.zalvodor.starhome.data.HtmlTagHandler()));
        } else {
            informationText.setVisibility(View.GONE);
        }
        // The dialog is built here once from the loaded type and value. The contact button's
        // listener only shows this instance.
        contactDialog = ContactDialog.newInstance(contactType, contactValue);
        // The button is hidden only when both coordinates are exactly zero: latitude 0 with
        // longitude 10 still shows it.
        mapButton.setVisibility((mapLatitude == 0 && mapLongitude == 0)? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_activity);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.rootact_cl);
        toolbar = (Toolbar) findViewById(R.id.toolbar_act);
        toolbar.setTitle(getResources().getString(R.string.about));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        contentFrame = (FrameLayout) findViewById(R.id.rootact_content);
        // The about content is inflated without a parent and added to the root frame. The
        // findViewById calls below find its views only because it is attached first.
        contentFrame.addView(getLayoutInflater().inflate(R.layout.content_about, null));
        scrollView = (ScrollView) findViewById(R.id.cabout_scrollview);
        versionText = (TextView) findViewById(R.id.cabout_versi_tv);
        registerToText = (TextView) findViewById(R.id.cabout_registerto_tv);
        companyNameText = (TextView) findViewById(R.id.cabout_namaperusahaan_tv);
        addressText = (TextView) findViewById(R.id.cabout_alamat_tv);
        informationText = (TextView) findViewById(R.id.cabout_keterangan_tv);
        privacyPolicyButton = (Button) findViewById(R.id.cabout_privacypolicy_bt);
        contactButton = (Button) findViewById(R.id.cabout_hubungi_bt);
        mapButton = (Button) findViewById(R.id.cabout_map_bt);
        AppUtils.disableScrollBars(scrollView);
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivityAbout.this, ActivityPrivacyPolicy.class));
            }
        });
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map screen gets the raw company name as its title, not the registered-name
                // fallback used on screen, so a blank name is passed as is.
                Intent intent = new Intent(ActivityAbout.this, ActivityGMapsItem.class);
                intent.putExtra("isaboutactivity", true);
                intent.putExtra("title", companyName);
                intent.putExtra("latitude", mapLatitude);
                intent.putExtra("longitude", mapLongitude);
                startActivity(intent);
            }
        });
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is shown under an empty fragment tag.
                contactDialog.show(getSupportFragmentManager(), "");
            }
        });
        // load data
        registerTo = AppSettings.prefs.getString("RegisterTo", "");
        companyName = AppSettings.prefs.getString("About_NamaPerusahaan", "");
        address = AppSettings.prefs.getString("About_Alamat", "");
        information = AppSettings.prefs.getString("About_Informasi", "");
        contactType = AppSettings.prefs.getString("About_HubungiType", "");
        contactValue = AppSettings.prefs.getString("About_HubungiValue", "");
        // The coordinates are stored as floats and widened to double, so they keep only float
        // precision.
        mapLatitude = AppSettings.prefs.getFloat("About_MapLatitude", 0f);
        mapLongitude = AppSettings.prefs.getFloat("About_MapLongitude", 0f);
        updateViews();
    }
}

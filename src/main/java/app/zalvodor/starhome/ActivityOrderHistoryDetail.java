/*
 * Shows the detail of one past order. onCreate reads the order id and number from the launching
 * Intent, loads display settings from AppSettings.prefs and schedules the first fetch.
 * fetchOrderDetail checks connectivity and starts OrderDetailTask, which posts the user id, email
 * and order id to the server, parses the JSON reply into this activity's fields and a fresh
 * OrderConfirmAdapter, and reduces the outcome to a result code. onPostExecute turns that code
 * into a retry Snackbar, a forced re-login, an error message or a call to showOrderDetail, which
 * fills each section of the layout and shows or hides it; refresh and every retry path go back
 * through fetchOrderDetail.
 */
package app.zalvodor.starhome;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import gf.zalvodor.starhome.data.CurrencyFormatter;
import gf.zalvodor.starhome.data.HtmlTagHandler;
import gf.zalvodor.starhome.data.HttpClient;
import gf.zalvodor.starhome.data.JsonArrayWrapper;
import gf.zalvodor.starhome.data.JsonResponse;

/**
 * Holds the parsed order as plain fields that OrderDetailTask writes in its background step and
 * showOrderDetail reads on the UI thread after onPostExecute; AsyncTask runs those steps in order,
 * so the values are visible there.
 */
public class ActivityOrderHistoryDetail extends BaseActivity
{
    private CoordinatorLayout rootLayout;
    private Toolbar toolbar;
    private FrameLayout contentFrame;
    private Menu menu;
    private LinearLayout mainLayout, statusLayout, orderStatusLayout, payStatusLayout, shipStatusLayout;
    private LinearLayout trackingLayout, categoryLayout, grandTotalLayout, deskConfirmLayout;
    private TextView headerText, statusText, orderNoText, orderDateText, payStatusText, shipStatusText;
    private TextView trackingNoText, categoryText, itemCountText, grandTotalText, deskText;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private OrderConfirmAdapter itemAdapter;
    private CurrencyFormatter currencyFormatter;
    private Intent orderIntent;
    private int orderId;
    /**
     * A non-empty cancelDate, deleteDate or closeDate means the order reached that state and
     * selects the status banner in showOrderDetail. These stay null until a successful fetch, and
     * showOrderDetail is reached only after one.
     */
    private String orderNo, orderDate, cancelDate, deleteDate, closeDate;
    /**
     * payStatus and shipStatus are compared against fixed codes in showOrderDetail, and itemCount
     * is shown as it is beside the item label.
     */
    private int payStatus, shipStatus, itemCount;
    /**
     * grandTotal is displayed only when priceRequired is 1.
     */
    private double subtotal, total, grandTotal;
    private String category, trackingNo;
    // konfig
    private String currencySymbol = "";
    /**
     * Read once in loadConfig; an empty confirmationNote hides the confirmation section.
     */
    private String confirmationNote = "";
    /**
     * Must be exactly 1 for the grand total row to appear.
     */
    private int priceRequired = 0;
    /**
     * Set to true only after a reply parses as valid JSON, so declining a retry in the
     * no-connection dialog closes the screen only when no order has been loaded yet and otherwise
     * keeps the order already shown.
     */
    private boolean dataLoaded = false;


    /**
     * The single exit path used by the Up arrow, the back key, the home menu item, the
     * no-connection dialog and the re-login flow, so each of them simply finishes this activity.
     */
    private void closeActivity() {
        finish();
    }


    @Override
    public boolean onSupportNavigateUp() {
        closeActivity();
        return true;
    }


    @Override
    public void onBackPressed() {
        closeActivity();
    }


    /**
     * When a key is absent this falls back to "Rp" for the symbol, to 0 for priceRequired (grand
     * total hidden) and to an empty note (section hidden).
     */
    private void loadConfig() {
        currencySymbol = AppSettings.prefs.getString("Konfig_SimbolMataUang", "Rp");
        priceRequired =AppSettings.prefs.getInt("Konfig_ItemWajibHarga", 0);
        confirmationNote =  AppSettings.prefs.getString("Konfig_OrderListDeskKonfirmasi", "");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_activity);
        rootLayout = (CoordinatorLayout)this.findViewById(R.id.rootact_cl);
        toolbar = (Toolbar)findViewById(R.id.toolbar_act);
        toolbar.setTitle(getResources().getString(R.string.historyorderlist));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // content
        contentFrame = (FrameLayout)findViewById(R.id.rootact_content);
        // The detail layout must be inflated into the shared content frame before any of its views
        // are looked up, because the findViewById calls below depend on it.
        contentFrame.addView(this.getLayoutInflater().inflate(R.layout.content_orderhistorydetail, null));
        mainLayout = (LinearLayout)findViewById(R.id.codhisd_main_ll);
        headerText = (TextView)findViewById(R.id.codhisd_header);
        statusLayout = (LinearLayout)findViewById(R.id.codhisd_ordersmainstatus_ll);
        statusText = (TextView)findViewById(R.id.codhisd_ordersmainstatus_tv);
        orderNoText = (TextView)findViewById(R.id.codhisd_orderno_tv);
        orderDateText = (TextView)findViewById(R.id.codhisd_ordertglinput_tv);
        orderStatusLayout = (LinearLayout)findViewById(R.id.codhisd_orderstatus_ll);
        payStatusLayout = (LinearLayout)findViewById(R.id.codhisd_orderstatusbayar_ll);
        shipStatusLayout = (LinearLayout)findViewById(R.id.codhisd_orderstatuskirim_ll);
        payStatusText = (TextView)findViewById(R.id.codhisd_orderstatusbayar_tv);
        shipStatusText = (TextView)findViewById(R.id.codhisd_orderstatuskirim_tv);
        trackingLayout = (LinearLayout)findViewById(R.id.codhisd_nomorresi_ll);
        trackingNoText = (TextView)findViewById(R.id.codhisd_nomorresi_tv);
        categoryLayout = (LinearLayout)findViewById(R.id.codhisd_ordercat_ll);
        categoryText = (TextView)findViewById(R.id.codhisd_ordercat_tv);
        recyclerView = (RecyclerView)findViewById(R.id.codhisd_recyclerview);
        itemCountText =  (TextView)findViewById(R.id.codhisd_jumlahitem_tv);
        grandTotalLayout = (LinearLayout)findViewById(R.id.codhisd_grandtotal_ll);
        grandTotalText =  (TextView)findViewById(R.id.codhisd_grandtotal_tv);
        deskConfirmLayout =  (LinearLayout)findViewById(R.id.codhisd_deskkonfirmasi_ll);
        deskText =  (TextView)findViewById(R.id.codhisd_deskkonfirmasi_tv);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        orderIntent = getIntent();
        // The server is queried by orderId. orderNo is used only for display before the reply,
        // after which showOrderDetail overwrites the text view with the server's number while the
        // toolbar subtitle keeps the Intent value.
        orderId = orderIntent.getIntExtra("idorder", 0);
        orderNo = orderIntent.getStringExtra("orderno");
        currencyFormatter = new CurrencyFormatter();
        loadConfig();
        toolbar.setSubtitle("#" + orderNo);
        orderNoText.setText(orderNo);
        // Hidden so unfilled views are not shown; onPostExecute makes it visible only for result
        // "1".
        mainLayout.setVisibility(View.INVISIBLE);
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                fetchOrderDetail();
            }
        };
        // A Handler on the main thread delays the first fetch by 200 ms, so it runs after onCreate
        // has returned rather than inside it.
        handler.postDelayed(runnable, 200);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.orderhistory_menu, menu);
        this.menu = menu;
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // noinspection SimplifiableIfStatement
        if (id == R.id.ohmenu_refresh) {
            fetchOrderDetail();
            return true;
        }
        else if (id == android.R.id.home) {
            closeActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Each call starts a new OrderDetailTask because an AsyncTask instance can execute only once.
     */
    private void fetchOrderDetail() {
        if (AppUtils.isNetworkConnected(this)) {
            new OrderDetailTask(this).execute();
        }
        else {
            // With no network, a dialog offers two choices. Retry re-enters this method and shows
            // the dialog again if the device is still offline; No leaves the activity only if
            // nothing has been loaded yet.
            android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
            b.setMessage(getResources().getString(R.string.msg_tdkadakoneksi))
                    .setNegativeButton(getResources().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!dataLoaded) closeActivity();
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fetchOrderDetail();
                        }
                    })
                    .create().show();
        }
    }


    /**
     * Must run only after a successful fetch, because it calls methods on the date, tracking and
     * category strings that OrderDetailTask sets.
     */
    private void showOrderDetail() {
        String statusMessage = "";
        // The order of precedence is deleted, then closed, then cancelled. For example, with CDT
        // and BDT both non-empty and DDT empty, only the closed message appears; with all three
        // empty the banner is hidden.
        if (!deleteDate.trim().equals("")) statusMessage = getResources().getString(R.string.msg_olhstatus_orderhapus);
        else
            if (!closeDate.trim().equals("")) statusMessage = getResources().getString(R.string.msg_olhstatus_ordertutup);
            else
                if (!cancelDate.trim().equals("")) statusMessage = getResources().getString(R.string.msg_olhstatus_orderbatal);
        if (statusMessage.trim().equals("")) statusLayout.setVisibility(View.GONE);
        else {
            statusLayout.setVisibility(View.VISIBLE);
            statusText.setText(statusMessage);
        }
        orderNoText.setText("" + orderNo);
        orderDateText.setText("" + orderDate);
        // Only code 1 gets the paid text; any other value, such as 0 or an unexpected number, gets
        // the unpaid text.
        payStatusText.setText(getResources().getString((payStatus == 1)?R.string.txt_statusbayar1:R.string.txt_statusbayar0));
        // Codes 3, 2 and 1 each have their own text, and every other value, such as 0 or 7, falls
        // through to txt_statuskirim0.
        shipStatusText.setText(
                getResources().getString((shipStatus == 3)?R.string.txt_statuskirim3:(shipStatus == 2)?R.string.txt_statuskirim2:
                        (shipStatus == 1)?R.string.txt_statuskirim1:R.string.txt_statuskirim0));
        if (trackingNo.trim().equals("")) trackingLayout.setVisibility(View.GONE);
        else {
            trackingLayout.setVisibility(View.VISIBLE);
            trackingNoText.setText(trackingNo);
        }
        if (category.trim().equals("")) categoryLayout.setVisibility(View.GONE);
        else {
            categoryLayout.setVisibility(View.VISIBLE);
            categoryText.setText(category);
        }
        // Attaches the adapter built by the latest fetch, replacing the one from any earlier
        // refresh.
        recyclerView.setAdapter(itemAdapter);
        itemCountText.setText(itemCount + " " + getResources().getString(R.string.txt_item));
        if (priceRequired == 1) {
            grandTotalLayout.setVisibility(View.VISIBLE);
            // CurrencyFormatter combines the configured symbol with the amount; that class decides
            // the exact format.
            grandTotalText.setText(currencyFormatter.format(currencySymbol, grandTotal));
        }
        else grandTotalLayout.setVisibility(View.GONE);
        if (confirmationNote.trim().equals("")) deskConfirmLayout.setVisibility(View.GONE);
        else {
            deskConfirmLayout.setVisibility(View.VISIBLE);
            // The configured note is wrapped in html and body tags and parsed as HTML, and
            // HtmlTagHandler receives any tags that Html does not handle itself.
            deskText.setText( Html.fromHtml("<html><body>" + confirmationNote + "</body></html>", null, new HtmlTagHandler() ) );
        }
    }


    /**
     * Runs one fetch. onPreExecute shows a spinner that cannot be cancelled, doInBackground does
     * the HTTP request and parsing off the UI thread and reduces the outcome to resultCode, and
     * onPostExecute acts on that code.
     */
    private class OrderDetailTask extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog progressDialog;
        private Context context;
        private HttpClient http;
        /**
         * Sentinel values written into resultCode so onPostExecute can tell these failures apart
         * from raw server replies.
         */
        private final String msgNotFound = "Object not found", msgTimeout = "TIMEOUT";
        private List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        /**
         * Starts empty. If AppSettings.location is blank, no request is made, the code stays empty
         * and onPostExecute reports a network error.
         */
        private String resultCode = "";
        private JsonResponse jsonResult;
        private final String msgNotJson = "NOTJSONOBJECT";


        protected OrderDetailTask(Context context) {
            super();
            this.context = context;
            http = new HttpClient(context);
            // Called whenever a task is constructed, so each fetch runs it before doInBackground
            // reads AppSettings.location and prefs.
            AppSettings.loadSettings();
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            // The user cannot dismiss the spinner; onPostExecute dismisses it whatever the
            // outcome.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            mainLayout.setVisibility(View.INVISIBLE);
        }


        @Override
        protected Void doInBackground(Void... params) {
            if (!AppSettings.location.trim().equals("")) {
                // The list is a field of the task and is cleared first. The request then carries
                // the stored user id (0 if absent), the stored email and the order id.
                this.params.clear();
                this.params.add(new BasicNameValuePair("pelangid", ""+AppSettings.prefs.getInt("User_ID", 0)));
                this.params.add(new BasicNameValuePair("pelangemail", AppSettings.prefs.getString("User_Email", "")));
                this.params.add(new BasicNameValuePair("orderid", ""+orderId));
                resultCode = http.request("http://" + AppSettings.location + "/androidphp/orderlisthistorydetail.php", 2, this.params);
                // Transport failures are mapped to sentinels first. A reply of "0" or "2" is left
                // as it is for onPostExecute, and only other non-empty replies are parsed as JSON.
                if (AppUtils.isObjectNotFoundError(resultCode)) {
                    resultCode = msgNotFound;
                }
                else if (AppUtils.isConnectTimeoutError(resultCode)) {
                    resultCode = msgTimeout;
                }
                else if ((!resultCode.trim().equals("")) && (!resultCode.trim().equals("0")) && (!resultCode.trim().equals("2"))) {
                    jsonResult = new JsonResponse(resultCode);
                    if (jsonResult.isValid())
                    {
                        orderNo = jsonResult.getString("NO");
                        orderDate = jsonResult.getString("IDT");
                        cancelDate = jsonResult.getString("BDT");
                        deleteDate = jsonResult.getString("DDT");
                        closeDate = jsonResult.getString("CDT");
                        payStatus = jsonResult.getInt("STSB");
                        shipStatus = jsonResult.getInt("STSK");
                        itemCount = jsonResult.getInt("TOTI");
                        subtotal = jsonResult.getDouble("ST");
                        total = jsonResult.getDouble("TO");
                        grandTotal = jsonResult.getDouble("GT");
                        category = jsonResult.getString("CO");
                        trackingNo = jsonResult.getString("NR");
                        final JsonArrayWrapper jarr = jsonResult.getArray("Recs");
                        final int count = jarr.length();
                        // A new adapter is built on every successful reply, so items from an
                        // earlier fetch never pile up.
                        itemAdapter = null;
                        itemAdapter = new OrderConfirmAdapter(context);
                        itemAdapter.wholesaleMode = true;
                        for (int c = 0; c < count; c++) {
                            final JsonResponse item = jarr.getObject(c);
                            // Each record in Recs becomes one OrderItem, built from its keys in a
                            // fixed positional order that must match OrderItem's constructor.
                            itemAdapter.items.add(new OrderItem(item.getInt("ID"), item.getDouble("JMH"), item.getDouble("HRG1"),
                                    item.getString("SAT1"), item.getDouble("THRG"), item.getString("O_EIO1"), item.getString("O_EIO2"),
                                    item.getString("O_EIO3"), item.getString("O_EIO4"), item.getString("O_EIO5"), item.getString("CTT"),
                                    item.getString("TTL"), item.getString("I_EIO1N"), item.getString("I_EIO2N"), item.getString("I_EIO3N"),
                                    item.getString("I_EIO4N"), item.getString("I_EIO5N"), item.getString("ITH"), item.getInt("STH")));
                            // Adding one TwoFlags entry per item keeps imageStates the same length
                            // as items, with both flags starting false.
                            itemAdapter.imageStates.add(new TwoFlags(false, false));
                        }
                        dataLoaded = true;
                        // Replaces the raw JSON text with "1" so that onPostExecute takes the
                        // success branch.
                        resultCode = "1";
                    }
                    else resultCode = msgNotJson;
                    // Drops the parsed response once its values have been copied into fields.
                    jsonResult = null;
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // The spinner is removed before any outcome is shown.
            if (progressDialog.isShowing()) { progressDialog.dismiss(); }
            // A blank code (no location set or an empty reply), a timeout and a not-found error
            // all show an indefinite Snackbar with a retry action. Only not-found uses the
            // server-connection message; the other two use the network-error text.
            if (resultCode.equals(msgNotFound) || resultCode.equals(msgTimeout) || resultCode.trim().equals("")) {
                String msg = resultCode.equals(msgNotFound)?
                        getResources().getString(R.string.msg_konekservergagal):
                        getResources().getString(R.string.msg_networkerror);
                Snackbar.make(rootLayout, msg, Snackbar.LENGTH_INDEFINITE)
                        .setAction(getResources().getString(R.string.btn_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                fetchOrderDetail();
                            }
                        })
                        .show();
            }
            else if (resultCode.trim().equals("0")) {
                // A "0" reply shows an indefinite message with no retry action, so the refresh
                // menu item is the way to try again.
                Snackbar.make(rootLayout, getResources().getString(R.string.msg_getdatagagal), Snackbar.LENGTH_INDEFINITE).show();
            }
            else if (resultCode.trim().equals("2")) {
                // A "2" reply resets the stored User_ID to 0 and shows a login dialog that cannot
                // be cancelled. The login screen receives FromActivity 8 and the stored email, and
                // this activity finishes after starting it.
                SharedPreferences.Editor editor = AppSettings.prefs.edit();
                editor.putInt("User_ID", 0);
                editor.commit();
                android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(context);
                b.setMessage(getResources().getString(R.string.msg_userdatamodifiedmustlogin))
                        .setCancelable(false).setPositiveButton(getResources().getString(R.string.login), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(context, ActivityUserLogin.class);
                                intent.putExtra("FromActivity", 8);
                                intent.putExtra("pref_email", AppSettings.prefs.getString("User_Email", ""));
                                startActivity(intent);
                                closeActivity();
                            }
                        })
                        .create().show();
            }
            else if (resultCode.equals(msgNotJson)) {
                Snackbar.make(rootLayout, getResources().getString(R.string.msg_getdatajsongagal), Snackbar.LENGTH_SHORT).show();
            }
            else if (resultCode.equals("1")) {
                mainLayout.setVisibility(View.VISIBLE);
                showOrderDetail();
            }
        }
    }


}

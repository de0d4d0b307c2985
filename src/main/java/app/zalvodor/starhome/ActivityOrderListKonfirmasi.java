/*
 * Shows the order list built by an earlier screen, lets a logged-in user confirm it and posts it
 * to the server, then finishes with a result saying whether it was saved. onCreate reads the item
 * count, subtotal and note from the launching intent and display settings from loadConfig, then
 * fills the list and totals only when the user is logged in. The save button goes through
 * submitOrder, which checks connectivity and runs OrderSaveTask; the task posts every item,
 * rebuilds the local order table on success and sets saved. Every exit path (back, up, cancel,
 * resume after a pause and the success dialog) goes through finishWithResult, so the caller always
 * receives the Saved flag.
 */
package app.zalvodor.starhome;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

public class ActivityOrderListKonfirmasi extends BaseListActivity {
	
	private CoordinatorLayout rootLayout;
	private Toolbar toolbar;
	private FrameLayout contentFrame;
	private LinearLayout mainLayout;
	private TextView headerText;
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private LinearLayout grandTotalLayout;
	private TextView orderCategoryText;
	private TextView itemCountText;
	private TextView grandTotalText;
	private LinearLayout deskLayout;
	private TextView deskText;
	private Button saveButton;
	private Button cancelButton;
	
	/**
	 * Count and subtotal come from the intent and default to 0; they are only displayed, while the
	 * request sends the adapter's own item count.
	 */
	private int totalItem = 0;
	private double subTotal = 0;
	/**
	 * Order note from the Catatan extra, null when the caller omits it; it is shown in
	 * orderCategoryText and sent as catatanorder.
	 */
	private String note = "";
	private OrderConfirmAdapter adapter;
	private CurrencyFormatter currencyFormatter;
	
	/**
	 * Filled by loadConfig: priceRequired 1 shows the grand total row and any other value hides
	 * it, and a blank deskHtml hides the description panel.
	 */
	private String currencySymbol = "";
	private String deskHtml = "";
	private int priceRequired = 0;
	
	private Intent intent;
	private Menu menu;
	
	// Flags
	private boolean paused = false;
	/**
	 * Set by OrderSaveTask only after the server answers 1 and the temporary order table is
	 * rebuilt; finishWithResult returns it as the Saved extra.
	 */
	private boolean saved = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_activity);
		
		this.rootLayout = (CoordinatorLayout) findViewById(R.id.rootact_cl);
		this.toolbar = (Toolbar) findViewById(R.id.toolbar_act);
		toolbar.setTitle(getResources().getString(R.string.txt_confirm));
		setSupportActionBar(toolbar);
		
		// Get ActionBar and set home-button enabled
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		this.contentFrame = (FrameLayout) findViewById(R.id.rootact_content);
		contentFrame.addView(this.getLayoutInflater().inflate(R.layout.content_orderlistkonfirmasi, null));
		
		this.mainLayout = (LinearLayout) findViewById(R.id.corlistk_main_ll);
		this.headerText = (TextView) findViewById(R.id.corlistk_header);
		this.recyclerView = (RecyclerView) findViewById(R.id.corlistk_recyclerview);
	    this.grandTotalLayout = (LinearLayout) findViewById(R.id.corlistk_grandtotal_ll);
	    this.itemCountText = (TextView) findViewById(R.id.corlistk_jumlahitem_tv);
	    this.grandTotalText = (TextView) findViewById(R.id.corlistk_grandtotal_tv);
	    this.orderCategoryText = (TextView) findViewById(R.id.corlistk_ordercat_tv);
	    this.deskLayout = (LinearLayout) findViewById(R.id.corlistk_deskkonfirmasi_ll);
	    this.deskText = (TextView) findViewById(R.id.corlistk_deskkonfirmasi_tv);
	    this.saveButton = (Button) findViewById(R.id.corlistk_save_bt);
	    this.cancelButton = (Button) findViewById(R.id.corlistk_cancel_bt);
		
		// Using RecyclerView
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setNestedScrollingEnabled(false);
		
		// Get intent values
		intent = getIntent();
		totalItem = intent.getIntExtra("TotalItem", 0);
		subTotal = intent.getDoubleExtra("SubTotal", 0);
		note = intent.getStringExtra("Catatan");
		
		currencyFormatter = new CurrencyFormatter();
		
		// Get configuration
		loadConfig();
		
		// Initialize flags
		paused = false;
		
		// Cancel leaves the local order as it is and only closes with the current saved flag.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});
		
		// Login is checked again at click time, so a logged-out user gets the login snackbar and
		// the request only starts when AppUtils reports a login.
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If not logged in, ask the user to log in
				if (AppUtils.isNotLoggedIn()) {
					// Show Snackbar with 'not logged in' text
	        		Snackbar.make(rootLayout, getResources().getString(R.string.msg_silahkanlogin), Snackbar.LENGTH_INDEFINITE)
	        				.setAction(getResources().getString(R.string.btn_login), new View.OnClickListener() {
	        			
	        			@Override
	        			public void onClick(View v) {
	        				Intent i = new Intent(ActivityOrderListKonfirmasi.this, ActivityUserLogin.class);
	        				i.putExtra("FromActivity", 6);
	        				startActivity(i);
	        			}
	        		}).show();
				} else {
					submitOrder();
				}
			}
		});
		
		// If not logged in, ask the user to log in
		if (AppUtils.isNotLoggedIn()) {
			// Show Snackbar with 'not logged in' text
    		Snackbar.make(rootLayout, getResources().getString(R.string.msg_silahkanlogin), Snackbar.LENGTH_INDEFINITE)
    				.setAction(getResources().getString(R.string.btn_login), new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				// Login
    				Intent i = new Intent(ActivityOrderListKonfirmasi.this, ActivityUserLogin.class);
    				i.putExtra("FromActivity", 6);
    				startActivity(i);
    			}
    		}).show();
		} else {
			// The adapter is built only in this logged-in branch, so a logged-out user sees an
			// empty list and adapter stays null.
			adapter = null;
			adapter = new OrderConfirmAdapter(ActivityOrderListKonfirmasi.this);
			// The adapter gets the items list reference itself, and OrderSaveTask later reads
			// every item field through adapter.items.
			adapter.items = items;
			
			// Adds one TwoFlags(false, false) per item so imageStates has the same length as
			// items; three items add three entries.
			int max = adapter.getItemCount();
			for (int i=0; i<max; i++) {
				adapter.imageStates.add(new TwoFlags(false, false));
			}
			
			recyclerView.setAdapter(adapter);
			
			// Shows the intent's TotalItem followed by the localized item word, e.g. 3 becomes "3
			// " plus the txt_item string.
			itemCountText.setText(totalItem + " " + getResources().getString(R.string.txt_item));
			if (priceRequired == 1) {
				grandTotalLayout.setVisibility(View.VISIBLE);
				grandTotalText.setText(currencyFormatter.format(currencySymbol, subTotal));
			} else {
				grandTotalLayout.setVisibility(View.GONE);
			}
			
			orderCategoryText.setText(note);
			
			if (deskHtml.trim().equals("")) {
				deskLayout.setVisibility(View.GONE);
			} else {
				deskLayout.setVisibility(View.VISIBLE);
				// The configured text is wrapped in html and body tags and parsed with
				// HtmlTagHandler, which Html.fromHtml calls for tags it does not handle itself.
				deskText.setText(Html.fromHtml("<html><body>" + deskHtml + "</body></html>", null, new HtmlTagHandler()));
			}
		}
	}
	
	/**
	 * Up and Back both go through finishWithResult instead of the default finish, so the Saved
	 * extra is always set.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		finishWithResult();
		return true; 
	}
	
	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.orderlist_menu, menu);
		this.menu = menu;
		
		return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
        // The toolbar home item closes the screen the same way as Up and Back.
        if (item.getItemId() == android.R.id.home) {
        	finishWithResult();
        	result = true;
        } else {
        	result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
	
	/**
	 * Any pause marks the screen, and onResume then closes it with the current result instead of
	 * showing it again, e.g. after the user returns from the login screen opened by the snackbar.
	 */
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (paused) finishWithResult();
	}
	
	// Network connection
	private class OrderSaveTask extends AsyncTask<Void, Void, Void> {
        
        private Context context;
        private HttpClient api;
        /**
         * Carries the outcome from sendOrder to showResult: empty for no usable answer, 1 for
         * saved, otherwise the server's raw text.
         */
        private String response = "";
        /**
         * A response equal to this string gets the JSON failure message instead of the save
         * failure message.
         */
        private final String notJsonMarker = "NOTJSONOBJECT";
        private SQLiteDatabase database;
        private DatabaseHelper dbHelper;
        private ProgressDialog progressDialog;
        
        /**
         * Settings are loaded on the calling thread before execution, so the background step can
         * read AppSettings.prefs and location.
         */
        protected OrderSaveTask(Context c) {
            context = c;
            api = new HttpClient(c);
            
            AppSettings.loadSettings();
        }
 
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // The spinner is shown on the UI thread before the request and dismissed in showResult
            // whatever the outcome.
            progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
        }
        
        /**
         * Runs on the background thread through doInBackground. It sends five order-level fields,
         * then eight fields per item with a 1-based suffix, so two items give 5 + 16 = 21 pairs,
         * itemid_1 through catatan_2.
         */
        protected Void sendOrder (Void... params) {
            dbHelper = new DatabaseHelper(context);
            database = dbHelper.getWritableDatabase();
            
            int max = adapter.getItemCount();
            String url = "";
            
            List<NameValuePair> values = new ArrayList<NameValuePair>(2);
            
            values.add(new BasicNameValuePair("pelangid", "" + AppSettings.prefs.getInt("User_ID", 0)));
            values.add(new BasicNameValuePair("pelangemail", AppSettings.prefs.getString("User_Email", "")));
            values.add(new BasicNameValuePair("namapenerima", AppSettings.prefs.getString("User_Nama", "")));
            // totalitem counts adapter rows, not the TotalItem extra shown on screen.
            values.add(new BasicNameValuePair("totalitem", "" + max));
            values.add(new BasicNameValuePair("catatanorder", note));
            
            // One set of parameters per order item, numbered from 1
            for (int i=0; i<max; i++) {
            	int number = i + 1;
            	values.add(new BasicNameValuePair("itemid_" + number, "" + adapter.items.get(i).itemId));
            	values.add(new BasicNameValuePair("jumlah_" + number, "" + adapter.items.get(i).quantity));
            	values.add(new BasicNameValuePair("exio1_" + number, "" + adapter.items.get(i).extraValue1));
            	values.add(new BasicNameValuePair("exio2_" + number, "" + adapter.items.get(i).extraValue2));
            	values.add(new BasicNameValuePair("exio3_" + number, "" + adapter.items.get(i).extraValue3));
            	values.add(new BasicNameValuePair("exio4_" + number, "" + adapter.items.get(i).extraValue4));
            	values.add(new BasicNameValuePair("exio5_" + number, "" + adapter.items.get(i).extraValue5));
            	values.add(new BasicNameValuePair("catatan_" + number, "" + adapter.items.get(i).note));
            }
            
            url = "http://" + AppSettings.location + "/androidphp/orderlistsave.php";
            
            // The last argument is Konfig_SocketTimeoutOrderlist times 1000, so the default of 20
            // passes 20000.
            response = api.request(url, 2, values, 5000, AppSettings.prefs.getInt("Konfig_SocketTimeoutOrderlist", 20) * 1000);
            
            // Not-found, connect-timeout and blank responses all become the empty string, which
            // showResult treats as a connection failure with a retry action.
            if (AppUtils.isObjectNotFoundError(response) || AppUtils.isConnectTimeoutError(response) || response.trim().equals("")) {
            	response = "";
            } else {
            	// Jika sukses menyimpan
        		if (response.trim().equals("1")) {
        			// Kosongkan list order
        			dbHelper.recreateOrderListTemp(database);
        			// Only an exact 1 after trimming counts as success: the temporary order table
        			// is rebuilt through dbHelper, saved is set, and the trimmed value is stored
        			// so that showResult's plain equals check matches.
        			saved = true;
        			response = "1";
        		}
            }
 
            // The helper is closed on every path once the database work is done.
            dbHelper.close();
            
            return null;
        }
        
        /**
         * Runs on the UI thread from onPostExecute. A response of 1 shows a dialog that cannot be
         * cancelled and finishes the activity, empty offers a retry, 2 logs the user out, the
         * marker shows a short message, 0 offers a retry, and anything else shows the failure
         * message with no retry.
         */
        protected void showResult (Void results) {
            super.onPostExecute(results);
            
            if (progressDialog.isShowing()) progressDialog.dismiss();
            
            if (response.equals("1")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(getResources().getString(R.string.msg_olsimpanberhasil))
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Close activity
						finishWithResult();
					}
				}).create().show();
				
            } else if (response.equals("")) {
    			// Connection failed or timed out
            	Snackbar.make(rootLayout, getResources().getString(R.string.msg_konekservergagal), Snackbar.LENGTH_INDEFINITE)
            		.setAction(getResources().getString(R.string.btn_retry), new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						submitOrder();
					}
				}).show();
            } else {
            	// A 2 resets the stored User_ID to 0 and forces a fresh login with the saved email
            	// passed along; the return skips the remaining messages.
            	if (response.trim().equals("2")) {
            		// Hapus ID User
            		SharedPreferences.Editor editor = AppSettings.prefs.edit();
            		editor.putInt("User_ID", 0);
            		// commit writes the reset synchronously, before the dialog appears.
            		editor.commit();
            		
            		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            		alertDialogBuilder
            				.setMessage(getResources().getString(R.string.msg_userdatamodifiedmustlogin))
            				.setCancelable(false)
            				.setPositiveButton(getResources().getString(R.string.login), new DialogInterface.OnClickListener() {

            			@Override
            			public void onClick(DialogInterface dialog, int id) {
            				// Login
            				Intent i = new Intent(context, ActivityUserLogin.class);
            				i.putExtra("FromActivity", 7);
            				i.putExtra("pref_email", AppSettings.prefs.getString("User_Email", ""));
            				startActivity(i);
            				// The activity closes right after login starts; saved is not set in
            				// this branch.
            				finishWithResult();
            			}
            		});
            		
            		alertDialogBuilder.create().show();
            		
            		return;
            	}
            	
            	if (response.equals(notJsonMarker)) {
            		// Show Snackbar with 'get json data failed' text
            		Snackbar.make(rootLayout, getResources().getString(R.string.msg_getdatajsongagal), Snackbar.LENGTH_SHORT).show();
            	} else if (response.trim().equals("0")) {
            		Snackbar.make(rootLayout, getResources().getString(R.string.msg_olsimpangagal), Snackbar.LENGTH_INDEFINITE)
						.setAction(getResources().getString(R.string.btn_retry), new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Retry goes back through submitOrder, so connectivity is checked again
						// and a new task is created.
						submitOrder();
					}
				}).show();
            	} else {
            		Snackbar.make(rootLayout, getResources().getString(R.string.msg_olsimpangagal), Snackbar.LENGTH_INDEFINITE).show();
            	}
            }
        }
 
		@Override
		protected Void doInBackground(Void... params) {
			return sendOrder(params);
		}
		
		@Override
        protected void onPostExecute(Void results) {
            showResult(results);
        }
    }
	
	// My functions
	private void loadConfig() {
		// Defaults are symbol Rp, price requirement 0 (grand total hidden) and an empty
		// description (panel hidden).
		currencySymbol = AppSettings.prefs.getString("Konfig_SimbolMataUang", "Rp");
		priceRequired = AppSettings.prefs.getInt("Konfig_ItemWajibHarga", 0);
		deskHtml = AppSettings.prefs.getString("Konfig_OrderListDeskKonfirmasi", "");
	}
	
	/**
	 * The result code is always RESULT_OK; callers tell a save from a cancel only by the Saved
	 * boolean extra.
	 */
	private void finishWithResult () {
		// Send result and then finish this activity
		Intent data = new Intent();
		data.putExtra("Saved", saved);
		setResult(RESULT_OK, data);
		finish();
	}
	
	/**
	 * Offline, the user only gets AppUtils' no-connection snackbar; each online call, including
	 * the retry actions, starts a fresh OrderSaveTask, since one AsyncTask instance can run only
	 * once.
	 */
	private void submitOrder() {
		if (AppUtils.isNetworkConnected(this)) {
			// Connect to server
			new OrderSaveTask(this).execute();
		} else {
			AppUtils.showNoConnectionSnackbar(this, rootLayout);
		}
	}

}

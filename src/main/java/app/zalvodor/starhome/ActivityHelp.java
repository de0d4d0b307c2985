/*
 * Shows the app's help text, fetched from the server and cached in the local SQLite table
 * T_WebviewContent. refreshHelp picks the path. With a network, LoadHelpTask sends the timestamp
 * saved in preferences, stores any new text and timestamp it gets back, then renders from the
 * cache. Without one, the cached text is rendered at once and a no-connection snackbar is shown.
 * Rendering always reads from the database, so the screen shows the last stored copy whatever the
 * download outcome; onCreate and the refresh menu item both start through refreshHelp.
 */
package app.zalvodor.starhome;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import gf.zalvodor.starhome.data.HtmlTagHandler;
import gf.zalvodor.starhome.data.HttpClient;
import gf.zalvodor.starhome.data.JsonResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ActivityHelp extends BaseActivity {
	
	private Toolbar toolbar;
	private CoordinatorLayout rootLayout;
	private FrameLayout contentFrame;
	
	private ScrollView scrollView;
	private TextView contentText;
	private ImageView scrollTopButton;
	private String helpText = "";
	
	private Activity activity = this;
	
	/**
	 * Each user opens its own helper here and closes it when done: loadCachedHelp on the UI
	 * thread, and the task's background work after a valid reply.
	 */
	private DatabaseHelper databaseHelper;
	private SQLiteDatabase helpDatabase;
	
	private void refreshHelp() {
		if (AppUtils.isNetworkConnected(this)) {
			new LoadHelpTask(this).execute();
		} else {
			loadCachedHelp();
			AppUtils.showNoConnectionSnackbar(this, rootLayout);
		}
	}
	
	/**
	 * Reads the HELP column of the first row, wraps it in html and body tags and renders it
	 * through Html.fromHtml with HtmlTagHandler. With an empty table the text view keeps what it
	 * already showed.
	 */
	private void loadCachedHelp() {
		databaseHelper = null;
		databaseHelper = new DatabaseHelper(this);
		helpDatabase = databaseHelper.getWritableDatabase();
		Cursor cursor = helpDatabase.query("T_WebviewContent", new String[]{"HELP"}, null, null, null, null, null);
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				contentText.setText(Html.fromHtml("<html><body>" + cursor.getString(cursor.getColumnIndex("HELP")) + "</body></html>", null, new HtmlTagHandler()));
			}
		}
		cursor.close();
		databaseHelper.close();
	}
	
	/**
	 * Runs one fetch with a non-cancelable spinner up, writes any valid reply to the database and
	 * preferences off the UI thread, and then redraws from the cache.
	 */
	private class LoadHelpTask extends AsyncTask<Void, Void, Void> {
		JsonResponse response;
		private ProgressDialog progressDialog;
		String result = "";
		/**
		 * Put into result when the reply is not a valid JSON response; otherwise result ends as ""
		 * after a failed request or "1" after a stored update.
		 */
		final String notJsonMarker = "NOTJSONOBJECT";
		private Context context;
		HttpClient client;
		
		protected LoadHelpTask(Context c) {
			context = c;
			client = new HttpClient(context);
			AppSettings.loadSettings();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			
			String url = "http://" + AppSettings.location + "/androidphp/gethelp.php";
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			// DLU sends the timestamp of the last stored help text, or AppSettings.defaultDateTime
			// if none is saved yet; that value is replaced only after a valid reply is written.
			params.add(new BasicNameValuePair("DLU", AppSettings.prefs.getString("AboutHelp_LastUpdate", AppSettings.defaultDateTime)));
			
			result = client.request(url, 2, params);
			// A not-found or timeout error string, or a blank body, leaves the database and saved
			// timestamp as they were; onPostExecute still shows the cached copy.
			if (AppUtils.isObjectNotFoundError(result) || AppUtils.isConnectTimeoutError(result) || result.trim().equals("")) {
				result = "";
				return null;
			}
			
			// A reply of "0" also ends here without writing anything, so the cached text and DLU
			// stay unchanged.
			if (result.trim().equals("0"))
				return null;
			response = new JsonResponse(result);
			if (response.isValid()) {
				Cursor cursor;
            	databaseHelper = null;
        		databaseHelper = new DatabaseHelper(context);
        		helpDatabase = databaseHelper.getWritableDatabase();
        		
    			ContentValues values = new ContentValues();
    			values.put("HELP", response.getString("HL"));
    			cursor = helpDatabase.query("T_WebviewContent", new String[]{"HELP"}, null, null, null, null, null);
	    		// The first stored reply inserts a row into the empty table; after that each reply
	    		// updates the row whose _ID is 1 instead of adding rows.
	    		if (cursor.getCount() == 0) { helpDatabase.insert("T_WebviewContent", "_ID", values);
                } else helpDatabase.update("T_WebviewContent", values, "_ID=1", null);
    			
    			SharedPreferences.Editor editor = AppSettings.prefs.edit();
   				// TS from the same reply becomes the next DLU value, committed only after the help
   				// text has been written.
   				editor.putString("AboutHelp_LastUpdate", response.getString("TS"));
   				editor.commit();
				cursor.close();
				databaseHelper.close();
				result = "1"; 
			} else result = notJsonMarker;
			return null;
		}
		
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
	    }
		
		@Override
	    protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			if (progressDialog.isShowing()) progressDialog.dismiss();
			// Called after every outcome of doInBackground, so it shows either the text just
			// stored or the older cached copy.
			loadCachedHelp();
		}
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_activity);
		
		rootLayout = (CoordinatorLayout) findViewById(R.id.rootact_cl);
		toolbar = (Toolbar) findViewById(R.id.toolbar_act);
        toolbar.setTitle(getResources().getString(R.string.help));
        setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		contentFrame= (FrameLayout) findViewById(R.id.rootact_content);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.content_help, null);
		contentFrame.addView(view);
		scrollView = (ScrollView) findViewById(R.id.chelp_scrollview);
		contentText = (TextView) findViewById(R.id.chelp_content_tv);
		scrollTopButton = (ImageView) findViewById(R.id.chelp_scrolltop_iv);
		scrollTopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Animates scrollY from where it is to 0 over 500 ms instead of jumping.
				ObjectAnimator animator = ObjectAnimator.ofInt(scrollView, "scrollY",  0);
				animator.setDuration(500);
				animator.start();
			}
		});
		// The first fill of the screen goes through the same online/offline choice as the refresh
		// menu item.
		refreshHelp();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.help_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		
		if (id == R.id.helpmenu_refresh) {
			refreshHelp();
		}
		else
			result = super.onOptionsItemSelected(item);
		return result;
	}
}

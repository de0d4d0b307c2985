/*
 * Shows an item's link in a WebView, with JavaScript, pinch zoom without on-screen buttons and
 * wide-viewport overview, under a toolbar titled with the item name. The intent supplies the list
 * position, item id, title and URL. When online, the id is passed to ServiceItemViewedCounter.
 * When offline, a snackbar is shown, but the page load is still tried. Up, the home menu item and
 * back from the first page each return the list position with RESULT_OK.
 */
package app.zalvodor.starhome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ActivityItemLink extends BaseActivity {

	private CoordinatorLayout rootLayout;
	private Toolbar toolbar;
	private FrameLayout contentFrame;
	
	private WebView webView;
	private ProgressBar progressBar;
	
	/**
	 * The caller's list position, from "adapterposition" (0 when absent), sent back unchanged when
	 * the screen closes.
	 */
	private int adapterPosition;
	private int itemId;
	private String itemTitle;
	private String itemLinkUrl;
	
	private void finishWithResult() {
		Intent intent = new Intent();
		intent.putExtra("adapterposition", adapterPosition);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	@Override
	public boolean onSupportNavigateUp() {
  		finishWithResult();
    	return true;
	}
	
	@Override
	public void onBackPressed() {
		// Back walks the WebView history first. From the first page it finishes with the result, as up does.
		if (webView.canGoBack()) webView.goBack();
		else finishWithResult();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_activity);
		
		rootLayout = (CoordinatorLayout) findViewById(R.id.rootact_cl);
		toolbar = (Toolbar) findViewById(R.id.toolbar_act);
        toolbar.setTitle(getResources().getString(R.string.blank));
        setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		contentFrame= (FrameLayout) findViewById(R.id.rootact_content);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.content_itemlink, null);
		contentFrame.addView(view);
		
		webView = (WebView) findViewById(R.id.citemlink_webview);
		progressBar = (ProgressBar) findViewById(R.id.citemlink_progress); 
		// A plain WebViewClient keeps followed links loading in this WebView instead of passing
		// them to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setSupportZoom(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		webView.setWebChromeClient(new WebChromeClient() {
			private int completeProgress = 100;
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Below 100 the spinner is shown, and at 100 or more it is hidden: a progress of
				// 40 shows it and 100 hides it.
				if (progress < completeProgress) {
					if (progressBar.getVisibility() == View.GONE)
						progressBar.setVisibility(View.VISIBLE);
				}
				if (progress >= completeProgress) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});

		Intent intent = getIntent();
		adapterPosition = intent.getIntExtra("adapterposition", 0);
		itemId = intent.getIntExtra("iditem", 0);
		itemTitle = intent.getStringExtra("itemtitle");
		itemLinkUrl = intent.getStringExtra("itemlinkurl");
		
		toolbar.setTitle(itemTitle);
		
		// The view counter service starts only with a network; either way the load below is
		// attempted.
		if (!AppUtils.isNetworkConnected(this))
			AppUtils.showNoConnectionSnackbar(this, rootLayout);
		else {
			Intent counterIntent = new Intent(this, ServiceItemViewedCounter.class);
			counterIntent.putExtra("iditem", itemId);
			startService(counterIntent);
		}

		try {
			// Any exception thrown while starting the load is logged, and the activity stays open
			// with an empty page.
			webView.loadUrl(itemLinkUrl);
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.itemlink_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		
		if (id == R.id.ilinkmenu_refresh) {
			// Reloads whatever page the WebView is on now, which may be a followed link rather
			// than itemLinkUrl.
			webView.reload();
		}
		else if (id == android.R.id.home) {
			// Home gives the same result as up and back.
			finishWithResult();
		}
		else
			result = super.onOptionsItemSelected(item);
		return result;
	}
}

/*
 * Shows the privacy policy page in a WebView inside the shared root layout, loaded from the host
 * stored in AppSettings.location. A progress bar follows page loading, Back steps through the
 * WebView history before leaving, and the menu offers a reload. Up and the home item close the
 * screen through finishActivity.
 */
package app.zalvodor.starhome;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ActivityPrivacyPolicy extends BaseActivity {
	
	private CoordinatorLayout rootLayout;
	private Toolbar toolbar;
	private FrameLayout contentFrame;
	
	private WebView webView;
	private ProgressBar progressBar;
	
	private String url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_activity);
		
		this.rootLayout = (CoordinatorLayout) findViewById(R.id.rootact_cl);
		this.toolbar = (Toolbar) findViewById(R.id.toolbar_act);
		toolbar.setTitle(getResources().getString(R.string.blank));
		setSupportActionBar(toolbar);
		
		// Get ActionBar and set home-button enabled
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
		
		this.contentFrame = (FrameLayout) findViewById(R.id.rootact_content);
		contentFrame.addView(this.getLayoutInflater().inflate(R.layout.content_privacypolicy, null));
		
		this.webView = (WebView) findViewById(R.id.cpp_webview);
		this.progressBar = (ProgressBar) findViewById(R.id.cpp_progress);
		
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to a browser app.
		webView.setWebViewClient(new WebViewClient());
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// Get webSettings
		WebSettings webSettings = webView.getSettings();
		// Enable Javascript
		webSettings.setJavaScriptEnabled(true);
		// Enable zoom-controls, then disable on-screen zoom controls
		webSettings.setBuiltInZoomControls(true);
		// Pinch zoom works through the built-in controls while the on-screen zoom buttons stay
		// hidden; wide viewport with overview mode fits the page to the screen width.
		webSettings.setDisplayZoomControls(false);
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		
		// Show progressbar while loading
		webView.setWebChromeClient(new WebChromeClient() {
			// Progress below 100 shows the bar if it is hidden, and 100 hides it; e.g. progress
			// 10, 60, 100 shows it once and hides it at the end.
			private int maxProgress = 100;
			
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (progress < maxProgress && progressBar.getVisibility() == View.GONE) {
	                progressBar.setVisibility(View.VISIBLE);
	            }
				
				if (progress >= maxProgress) progressBar.setVisibility(View.GONE);
			}
		});
		
		// Settings are loaded before AppSettings.location is read to build the URL.
		AppSettings.loadSettings();
		
		url = "http://" + AppSettings.location + "/privacypolicy";
		
		// An exception from loadUrl is only printed, and the screen stays open.
		try {
			webView.loadUrl(url);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		finishActivity();
		return true; 
	}
	
	/**
	 * After links have been followed, Back returns page by page and closes the screen only when no
	 * history is left.
	 */
	@Override
	public void onBackPressed() {
		// Go back if webView has backHistory, otherwise close activity
		if (webView.canGoBack()) 
        	webView.goBack();
        else 
        	super.onBackPressed();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.privacypolicy_menu, menu);
		return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = true;
		
		int id = item.getItemId();
		
		// Refresh reloads whatever page is current, which may be a linked page rather than the
		// policy.
		if (id == R.id.privacypolicy_refresh) 
			webView.reload();
		else if (id == android.R.id.home)
			finishActivity();
		else
			status = super.onOptionsItemSelected(item);
		
		return status;
    }
	
	// Mine functions
	private void finishActivity() {
		finish();
	}

}

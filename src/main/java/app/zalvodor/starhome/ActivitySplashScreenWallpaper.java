/*
 * Waits two seconds, then opens ActivitySplashGetData with a fade transition and finishes itself
 * so Back cannot return here. The launch is a delayed Runnable on a Handler, and onDestroy removes
 * all its pending callbacks, so leaving during the wait cancels the launch.
 */
package app.zalvodor.starhome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class ActivitySplashScreenWallpaper extends Activity {

	private final int splashDelay = 2000; // 2000 = 2 seconds
	private final Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		
		handler.postDelayed(new Runnable() {

            @Override
            public void run() {
            	startActivity(new Intent(ActivitySplashScreenWallpaper.this, ActivitySplashGetData.class));
        
                // finish this activity so user can't return by BACK-key
                ActivitySplashScreenWallpaper.this.finish();
            	overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }, splashDelay);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}

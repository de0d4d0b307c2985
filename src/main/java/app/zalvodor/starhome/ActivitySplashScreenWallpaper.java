package app.zalvodor.starhome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class ActivitySplashScreenWallpaper extends Activity {

	private final int splashDelay = 2000; // 2000 = 2 seconds
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		
		new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
            	startActivity(new Intent(ActivitySplashScreenWallpaper.this, ActivitySplashGetData.class));
        
                // finish this activity so user can't return by BACK-key
                ActivitySplashScreenWallpaper.this.finish();
            	overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }, splashDelay);
	}

}

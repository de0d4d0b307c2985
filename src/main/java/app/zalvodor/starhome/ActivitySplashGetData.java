/*
 * Behaves exactly like SplashActivity; onCreate only delegates to it.
 */
package app.zalvodor.starhome;

import android.os.Bundle;

public class ActivitySplashGetData extends SplashActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}

/*
 * Launcher entry point whose behaviour is inherited unchanged from HomeActivity.
 */
package app.zalvodor.starhome;

import android.os.Bundle;

public class MainActivity extends HomeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

}

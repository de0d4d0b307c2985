/*
 * Relays results that reach this ResultReceiver, on the given Handler, to one replaceable
 * callback. With no callback set, results are dropped, so setCallback(null) detaches the listener.
 */
package app.zalvodor.starhome;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class CallbackReceiver extends ResultReceiver {

	public ResultCallback callback;

	public interface ResultCallback {
		public void onResult(int resultCode, Bundle resultData);
	}

	public CallbackReceiver(Handler handler) {
		super(handler);
	}

	public void setCallback(ResultCallback tcallback) {
		this.callback = tcallback;
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		if (callback != null) {
			callback.onResult(resultCode, resultData);
		}
	}

}

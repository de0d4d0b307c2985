/*
 * Tells the server that the current customer viewed an item by posting the stored User_ID and the
 * iditem extra to itemupdateview.php. Nothing is sent when there is no network connection.
 */
package app.zalvodor.starhome;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import gf.zalvodor.starhome.data.HttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ServiceItemViewedCounter extends IntentService {

	private List<NameValuePair> params = new ArrayList<NameValuePair>(2);
	private String response = "";
	private HttpClient apiClient;

	public ServiceItemViewedCounter() {
		super(ServiceItemViewedCounter.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (AppUtils.isNetworkConnected(this)) {
			SharedPreferences syspref = getSharedPreferences("Client_Kontro",
					MODE_PRIVATE);
			apiClient = new HttpClient(this);

			// params is a field kept between intents, so it is cleared first; IntentService
			// handles one intent at a time, so reusing it does not mix requests.
			params.clear();
			// A missing id is sent as "0", because User_ID defaults to 0 and so does iditem.
			params.add(new BasicNameValuePair("pelangid", syspref.getInt(
					"User_ID", 0)
					+ ""));

			params.add(new BasicNameValuePair("itemid", intent.getIntExtra(
					"iditem", 0) + ""));

			response = apiClient.request(
					"http://" + AppSettings.location + "/androidphp/itemupdateview.php",
					2, params);

			// the server's answer is checked but not acted upon
			if (!AppUtils.isObjectNotFoundError(response)
					&& !AppUtils.isConnectTimeoutError(response)
					&& !response.trim().equals("0") && response.trim().equals("1")) {
			}
		}
	}

}

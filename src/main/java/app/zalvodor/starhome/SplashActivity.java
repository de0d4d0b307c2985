/*
 * Startup screen that fades in the logo, then fetches client data through
 * ServiceGetClientDataSetting and reacts to the result codes the service sends back. onCreate sets
 * up the views and settings and schedules fetchData 1.5 s later. fetchData starts the service with
 * a CallbackReceiver whose callback is this activity, so onResult runs for every progress or final
 * report. Code 12 either offers an app update or checks that all downloads succeeded. The other
 * final codes show a toast, or a dialog with retry, contact, continue or exit choices.
 * openMainScreen hands off to the main or login screen, and onDestroy drops the pending fetch and
 * detaches the callback.
 */
package app.zalvodor.starhome;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class SplashActivity extends BaseActivity implements
		CallbackReceiver.ResultCallback {
	protected FrameLayout mainLayout ;
	protected LinearLayout iconLayout ;
	protected ProgressBar progressBar;
	protected TextView statusText;
	
	/**
	 * Durations in milliseconds. The main layout fades in over longDelay/2 = 1000 ms. The icon
	 * appears after shortDelay, 500 ms, and fades in over mediumDelay, 1000 ms.
	 */
	protected final int longDelay = 2000 ;
	protected final int mediumDelay = 1000 ;
	protected final int shortDelay = 500;
	
	/**
	 * Kept so onDestroy can clear its callback. fetchData replaces it with a new receiver each
	 * time it starts the service.
	 */
	protected CallbackReceiver receiver;
	/**
	 * Only the delayed fetch is posted here, so onDestroy can cancel it without touching other
	 * handlers.
	 */
	protected final Handler fetchHandler = new Handler();
	
	@Override
	public void onResult(int resultCode, Bundle resultData) {
		switch (resultCode) {
			case 1:
				progressBar.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.VISIBLE);
				// A progress report shows the text sent under ToActivity_UpdateStatus, or a blank
				// line if it is absent.
				statusText.setText(resultData.getString("ToActivity_UpdateStatus", ""));
				break;
			case 11:
				progressBar.setVisibility(View.VISIBLE);
				// Busy without a message: only the spinner shows and the text is cleared.
				statusText.setVisibility(View.INVISIBLE);
				statusText.setText("");
				break;
			case 12:
				progressBar.setVisibility(View.INVISIBLE);
				statusText.setVisibility(View.INVISIBLE);
				statusText.setText("");

				// A requested update dialog takes priority, and the Kondisi check below runs only
				// when no update dialog is requested.
				if (resultData.getBoolean("showdialogUpdateApp", false)) {
					final DialogInterface.OnClickListener updateNow = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String PackageName = getPackageName();
							// Opens the store app by market URI and falls back to the web store
							// page when no activity handles that URI, then finishes the splash.
							try {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id="
												+ PackageName)));
							} catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://play.google.com/store/apps/details?id="
												+ PackageName)));
							}

							finish();
						}
					};
					final DialogInterface.OnClickListener updateLater = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openMainScreen();
						}
					};

					final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// The dialog can't be dismissed by back or by tapping outside, so the user
					// must press a button.
					builder.setCancelable(false);

					// A required update offers only Update. An optional one adds No, which
					// continues to the main screen.
					if (resultData.getBoolean("dialogWajibUpdateApp", false)) {
						builder.setMessage(
								getResources().getString(R.string.msg_appbutuhupdate))
								.setPositiveButton(getResources().getString(R.string.btn_update),
										updateNow);
					} else {
						builder.setMessage(
								getResources().getString(R.string.msg_adaversibaru))
								.setPositiveButton(getResources().getString(R.string.btn_update),
										updateNow)
								.setNegativeButton(getResources().getString(R.string.btn_no),
										updateLater);

					}

					final AlertDialog The_Dialog = builder.create();
					The_Dialog.show();
					The_Dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
							.setTextColor(
									getResources().getColor(
											R.color.alertdialog_grey));
				}
				else {
					int Kondisi = resultData.getInt("ToActivity_Kondisi", 0);
					// Only Kondisi 3 is handled, and any other value leaves the splash as it is.
					// Success needs no not-found flag, no timeout flag and all five download flags
					// true. For example, ldownload_htag false on its own leads to the failure
					// dialog.
					if (Kondisi == 3) { //Success
						final boolean lobj_notfound = resultData.getBoolean("ldownload_objectnotfound", false);
						final boolean lnet_timeout = resultData.getBoolean("ldownload_conntimeout", false);
						if (!lobj_notfound && !lnet_timeout && resultData.getBoolean("ldownload_kontro", false) && resultData.getBoolean("ldownload_kat",false) && resultData.getBoolean("ldownload_skat",false) && resultData.getBoolean("ldownload_htag",false) && resultData.getBoolean("ldownload_pelgroup",false)) {
							openMainScreen();
						}
						else {
							String dialogMessage = "";

							// Not-found is named in preference to a timeout, on its own line
							// before the general failure message. With neither flag set, only the
							// general message shows.
							if (lobj_notfound)
								dialogMessage = getResources().getString(R.string.msg_objnotfound) + "\n";
							else if (lnet_timeout)
								dialogMessage = getResources().getString(R.string.msg_conntimeout) + "\n";

							dialogMessage += getResources().getString(R.string.msg_getdatagagal);

							AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
							builder2
									.setMessage(dialogMessage)
									.setPositiveButton(getResources()
													.getString(R.string.btn_retry),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Retries the whole fetch with condition 1.
													fetchData(1);
												}
											});

							final AlertDialog The_Dialog2 = builder2.create();
							The_Dialog2.show();
						}
					}
				}
				break;
			case 13: // StringUpdateDB required ?
				progressBar.setVisibility(View.INVISIBLE);
				statusText.setVisibility(View.INVISIBLE);
				statusText.setText("");

				String StringError = resultData.getString("StringUpdateDB", "");
				// Removes a fixed server notice from the text, so only the remaining detail
				// follows the app's own message.
				StringError = StringError.replace("Anda mesti update database dulu (run setupdb.php)!<br>", "");

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder
						.setMessage(getResources().getString(R.string.msg_serverblmupdatesetupdb) + "\n" + StringError)
						.setPositiveButton(getResources()
								.getString(R.string.txt_hubungi),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										// Opens the contact dialog with the contact type and value
										// stored in preferences, each empty if absent.
										ContactDialog.newInstance(
												AppSettings.prefs.getString("About_HubungiType", ""), AppSettings.prefs.getString("About_HubungiValue", ""))
												.show(getSupportFragmentManager(), "");
									}
								});
				final AlertDialog The_Dialog = builder.create();
				The_Dialog.show();
				break;
			// Exit closes the splash, while contact leaves it open behind the contact dialog.
			case 14: // Versi Aplikasi Tidak diperkenankan !
				progressBar.setVisibility(View.INVISIBLE);
				statusText.setVisibility(View.INVISIBLE);
				statusText.setText("");

				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2
						.setMessage(getResources().getString(R.string.msg_appexphub))
						.setNegativeButton(getResources().getString(R.string.exit),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										finish();
									}
								})
						.setPositiveButton(getResources()
								.getString(R.string.txt_hubungi),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										ContactDialog.newInstance(
												AppSettings.prefs.getString("About_HubungiType", ""), AppSettings.prefs.getString("About_HubungiValue", ""))
												.show(getSupportFragmentManager(), "");
									}
								});
				final AlertDialog The_Dialog2 = builder2.create();
				The_Dialog2.show();
				The_Dialog2.getButton(DialogInterface.BUTTON_NEGATIVE)
						.setTextColor(
								getResources().getColor(
										R.color.alertdialog_grey));
				break;
			case 21:
				progressBar.setVisibility(View.INVISIBLE);
				statusText.setVisibility(View.INVISIBLE);
				statusText.setText("");

				// A generic error gets only a toast, and no retry is offered here.
				Toast.makeText(this,
						getResources().getString(R.string.error),
						Toast.LENGTH_LONG).show();
				break;
			case 22: // Network error timeout, internet resources available
				progressBar.setVisibility(View.INVISIBLE);
				statusText.setVisibility(View.INVISIBLE);
				statusText.setText("");

				AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
				builder3.setMessage(getResources().getString(R.string.msg_networkerror) + "\n"
								+ getResources().getString(R.string.msg_conntimeout))
								.setPositiveButton(getResources().getString(R.string.btn_retry),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Goes through retryFetch, which subclasses can
												// override to change how a retry starts.
												retryFetch();
											}
										});
				final AlertDialog The_Dialog3 = builder3.create();
				The_Dialog3.show();
				break;
			case 23: // No internet resources available
				progressBar.setVisibility(View.INVISIBLE);
				statusText.setVisibility(View.INVISIBLE);
				statusText.setText("");

				AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
				builder4
						.setMessage(getResources().getString(R.string.msg_tdkadakoneksi))
						.setPositiveButton(getResources().getString(R.string.btn_lanjut),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Continues to the main screen without new data.
										openMainScreen();
									}
								});
				final AlertDialog The_Dialog4 = builder4.create();
				The_Dialog4.show();
				break;
			case 24: // Object not found
				progressBar.setVisibility(View.INVISIBLE);
				statusText.setVisibility(View.INVISIBLE);
				statusText.setText("");

				AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
				// Shows the missing object's name, taken from the objectnotfound extra, in quotes.
				builder5
						.setMessage("'" + resultData.getString("objectnotfound", "") + "' " +
								getResources().getString(R.string.msg_objnotfoundinserver))
						.setPositiveButton(getResources()
								.getString(R.string.txt_hubungi),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										ContactDialog.newInstance(
												AppSettings.prefs.getString("About_HubungiType", ""), AppSettings.prefs.getString("About_HubungiValue", ""))
												.show(getSupportFragmentManager(), "");
									}
								});
				final AlertDialog The_Dialog5 = builder5.create();
				The_Dialog5.show();
				break;
			case 25: // Client server not available
				progressBar.setVisibility(View.INVISIBLE);
				statusText.setVisibility(View.INVISIBLE);
				statusText.setText("");

				AlertDialog.Builder builder6 = new AlertDialog.Builder(this);
				builder6
						.setMessage(getResources().getString(R.string.msg_clientservernotfound))
						.setNegativeButton(getResources().getString(R.string.exit),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										// Exit is the only choice when the client server is
										// unavailable.
										finish();
									}
								});
				final AlertDialog The_Dialog6 = builder6.create();
				The_Dialog6.show();
				break;
		}
	}
	
	/**
	 * If the service is already running, it is stopped and fetchData is called again with 1
	 * instead of the given kondisi. The recursion ends only once the service no longer reports
	 * running.
	 */
	protected void fetchData(int kondisi) {
		//Inisialisasi Callback
		if (!AppUtils.isServiceRunning(this, ServiceGetClientDataSetting.class)) {
			receiver = new CallbackReceiver(
					new Handler());
			receiver.setCallback(this);

			Intent IntBkgr = new Intent(this,
					ServiceGetClientDataSetting.class);
			// The receiver travels to the service inside the intent, and the service reports back
			// through it. ResultReceiver_From 1 and the condition go along as extras.
			IntBkgr.putExtra("receiver", receiver);
			IntBkgr.putExtra("ResultReceiver_From", 1);
			IntBkgr.putExtra("FromActivity_Kondisi", kondisi);
			startService(IntBkgr);
		} else {
			stopService(new Intent(this,
					ServiceGetClientDataSetting.class));
			fetchData(1);
		}
	}
	
	protected Animation createFadeIn(int durationmilisecond){
		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(durationmilisecond);
		// Accelerate interpolation keeps the start faint and speeds up towards full opacity.
		fadeIn.setInterpolator(new AccelerateInterpolator());
		
		return fadeIn;
	}
	
	/**
	 * Called after the views are found and before they are hidden and animated, so a subclass can
	 * adjust them here.
	 */
	protected void onPrepare(){
		//DO NOTHING...
	}

	protected void scheduleFetch(){
		// The fetch starts 500*3 = 1500 ms after onCreate. By then the 1000 ms main fade has
		// finished and the icon fade, begun at 500 ms, is ending.
		fetchHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				fetchData(1);
			}
		}, 500*3);
	}
	
	protected void openMainScreen(){
		AppSettings.loadSettings();
		
		// Nothing happens unless a non-blank location is stored, and in that case the splash stays
		// open.
		if (!AppSettings.location.trim().equals("")) {
			// Buka MainActivity
			Intent intent = new Intent(this, MainActivity.class);

			// Logged-in users go straight to the main screen, and so does any user when
			// Konfig_TipeDaftarPelanggan is 3. Others get the login screen with the stored email
			// prefilled.
			if (!AppUtils.isNotLoggedIn()) {
				startActivity(intent);
			}
			else {
				int TipeDaftarPelanggan = AppSettings.prefs.getInt("Konfig_TipeDaftarPelanggan",0);

				if (TipeDaftarPelanggan == 3)
					startActivity(intent);
				else {
					//Buka Activity login dulu...
					Intent loginIntent = new Intent(this, ActivityUserLogin.class);
					loginIntent.putExtra("FromActivity", 1);
					loginIntent.putExtra("pref_email", AppSettings.prefs.getString("User_Email", ""));
					startActivity(loginIntent);
				}
			}

			// In every branch here the splash closes after the hand-off, with a fade between the
			// screens.
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}
	
	protected void retryFetch() {
		fetchData(1);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// BaseActivity applies the theme here, so the theme is in place before the layout is
		// inflated.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splashgetdata);
		
		mainLayout = (FrameLayout)findViewById(R.id.ssa_mainlayout);
		iconLayout = (LinearLayout)findViewById(R.id.ssa_icon);
		progressBar = (ProgressBar)findViewById(R.id.ssa_loading_pb);
		statusText = (TextView)findViewById(R.id.ssa_statusinfo_tv);
		
		onPrepare();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop on, the layout extends under a transparent status bar.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
		// Everything starts hidden. Progress and status text appear only when onResult reports,
		// and the icon appears after its delay.
		statusText.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		iconLayout.setVisibility(View.INVISIBLE);
		
		mainLayout.startAnimation(createFadeIn(longDelay/2));
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				iconLayout.setVisibility(View.VISIBLE);
				iconLayout.startAnimation(createFadeIn(mediumDelay));
			}
		}, shortDelay);
		
		// BaseActivity initializes settings only on first run, but the splash does it on every
		// creation.
		AppSettings.initSettings(this);
		AppUtils.createImageDir(this);
		
		AppUtils.deleteOldFiles("Android/data/" + getPackageName() + "/gambar");
		
		scheduleFetch();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * A splash that is left or turned takes no more results: the pending fetch is dropped and the
	 * receiver no longer calls this activity.
	 */
	@Override
	public void onDestroy() {
		fetchHandler.removeCallbacksAndMessages(null);
		if (receiver != null)
			receiver.setCallback(null);
		super.onDestroy();
	}
}

/*
 * Collects stateless helpers: timestamp formatting, name lookups by row ID in SQLite tables,
 * locale setup, snackbars, toasts and dialogs, copying a cached image to the public download
 * folder, and checks of network, service, login, date and error-message state. The ID lookups
 * share one pattern: query the row whose _ID matches, read one column by name, close the cursor
 * and join the results. isNotLoggedIn reads AppSettings.prefs, so AppSettings.initSettings must
 * run first. createImageDir and saveImageToGallery share the folder Android/data/<package>/gambar
 * on external storage.
 */
package app.zalvodor.starhome;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AppUtils {
	/**
	 * Fourteen digits, year through second with no separators, in the default time zone;
	 * saveImageToGallery uses it to name copies.
	 */
	public static String currentTimestamp() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
	}

	/**
	 * Returns "" without querying when rowId is 0 or negative, and also when no row has that _ID;
	 * otherwise returns the named column of the first match.
	 */
	public static String getRowString(SQLiteDatabase db, String table, int rowId, String ColName) {
		String Result = "";

		if (rowId > 0) {
			Cursor cur = db.query(table, null, "_ID = "+rowId, null, null, null, null);

			if (cur.moveToFirst()) {
				int colNum = cur.getColumnIndex(ColName);
				Result = cur.getString(colNum);
			}

			cur.close();
		}

		return Result;
	}

	/**
	 * idStr is a '#'-separated list wrapped in '#', e.g. "#3#7#": dropping the first and last
	 * character gives "3#7", which splits to 3 and 7. Each positive ID with a matching row adds
	 * "#name", with two spaces between entries, giving "#A  #B". IDs of 0 and missing rows are
	 * skipped, and a part that is not an integer throws NumberFormatException.
	 */
	public static String getNamesFromIDStr(SQLiteDatabase db, String table, String idStr, String ColName) {
		String Result = "";

		if (!idStr.trim().equals("")) {
			String[] itemIDSplit = idStr.substring(1, idStr.length()-1).split("#");

			for (String idStr2 : itemIDSplit) {
				int id = Integer.parseInt(idStr2);

				if (id > 0) {
					Cursor cur = db.query(table, null, "_ID = "+id, null, null, null, null);

					if (cur.moveToFirst()) {
						int colNum = cur.getColumnIndex(ColName);
						Result += (Result.equals("") ? "" : "  ")+"#"+cur.getString(colNum);
					}

					cur.close();
				}
			}
		}

		return Result;
	}

	/**
	 * Same output format as getNamesFromIDStr but reads IDs from a list; an empty list returns "".
	 */
	public static String getNamesFromIDList(SQLiteDatabase db, String table, ArrayList<Integer> idList, String ColName) {
		String Result = "";
		int n = idList.size();

		if (n > 0) {
			for (int i = 0; i < n; i++) {
				int id = idList.get(i);
				if (id > 0) {
					Cursor cur = db.query(table, null, "_ID = "+id, null, null, null, null);

					if (cur.moveToFirst()) {
						int colNum = cur.getColumnIndex(ColName);
						Result += (Result.equals("") ? "" : "  ")+"#"+cur.getString(colNum);
					}

					cur.close();
				}
			}
		}

		return Result;
	}

	/**
	 * Reads the choice as a string from the default shared preferences, not AppSettings.prefs, and
	 * it must parse as an int: 2 selects English, and 1 or any other number selects Indonesian
	 * ("in").
	 */
	public static void setAppLocale(Context ctx) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		int languageChoice = Integer.parseInt(sharedPref.getString("Bahasa", "1"));

		String languageToLoad = "in";
		if (languageChoice == 1) {
			languageToLoad = "in";
		} else if (languageChoice == 2) {
			languageToLoad = "en";
		}

		Locale locale = new Locale(languageToLoad);
		// Sets both the JVM default locale and the context's resource configuration, so strings
		// loaded through ctx afterwards use the chosen language.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		ctx.getResources().updateConfiguration(config, null);
	}

    public static void showNoConnectionSnackbar(Context ctx, CoordinatorLayout coordinatorLayout) {
        final Snackbar snackbar = Snackbar.make(coordinatorLayout, ctx.getResources().getString(R.string.msg_tdkadakoneksi), Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

	/**
	 * Copies fileName from the gambar folder to Download/<app name>/IMG_<timestamp>.jpg and
	 * reports one of four outcomes with a toast: storage not writable, source missing, copy failed
	 * (the partial target is deleted) or saved.
	 */
	public static void saveImageToGallery(Context ctx, String fileName) {
		File sdcard = Environment.getExternalStorageDirectory();
		String packageName = ctx.getPackageName();
		String directoryPath = "/Download/" + ctx.getResources().getString(R.string.app_name);

		File fromFile = new File(sdcard.toString(), "Android/data/" + packageName + "/gambar/" + fileName);
		File toFileDirectory = new File(sdcard.toString(), directoryPath);

		// Created before the writable check, so the folder can exist even when no copy is made.
		if (!toFileDirectory.exists()) {
			toFileDirectory.mkdirs();
		}

		if (sdcard.canWrite()) {
			File toFile = new File(sdcard.toString(), directoryPath + "/IMG_" + currentTimestamp() + ".jpg");

			if (fromFile.exists()) {
				try {
					// try-with-resources closes both channels before the media broadcast is sent.
					try (FileChannel src = new FileInputStream(fromFile).getChannel();
						 FileChannel dst = new FileOutputStream(toFile).getChannel()) {
						dst.transferFrom(src, 0, src.size());
					}

					// From KitKat on, only the new file is scanned; older versions get a
					// media-mounted broadcast for the whole target folder instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri contentUri = Uri.fromFile(toFile);
						mediaScanIntent.setData(contentUri);
						ctx.sendBroadcast(mediaScanIntent);
					} else {
						ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
								Uri.parse("file://" + Environment.getExternalStorageDirectory() + directoryPath)));
					}

					Toast.makeText(ctx, ctx.getResources().getString(R.string.msg_imagesavedto)+" :\n" + directoryPath, Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					toFile.delete();
					Toast.makeText(ctx, ctx.getResources().getString(R.string.msg_simpangagal), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ctx, ctx.getResources().getString(R.string.msg_filenotexist), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(ctx, ctx.getResources().getString(R.string.msg_sdnotwriteable), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A null listener falls back to one that only cancels the dialog, so each button still
	 * dismisses it. setCancelable(false) makes back presses and outside taps do nothing, so a
	 * button must be chosen.
	 */
	public static void showYesNoDialog(Context ctx, String MsgText, DialogInterface.OnClickListener yesButtonListener, DialogInterface.OnClickListener noButtonListener) {
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		};

		AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(ctx);
		alertDlgBuilder.setMessage(MsgText);
		alertDlgBuilder.setCancelable(false);

		if (yesButtonListener != null) {
			alertDlgBuilder.setPositiveButton(ctx.getResources().getString(R.string.btn_yes), yesButtonListener);
		} else {
			alertDlgBuilder.setPositiveButton(ctx.getResources().getString(R.string.btn_yes), buttonListener);
		}

		if (noButtonListener != null) {
			alertDlgBuilder.setNegativeButton(ctx.getResources().getString(R.string.btn_no), noButtonListener);
		} else {
			alertDlgBuilder.setNegativeButton(ctx.getResources().getString(R.string.btn_no), buttonListener);
		}

		alertDlgBuilder.create().show();
	}

	// Show dialog box loginRequired
	public static void showLoginRequiredDialog(final Context ctx, final boolean FromMainRecreate) {
		// The negative button closes the dialog and does nothing else. The positive button opens
		// ActivityUserLogin with FromActivity 3 and the given recreate flag as extras.
		AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(ctx);

		alertDlgBuilder.setMessage(ctx.getResources().getString(R.string.msg_perlulogin))
				.setNegativeButton(ctx.getResources().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}).setPositiveButton(ctx.getResources().getString(R.string.login), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent activity = new Intent(ctx, ActivityUserLogin.class);
						activity.putExtra("FromActivity", 3);
						activity.putExtra("FROMMainActivityRecreate", FromMainRecreate);
						ctx.startActivity(activity);
					}
				});

		AlertDialog alertDlg = alertDlgBuilder.create();
		alertDlg.show();
		// Atribut for button
		Button btnNoOfDialog = alertDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
		// getButton returns the button only after show(), which is why the color is set
		// afterwards.
		btnNoOfDialog.setTextColor(ctx.getResources().getColor(R.color.alertdialog_grey));
	}

	// Method disableScrollBars
	public static void disableScrollBars(ScrollView sv) {
		sv.setVerticalScrollBarEnabled(false);
		sv.setHorizontalScrollBarEnabled(false);
	}

	// Method isServiceRunning
	public static boolean isServiceRunning(Context cntx, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) cntx.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; the match is on the fully qualified
		// class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares dates only. Today is formatted and reparsed to drop the time of day, and the
	 * argument is parsed from its start as yyyy-MM-dd, so a date-time string also works. Returns
	 * false when today is on or before that date and true when it is after; an unparseable
	 * argument is logged and counts as expired.
	 */
	public static boolean isDateExpired(String dateTime2BeChecked) {
		boolean result = true;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date todayDate = sdf.parse(sdf.format(new java.util.Date()));
			Date expiredDate = sdf.parse(dateTime2BeChecked);
			if (!todayDate.after(expiredDate)) {
				boolean before = todayDate.before(expiredDate);
				if (todayDate.equals(expiredDate) | before) {
					result = false;
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Takes the same '#'-wrapped input as getNamesFromIDStr but joins names with ", " and no '#',
	 * so "#3#7#" gives "A, B"; the result is also logged.
	 */
	public static String getCommaJoinedNames(SQLiteDatabase db, String table, String idStr, String ColName) {
		String result = "";

		if (!idStr.trim().equals("")) {
			String[] itemIDSplit = idStr.substring(1, idStr.length()-1).split("#");

			for (String idStr2 : itemIDSplit) {
				int id = Integer.parseInt(idStr2);
				if (id > 0) {
					Cursor cur = db.query(table, null, "_ID = "+id, null, null, null, null);

					if (cur.moveToFirst()) {
						int colNum = cur.getColumnIndex(ColName);
						result = result+(result.equals("") ? "" : ", ")+cur.getString(colNum);
					}

					cur.close();
				}
			}
		}

		Logger.log(result);

		return result;
	}

	// Method deleteOldFiles
	public static void deleteOldFiles(String packgdir) {
		File dir = new File(Environment.getExternalStorageDirectory(), packgdir);
		File[] listFile = dir.listFiles();
		// listFiles returns null when the folder is missing or is not a directory, and then
		// nothing is deleted.
		if (listFile != null) {
			long timeDiff = 60 * 60000; // 60 minutes

			for (File file : listFile) {
				// The threshold is twice timeDiff, so only files last changed more than 120
				// minutes (7,200,000 ms) ago are removed.
				if ((file.lastModified()+2 * timeDiff) < System.currentTimeMillis()) {
					file.delete();
				}
			}
		}
	}

	// Method isNotLoggedIn
	public static boolean isNotLoggedIn() {
		// Either check alone is enough: an ID of 0 or a blank email counts as logged out.
		return (AppSettings.prefs.getInt("User_ID", 0) == 0) | AppSettings.prefs.getString("User_Email", "").trim().equals("");
	}

	// Method isNetworkConnected
	public static boolean isNetworkConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// No active network gives null, which is treated as offline.
		if (networkInfo != null) {
			return networkInfo.isConnected();
		} else {
			return false;
		}
	}

	// Method to create directory for images
	public static void createImageDir(Context ctx) {
		// This is the folder that saveImageToGallery copies from; mkdirs also creates any missing
		// parent folders.
		File direct = new File(Environment.getExternalStorageDirectory().toString(),
				"Android/data/" + ctx.getPackageName() + "/gambar");

		if (!direct.exists()) {
			direct.mkdirs();
		}
	}

	// Method isValidEmail
	public static boolean isValidEmail(String emailAddress) {
		// Null or empty input is rejected before the pattern check runs.
		return !TextUtils.isEmpty(emailAddress) && android.util.Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
	}

	// Method ensureServiceRunning
	public static void ensureServiceRunning(Context ctx) {
		// Starts the service only when it is not already listed among running services.
		if (!isServiceRunning(ctx, ServicePelangLastActivity.class)) {
			Intent serviceIntent = new Intent(ctx, ServicePelangLastActivity.class);
			ctx.startService(serviceIntent);
		}
	}

	// Method isObjectNotFoundError
	public static boolean isObjectNotFoundError(String errMsg) {
		// Plain substring check on the error text; errMsg must not be null.
		return errMsg.contains("Object not found");
	}

	// Method isConnectTimeoutError
	public static boolean isConnectTimeoutError(String errMsg) {
		// Matches the exception class name wherever it appears in the text, so any message that
		// quotes that exception type counts.
		return errMsg.contains("org.apache.http.conn.ConnectTimeoutException");
	}
}

/*
 * Base for the app's activities that ties shared setup to the activity lifecycle. onCreate opens
 * the shared database, loads preferences once per process, runs first-run settings, sets the
 * locale and theme, then closes the database again. onResume reopens the database and reapplies
 * the locale, and onDestroy closes it. The helper, the database handle and AppSettings.prefs are
 * static, so every subclass instance shares them, and a close in one activity affects the handle
 * that all others hold. onPause and finish hide the soft keyboard, and onPause also refreshes the
 * launcher badge and the background service.
 */
package app.zalvodor.starhome;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

public class BaseActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Leaves dbHelper set after closing, so a later openDatabase reuses the same helper to get a
     * fresh handle.
     */
    public static void closeDatabase() {
        if (dbHelper != null)
            dbHelper.close();
    }

    protected static DatabaseHelper dbHelper;
    protected static SQLiteDatabase database;

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation only closes this activity, and goes through finish so the keyboard is
        // hidden too.
        finish();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openDatabase();
        // Must run before the first-run block and applyTheme, which both read AppSettings.prefs.
        initPrefs();

        // firstRun is static, so this runs once per process, in whichever activity is created
        // first.
        if (AppSettings.firstRun) {
            AppSettings.initSettings(this);
            AppSettings.firstRun = false;
        }

        AppUtils.setAppLocale(getApplicationContext());
        // Runs before any subclass calls setContentView after super.onCreate, so inflated views
        // get the chosen style.
        applyTheme();

        closeDatabase(); //RELEASE-kan DATABASE
    }

    protected void applyTheme() {
        int theme_id = R.style.MaterialIndigo;
        // Values 1 to 19 each pick a colour style. The default 5 gives Indigo, and so does any
        // value outside that range, e.g. 0 or 20.
        int theme_stored = AppSettings.prefs.getInt("Konfig_AllTheme", 5);
        if (theme_stored == 1) {
            theme_id = R.style.MaterialRed;
        } else if (theme_stored == 2) {
            theme_id = R.style.MaterialPink;
        } else if (theme_stored == 3) {
            theme_id = R.style.MaterialPurple;
        } else if (theme_stored == 4) {
            theme_id = R.style.MaterialDeepPurple;
        } else if (theme_stored == 5) {
            theme_id = R.style.MaterialIndigo;
        } else if (theme_stored == 6) {
            theme_id = R.style.MaterialBlue;
        } else if (theme_stored == 7) {
            theme_id = R.style.MaterialLightBlue;
        } else if (theme_stored == 8) {
            theme_id = R.style.MaterialCyan;
        } else if (theme_stored == 9) {
            theme_id = R.style.MaterialTeal;
        } else if (theme_stored == 10) {
            theme_id = R.style.MaterialGreen;
        } else if (theme_stored == 11) {
            theme_id = R.style.MaterialLightGreen;
        } else if (theme_stored == 12) {
            theme_id = R.style.MaterialLime;
        } else if (theme_stored == 13) {
            theme_id = R.style.MaterialYellow;
        } else if (theme_stored == 14) {
            theme_id = R.style.MaterialAmber;
        } else if (theme_stored == 15) {
            theme_id = R.style.MaterialOrange;
        } else if (theme_stored == 16) {
            theme_id = R.style.MaterialDeepOrange;
        } else if (theme_stored == 17) {
            theme_id = R.style.MaterialBrown;
        } else if (theme_stored == 18) {
            theme_id = R.style.MaterialGrey;
        } else if (theme_stored == 19) {
            theme_id = R.style.MaterialBlueGrey;
        }

        super.setTheme(theme_id);
    }
    
    
    @Override
    public void finish() {
        hideKeyboard();
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        hideKeyboard();
        // Pushes the count stored under ItemBaruTotal_Activity to the launcher icon badge each
        // time an activity pauses, or 0 if no count is stored.
        me.leolin.shortcutbadger.ShortcutBadger.applyCount(getApplicationContext(), AppSettings.prefs.getInt("ItemBaruTotal_Activity", 0));
        AppUtils.ensureServiceRunning(getApplicationContext());

        super.onPause();
    }
    
    @Override
    public void onResume() {
        // Reopens what onCreate closed, and reloads prefs if the static field is null again.
        openDatabase();
        initPrefs();

        AppUtils.setAppLocale(getApplicationContext());
        super.onResume();
    }

    @Override
    public void onDestroy() {
        closeDatabase();
        super.onDestroy();
    }

    public void openWallpaper() {
        Context context = getApplicationContext();
        Intent intent = new Intent(context,ActivitySplashScreenWallpaper.class);
        startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
    }

    
    public void initPrefs(){
        // Runs only while the static prefs is null, so settings, density and screen size load once
        // per process.
        if (AppSettings.prefs == null) {
            AppSettings.prefs = this.getSharedPreferences("Client_Kontro", MODE_PRIVATE);
            AppSettings.loadSettings();
            DisplayUtil.setDensity(this);
            DisplayUtil.loadScreenSize(this);
        }
    }
    
    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus()
                    .getWindowToken(), 0);
        }
    }
    
    public void openDatabase() {
        // The helper is created lazily. getWritableDatabase is called every time, so database
        // holds a usable handle even after a closeDatabase.
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(this);
        }

        database = dbHelper.getWritableDatabase();
    }
}

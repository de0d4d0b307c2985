/*
 * Runs the home screen: a toolbar and navigation drawer around a content frame that shows either
 * the category fragment or the hashtag fragment. onCreate sets the locale, restores which drawer
 * item and filter were active, reads two display flags from preferences and then calls initDrawer,
 * which wires the drawer and shows the fragment for the restored filter. onCreateOptionsMenu uses
 * those flags to show or hide the order and user-code items and fills the badges, which onResume
 * refreshes again once the menu exists. Drawer and toolbar items open other screens, several only
 * after a login check. Results from settings, the new-items list and the account screen can call
 * restartApp, which finishes this activity and relaunches MainActivity after a short delay.
 */
package app.zalvodor.starhome;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HomeActivity extends BaseActivity
        implements android.support.design.widget.NavigationView.OnNavigationItemSelectedListener, SearchDialogFragment.SearchListener {

    /**
     * A value of 1 shows the order-list items (orderListMode) or the user-code items
     * (userCodeMode); any other value hides them. They are set by loadConfig and read in
     * onCreateOptionsMenu.
     */
    private int orderListMode =0, userCodeMode= 0;
    /**
     * Both keys default to 0, so a missing setting hides the items. onCreate calls this before the
     * options menu is built, and the menu is the only place the flags are read.
     */
    private void loadConfig(){
        orderListMode =AppSettings.prefs.getInt("Konfig_AktifOrderList", 0);
        userCodeMode =AppSettings.prefs.getInt("Konfig_TampilKodeMember_MainAct", 0);
    }

    protected DrawerLayout drawerLayout;
    protected CoordinatorLayout coordinatorLayout;
    protected Toolbar toolbar;
    protected NavigationView navigationView;
    protected LinearLayout navHeader;
    protected TextView customerNameView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why refreshBadges checks it before
     * touching the toolbar badge.
     */
    protected Menu menu;

    /**
     * selectedNavItemId is the last drawer item handled; checkedFilterId is the content filter on
     * screen, set only to nav_kategori or nav_hashtags here. Both go into the saved state and are
     * read back in onCreate.
     */
    protected int selectedNavItemId, checkedFilterId;

    /* Handle Badge Menu menggunakan kustom layout */
    protected void setMenuBadge(int menuResId, int badgeValue){
        // The drawer item must have an action view containing coumnav_value_tv. A count of 0 or
        // less hides the label with INVISIBLE, so it keeps its space. There is no 99+ cap here: a
        // count of 150 shows "150".
        View actionView = navigationView.getMenu().findItem(menuResId).getActionView();
        TextView valueTV = ((TextView) actionView.findViewById(R.id.coumnav_value_tv));
        if(badgeValue > 0) {
            valueTV.setVisibility(View.VISIBLE);
            valueTV.setText(String.valueOf(badgeValue));
        } else {
            valueTV.setVisibility(View.INVISIBLE);
            valueTV.setText("");
        }
    }
    protected void hideNavScrollBar(NavigationView navigationView) {
        if (navigationView != null) {
            // The first child of a NavigationView is the NavigationMenuView that does the
            // scrolling, so turning its scroll bar off is what hides the bar. When either view is
            // null the method does nothing.
            NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);
            if (navigationMenuView != null) {
                navigationMenuView.setVerticalScrollBarEnabled(false);
            }
        }
    }



    /**
     * Each fragment is built once per activity instance and reused on every switch, so
     * showKategori and showHashtags set arguments only on their first use.
     */
    protected final KategoriFragment kategoriFragment = new KategoriFragment();
    protected final HashtagFragment hashtagFragment = new HashtagFragment();
    @Override
    public void onSearchSubmitted(String queryText) {
        // Opens the item list in filter mode 3 with the submitted text as the search query.
        Intent intent = new Intent(HomeActivity.this, ActivityItemList.class);
        intent.putExtra("filteritemkondisi", 3);
        intent.putExtra("searchtext", queryText);
        startActivity(intent);
    }

    @Override
    public void onSearchDismissed(String queryText) {
    }

    protected boolean pendingRefresh = false;
    protected android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();


    /**
     * onCreate has to assign toolbar and restore checkedFilterId before this runs, because the
     * drawer toggle is bound to the toolbar and the restored filter picks the first fragment.
     */
    protected void initDrawer() {
        drawerLayout =  findViewById(R.id.mainact_drawer_layout);
        coordinatorLayout =  findViewById(R.id.mainact_cl);
        navigationView =  findViewById(R.id.mainact_nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Force hidden vertical scroll bar
        navigationView.setVerticalScrollBarEnabled(false);
        hideNavScrollBar(navigationView);

        // Finds the header views inside the first header layout. The customer name is filled from
        // preferences but stays invisible, so it still takes up its space.
        final View headerLayout = navigationView.getHeaderView(0);
        navHeader = headerLayout.findViewById(R.id.mainnh_main);
        customerNameView = headerLayout.findViewById(R.id.mainnh_custname);
        customerNameView.setText(AppSettings.prefs.getString("RegisterTo", ""));
        customerNameView.setVisibility(View.INVISIBLE);
        // Go to about activity when user clicks on the header
        navHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, ActivityAbout.class));
            }
        });

        // Runs the item-selected listener for the restored filter (kategori or hashtags) only, so
        // a restore never repeats an item that opens another screen.
        navigationView.setCheckedItem(checkedFilterId);
        // Because setCheckedItem has just checked the item, the listener skips its own fragment
        // swap. It still sets selectedNavItemId and closes the drawer, and the explicit show call
        // below places the fragment.
        navigationView.getMenu().performIdentifierAction(checkedFilterId, 0);

        /* Default awal Kategori, sambungkan Drawer dengan Toolbar */
        if (checkedFilterId == R.id.nav_hashtags) {
            showHashtags();
        } else {
            // Any other restored value, including 0 when the saved state lacks the key, falls back
            // to categories.
            showKategori();
        }
        // The toggle gives the toolbar its drawer icon. syncState matches that icon to whether the
        // drawer is open or closed.
        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.blank, R.string.blank);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        /** When logged in, ensure the service alarm is running */
        if(!AppUtils.isNotLoggedIn())
            AppUtils.ensureServiceRunning(getApplicationContext());

        // Starts the alarm service on every drawer setup, logged in or not, with the DonShowNotif
        // extra set to true.
        startService(new Intent(this, ServiceAlarmSet.class).putExtra("DonShowNotif",true));
    }

    /**
     * Needs a non-null menu; it is called from onCreateOptionsMenu and from refreshBadges after
     * that check. The order item uses a custom action view, so clicks on it do not reach
     * onOptionsItemSelected, and the listener attached here handles them instead.
     */
    protected void refreshOrderBadge(){

        // Setup order badge using custom layout
        final View viewOrderBadge = menu.findItem(R.id.mamenu_orderlist).getActionView();
        TextView orderVal_TV = ((TextView) viewOrderBadge.findViewById(R.id.coumtbar_value_tv));
        viewOrderBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(AppUtils.isNotLoggedIn()) {
                    AppUtils.showLoginRequiredDialog(HomeActivity.this, true);
                    return;
                }

                startActivity(new Intent(HomeActivity.this, ActivityOrderList.class));
            }
        });

        // The database is opened only for this row count and closed again after the cursor.
        openDatabase();
        // Refresh and format badge
        Cursor countCur = database.query("T_ORDERLIST_TEMP", new String[]{"_ID"}, null, null, null, null, null);
        // The toolbar badge is capped and the drawer badge is not: 120 temporary order rows show
        // "99+" on the toolbar and "120" in the drawer.
        int countVal = countCur.getCount();
        if(countVal>0) {
            orderVal_TV.setVisibility(View.VISIBLE);
            orderVal_TV.setText(countVal>99 ? "99+" : String.valueOf(countVal));
        } else {
            orderVal_TV.setVisibility(View.INVISIBLE);
            orderVal_TV.setText("");
        }
        setMenuBadge(R.id.nav_orderlist, countVal);
        countCur.close();
        closeDatabase();
    }
    /**
     * Does nothing until the options menu exists. The new-items badge comes from the
     * ItemBaruTotal_Activity preference, which defaults to 0 and so hides the badge.
     */
    protected void refreshBadges(){

        if(menu!=null) {
            refreshOrderBadge();
            int itemBaruTotal = AppSettings.prefs.getInt("ItemBaruTotal_Activity", 0);
            setMenuBadge(R.id.nav_new, itemBaruTotal);
        }
    }

    protected void showKategori(){
        // The arguments carry the header text and the isfragkategori flag. They are set only once,
        // since the same fragment instance is replaced into the frame on every switch.
        if(kategoriFragment.getArguments()==null) {
            Bundle args = new Bundle();
            args.putString("header", getResources().getString(R.string.kategori));
            args.putBoolean("isfragkategori", true);
            kategoriFragment.setArguments(args);
        }
        fragmentManager.beginTransaction()
                .replace(R.id.mainap_content_fl, kategoriFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }
    protected void showHashtags(){
        // An empty bundle is enough to mark the arguments as set, so later calls skip this block.
        if(hashtagFragment.getArguments()==null) {
            Bundle args = new Bundle();
            hashtagFragment.setArguments(args);
        }
        fragmentManager.beginTransaction()
                .replace(R.id.mainap_content_fl, hashtagFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Request codes 1 (settings), 2 (new items) and 3 (account) match the cases in
        // onActivityResult. The filter items swap content only when they are not already checked,
        // so tapping the current filter does not rebuild its fragment.
        selectedNavItemId = item.getItemId();
        if (selectedNavItemId == R.id.nav_new) {
            Intent intent = new Intent(this, ActivityItemList.class);
            intent.putExtra("filteritemkondisi", 4);
            startActivityForResult(intent, 2);
        } else if (selectedNavItemId == R.id.nav_kategori) {
            if(!item.isChecked()) {
                checkedFilterId = selectedNavItemId;
                showKategori();
            }
        } else if (selectedNavItemId == R.id.nav_hashtags) {
            if(!item.isChecked()) {
                checkedFilterId = selectedNavItemId;
                showHashtags();
            }
        } else if (selectedNavItemId == R.id.nav_useraccount) {
            if(AppUtils.isNotLoggedIn()) {
                AppUtils.showLoginRequiredDialog(this, true);
            } else {
                startActivityForResult(new Intent(this, ActivityUserAccount.class), 3);
            }
        } else if (selectedNavItemId == R.id.nav_usercode) {
            if(AppUtils.isNotLoggedIn()) {
                AppUtils.showLoginRequiredDialog(this, true);
            } else {
                startActivity(new Intent(this, ActivityUserCodeBarcode.class));
            }
        } else if (selectedNavItemId == R.id.nav_orderlist) {
            if(AppUtils.isNotLoggedIn()) {
                AppUtils.showLoginRequiredDialog(this, true);
            } else {
                startActivity(new Intent(this, ActivityOrderList.class));
            }
        } else if (selectedNavItemId == R.id.nav_historyorder) {
            if(AppUtils.isNotLoggedIn()) {
                AppUtils.showLoginRequiredDialog(this, true);
            } else {
                startActivity(new Intent(this, ActivityOrderHistory.class));
            }
        } else if (selectedNavItemId == R.id.nav_shareapp) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The shared text is a store link built from this app's package name.
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Download App : https://play.google.com/store/apps/details?id=" + getPackageName());
            startActivity(Intent.createChooser(shareIntent, "Share :"));
        } else if (selectedNavItemId == R.id.nav_help) {
            startActivity(new Intent(this, ActivityHelp.class));
        } else if (selectedNavItemId == R.id.nav_setting) {
            startActivityForResult(new Intent(this, ActivitySettings.class), 1);
        } else if (selectedNavItemId == R.id.nav_about) {
            startActivity(new Intent(this, ActivityAbout.class));
        }

        // The drawer closes after every item, including those that stop at the login dialog.
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each case restarts the app only for RESULT_OK together with a true boolean extra. Case 2
        // also requires the category filter to be on screen.
        switch(requestCode) {



            case 1: {
                if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("SETTING_CHANGELANGUAGE", false)) {
                    restartApp();
                }

                break;
            }

            case 2: {
                if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("HideTerbaru_Adapter", false)
                        && checkedFilterId == R.id.nav_kategori) {
                    restartApp();
                }
                break;
            }

            case 3: {

                if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("Change_PelangGrup", false)) {
                    restartApp();
                }

                break;
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Order of handling: close an open drawer first, then bring hashtags back to categories,
        // then let the category fragment consume the press, and only then ask whether to exit.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (checkedFilterId == R.id.nav_hashtags) {
            // Leaving hashtags puts both ids back to categories and checks that drawer item, so
            // the saved state matches what is on screen.
            selectedNavItemId = checkedFilterId = R.id.nav_kategori;
            navigationView.setCheckedItem(R.id.nav_kategori);
            showKategori();
        } else if (checkedFilterId == R.id.nav_kategori && kategoriFragment.handleBackPressed()) {
            // Handled by the fragment
        } else if (checkedFilterId == R.id.nav_hashtags && hashtagFragment.handleBackPressed()) {
            // Handled by the fragment
        } else {
            confirmExit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The locale is applied before super.onCreate and setContentView so that the layout and
        // strings load in the configured language.
        AppUtils.setAppLocale(getApplicationContext());

        super.onCreate(savedInstanceState);

        // From API 21, the window draws the system bar background itself and the status bar is
        // made transparent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Draw the system bar background with a transparent status bar
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.main_activity);

        // Setup Toolbar
        toolbar =  findViewById(R.id.mainap_toolbar);
        // setLogo adds the logo view. The click listener below reaches it as getChildAt(0), so it
        // relies on the logo being the toolbar's first child.
        toolbar.setLogo(R.mipmap.ic_launcher);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // Open About App when click logo
        toolbar.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, ActivityAbout.class));
            }
        });

        if (savedInstanceState == null) {
            // A fresh start opens on categories. A recreated activity gets back the ids written by
            // onSaveInstanceState.
            selectedNavItemId = checkedFilterId = R.id.nav_kategori;
        } else {
            selectedNavItemId = savedInstanceState.getInt("navItemId");
            checkedFilterId = savedInstanceState.getInt("navItemId_filterchecked");
        }

        // Loads the display flags before initDrawer and before the options menu reads them.
        loadConfig();

        initDrawer();



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mainactivity_menu, menu);
        // The menu is kept first so that refreshOrderBadge below and later refreshBadges calls can
        // reach the toolbar badge.
        this.menu = menu;

        menu.findItem(R.id.mamenu_orderlist).setVisible(orderListMode ==1);
        navigationView.getMenu().findItem(R.id.nav_orderlist).setVisible(orderListMode ==1);
        navigationView.getMenu().findItem(R.id.nav_historyorder).setVisible(orderListMode ==1);

        this.menu.findItem(R.id.mamenu_kodeuser).setVisible(userCodeMode ==1);
        navigationView.getMenu().findItem(R.id.nav_usercode).setVisible(userCodeMode ==1);


        // Runs here because onResume can come before the menu exists, in which case refreshBadges
        // skipped the badges.
        refreshOrderBadge();

        int itemBaruTotal = AppSettings.prefs.getInt("ItemBaruTotal_Activity", 0);
        setMenuBadge(R.id.nav_new, itemBaruTotal);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The refresh, search and user-code ids all return true; only other ids go to the
        // superclass.
        if (id == R.id.mamenu_refresh) {
            // Refresh has no action here
        } else if (id == R.id.mamenu_search) {
            // Opens the search dialog with an empty starting query.
            SearchDialogFragment.newInstance("").show(this.getSupportFragmentManager(), "");
        } else if (id == R.id.mamenu_kodeuser) {
            if(AppUtils.isNotLoggedIn()) {
                AppUtils.showLoginRequiredDialog(this, true);
            } else {
                startActivity(new Intent(this, ActivityUserCodeBarcode.class));
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResume() {
        // On each return to this screen, the order and new-items counts are read again so the
        // badges match.
        refreshBadges();

        super.onResume();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones onCreate reads.
        outState.putInt("navItemId", selectedNavItemId);
        outState.putInt("navItemId_filterchecked", checkedFilterId);
    }

    protected void restartApp() {
        // This activity finishes at once, and the Handler posts the MainActivity start to this
        // thread's looper 100 ms later.
        int delay = 100;
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(HomeActivity.this, MainActivity.class));
            }
        };
        handler.postDelayed(runnable, delay);
        finish();
    }

    protected void confirmExit() {
        // "Yes" finishes this activity and "No" only cancels the dialog.
        AlertDialog.Builder confirm = new AlertDialog.Builder(this);
        confirm.setMessage(getResources().getString(R.string.msg_exitapp))
                .setNegativeButton(getResources().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });

        AlertDialog alert = confirm.create();
        alert.getWindow().getAttributes().windowAnimations = R.style.DialogExitAnimation;
        alert.show();

        // The button is looked up after show(), because AlertDialog creates its buttons only when
        // the dialog is shown.
        Button negativeBtn = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeBtn.setTextColor(getResources().getColor(R.color.alertdialog_grey));
    }

}

/*
 * Shows a paged list of items fetched from the server, filtered by category, hashtag set, search
 * text or the latest-items mode (filterType 4), with the filter taken from the launch intent
 * extras. Every load path ends in loadItems: first open, scrolling near the end, swipe refresh,
 * the sort checkboxes, a submitted search, the refresh menu and retry snackbars. loadItems starts
 * a fresh LoadItemsTask. The task reads the activity's shared filter, sort and paging fields to
 * build the POST request. It fills local names from SQLite in the background and then appends to
 * the adapter on the UI thread, advancing loadOffset. Leaving the screen returns hideTerbaru to
 * the caller as a result extra.
 */
package app.zalvodor.starhome;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import gf.zalvodor.starhome.data.HttpClient;
import gf.zalvodor.starhome.data.ItemClickAttacher;
import gf.zalvodor.starhome.data.JsonArrayWrapper;
import gf.zalvodor.starhome.data.JsonResponse;
import gf.zalvodor.starhome.data.PageScrollListener;
import gf.zalvodor.starhome.data.PermissionUtils;

/**
 * Layar daftar item
 */
public class ActivityItemList extends BaseActivity implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback, SearchDialogFragment.SearchListener {
    /**
     * Both storage permissions are always requested together, with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private CoordinatorLayout rootLayout;
    private Toolbar toolbar;
    private FrameLayout contentFrame;
    private TextView headerText;
    private CheckBox sortLikeCheck, sortViewCheck, sortCommentCheck;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ItemListAdapter adapter;
    private Snackbar snackbar;
    private LoadItemsTask loadTask;
    private Intent launchIntent;
    private boolean isKategoriFilter = true;
    /**
     * filterType comes from the "filteritemkondisi" extra and is sent as "filterby": 1 category, 2
     * hashtag, 3 search, 4 latest list; categoryId and subCategoryId matter only for type 1.
     */
    private int categoryId = 0, subCategoryId = 0, filterType;
    private ArrayList<Integer> hashtagIds = new ArrayList<>();
    private boolean isAndMode = true;
    /**
     * searchText is sent only for type 3 and lastUpdate (as DLU_terbaru) only for type 4;
     * searchText also pre-fills the search dialog.
     */
    private String searchText = "", lastUpdate = "";
    /**
     * filterDefaultType and filterKategoriType share the value 1, so the category filter is the
     * default; the latest list has no named constant and is tested as the literal 4.
     */
    private final int filterDefaultType = 1, filterKategoriType = 1, filterHashtagType = 2, filterSearchType = 3;
    /**
     * loadOffset counts items already appended and is sent as "start"; totalCount is the server's
     * TAllRec. For example, with 25 records and limit 10, offsets go 0, 10, 20, 25, and at 25
     * loadItems stops starting tasks.
     */
    private int sortMode = 0, loadOffset = 0, loadLimit = 10, totalCount = 0;
    /**
     * isLoading blocks scroll-triggered loads while one is pending; isRefreshing makes the task
     * request from 0 and replace the adapter; hideTerbaru is passed back on close.
     */
    private boolean isLoading = false, isRefreshing = false, hideTerbaru = false, permissionFirstTime;
    /**
     * Sort codes are sent as "sortmostby"; sortMode 0 means no sort checkbox is checked.
     */
    private final int sortLikeType = 1, sortViewType = 2, sortCommentType = 3;
    /**
     * Stays null until the first item click, which sets it to false and records clickedPosition.
     */
    private Boolean clickedFlag = null;
    private int clickedPosition = 0;

    private void closeWithResult() {
        //Cancel task asinkron
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            // A cancelled AsyncTask skips onPostExecute, so the progress bar that onPostExecute
            // would normally hide is hidden here instead.
            loadTask.cancel(true);
            progressBar.setVisibility(View.GONE);
        }

        Intent data = new Intent();
        //untuk me-refresh list Terbaru, deteksi bahwa adapter sudah berisi list Terbaru atau bukan
        data.putExtra("HideTerbaru_Adapter", hideTerbaru);
        // RESULT_OK is set on every exit path (back, up and the home menu item), so the caller
        // always receives the HideTerbaru_Adapter flag.
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Cek izin eksternal storage
     */
    private void checkStoragePermissions() {
        // Defaults to true, so the very first check on a fresh install takes the direct-request
        // branch.
        permissionFirstTime = AppSettings.prefs.getBoolean("PermissionFirstTime_Storage", true);
        // The non-short-circuit | evaluates both checks; the result is true if either storage
        // permission is missing.
        boolean notGranted = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED | android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

        //izin ditolak ?
        if (notGranted) {
            //Apakah pernah ditolak sebelumnya ?
            if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) && !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //Saat pertama kali membuka aplikasi ?
                if (permissionFirstTime) {
                    // When neither rationale flag is set, this is either the first request or a
                    // permanent denial; the stored flag separates the two. It is written false
                    // before requesting, so a later pass here with permission still missing shows
                    // the App Info dialog instead.
                    SharedPreferences.Editor editor = AppSettings.prefs.edit();
                    editor.putBoolean("PermissionFirstTime_Storage", false);
                    editor.commit();

                    // Request code 1 is the one onRequestPermissionsResult handles; any other code
                    // goes to the superclass.
                    android.support.v4.app.ActivityCompat.requestPermissions(this, storagePermissions, 1);//Langsung request Permission
                } else {
                    //Alert dialog keterangan penggunaan izin
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    // The message joins two string resources with a newline; the negative button
                    // only dismisses the dialog.
                    builder.setMessage(getResources().getString(R.string.permission_allowinappinfomsgstorage) + "\n" + getResources().getString(R.string.permission_allowinappinfopermission)).setNegativeButton(getResources().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Tutup saja dialog
                        }
                    }).setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Arahkan user ke App Info
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // Opens this package's system App Info page, where the user can grant
                            // the permission by hand because the system no longer shows the
                            // prompt.
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }
                    });

                    android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();
                    // getButton returns a button only after show(), so the grey negative text
                    // color must be applied after the dialog is displayed.
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.alertdialog_grey));
                }
            } else {
                //Alert dialog untuk request manual izin ketika tetap ingin memilih TIDAK ATAU DECLINE
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                // A rationale flag is true after an ordinary denial, so the system prompt can
                // still appear; OK asks again with the same request code.
                builder.setTitle(R.string.permission_denied).setMessage(getResources().getString(R.string.permission_msgstorage) + "\n" + getResources().getString(R.string.permission_msgwarning)).setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        android.support.v4.app.ActivityCompat.requestPermissions(ActivityItemList.this, storagePermissions, 1);
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Deteksi apakah list yang ditampilkan ialah list Terbaru atau bukan
     */
    private void updateHideFlag() {
        // True for the latest list (type 4) or for the category filter set to the value_pilihsemua
        // id. This is the same condition under which the task resets ItemBaruTotal_Activity.
        hideTerbaru = filterType == 4 || (filterType == filterDefaultType && categoryId == getResources().getInteger(R.integer.value_pilihsemua));
    }

    /**
     * Mereset sorting dengan uncheck semua checkbox
     */
    private void clearSortSelection() {
        // setChecked fires checkedListener (text recolor) but not the click listeners, so clearing
        // the boxes here never triggers a reload by itself.
        sortLikeCheck.setChecked(false);
        sortViewCheck.setChecked(false);
        sortCommentCheck.setChecked(false);
        sortMode = 0;
    }

    /**
     * Lakukan reset & Reload otomatis tanpa klik refresh
     */
    private void resetAndReload() {
        // Cancels an in-flight load and clears both flags. Without this, a cancelled task would
        // leave isLoading true forever, since its onPostExecute never runs.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            progressBar.setVisibility(View.GONE);
            isLoading = false;
            isRefreshing = false;
            swipeRefresh.setRefreshing(isRefreshing);
        }
        // A new adapter replaces the old one instead of emptying it, so a late-finishing task
        // cannot append into the list now on screen.
        adapter = new ItemListAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.clear();

        // Restarts paging from the first page of 10 while keeping the current sortMode, because
        // this is what the sort checkboxes call after choosing a sort.
        loadOffset = 0;
        loadLimit = 10;
        loadItems();
    }

    /**
     * Reset dan lakukan reload otomatis
     */
    private void reloadList() {
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            progressBar.setVisibility(View.GONE);
            isLoading = false;
            isRefreshing = false;
            swipeRefresh.setRefreshing(isRefreshing);
        }
        adapter = new ItemListAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.clear();

        // Unlike resetAndReload, this also drops the sort choice, so the reloaded list comes back
        // unsorted.
        clearSortSelection();
        loadOffset = 0;
        loadLimit = 10;
        loadItems();
    }

    /**
     * Mulai load items secara asynctask
     */
    private void loadItems() {
        // Set before the network check so the scroll listener cannot queue a second load
        // meanwhile; the offline branch clears it again.
        isLoading = true;
        if (AppUtils.isNetworkConnected(this)) {
            //semua data sudah dimuat, kecuali sedang refresh
            if (loadOffset > 0 && loadOffset == totalCount) {
                if (!isRefreshing) return;
            }
            loadTask = null;
            // An AsyncTask instance can execute only once, so each load creates a new task.
            loadTask = new LoadItemsTask(this);
            loadTask.execute();
        } else {//No connection
            if (snackbar != null) {
                snackbar.dismiss();//Hide previous snackbar from view to prevent multiple snackbar
            }
            // The indefinite snackbar stays until dismissed or replaced. Retry simply calls
            // loadItems again, which re-checks connectivity.
            snackbar = Snackbar.make(rootLayout, getResources().getString(R.string.msg_tdkadakoneksi), Snackbar.LENGTH_INDEFINITE).setAction(getResources().getString(R.string.btn_retry), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadItems();
                }
            });
            snackbar.show();
            isLoading = false;
        }
    }

    /**
     * Switches the list to search mode with the new keyword. It cancels any load, swaps in an
     * empty adapter, clears sorting and reloads from offset 0.
     */
    @Override
    public void onSearchSubmitted(String kataKunci) {
        //LOADING SEARCH RESULT
        //cancel loading
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            progressBar.setVisibility(View.GONE);
            isLoading = false;
            isRefreshing = false;
            swipeRefresh.setRefreshing(isRefreshing);
        }
        adapter = new ItemListAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.clear();
        //reset variables & re-value them
        filterType = filterSearchType;
        clearSortSelection();
        loadOffset = 0;
        loadLimit = 10;
        searchText = kataKunci;
        // The title shows the keyword in the same "search : text" form that onCreate uses for a
        // search launch.
        toolbar.setTitle(getResources().getString(R.string.search) + " : " + searchText);
        loadItems();
    }

    /**
     * Keeps the text typed into a dismissed dialog, so the next dialog opened from the menu starts
     * with it. The current list is not reloaded.
     */
    @Override
    public void onSearchDismissed(String kataKunci) {
        searchText = kataKunci;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation also goes through closeWithResult so the caller gets the same result as
        // with back.
        closeWithResult();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    data.getIntExtra("adapterposition", 0);
                    if (clickedFlag != null) {
                    }
                }
                break;
            // Request code 3 is the map screen launched from the menu; when it returns the refresh
            // flag, the list is reloaded without sorting.
            case 3:
                if (resultCode == RESULT_OK) {
                    if (data.getBooleanExtra("itemlistactivity_refreshlist", false)) {
                        reloadList();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed through closeWithResult so a running load is cancelled and the result
        // extra is set before finishing.
        closeWithResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared root layout provides the toolbar and an empty frame; this screen's content is
        // inflated into that frame next.
        setContentView(R.layout.root_activity);

        //toolbar, root layout, content frame
        rootLayout = (CoordinatorLayout) findViewById(R.id.rootact_cl);
        toolbar = (Toolbar) findViewById(R.id.toolbar_act);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        contentFrame = (FrameLayout) findViewById(R.id.rootact_content);
        // Inflated with a null parent and then added to the frame, so the ids below are looked up
        // only after this addView.
        contentFrame.addView(getLayoutInflater().inflate(R.layout.content_itemlist, null));

        headerText = (TextView) findViewById(R.id.citeml_header);
        sortLikeCheck = (CheckBox) findViewById(R.id.citeml_sortmostlike_cb);
        sortViewCheck = (CheckBox) findViewById(R.id.citeml_sortmostview_cb);
        sortCommentCheck = (CheckBox) findViewById(R.id.citeml_sortmostcomment_cb);
        progressBar = (ProgressBar) findViewById(R.id.citeml_recyclerviewprogress);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.citeml_swipeRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.citeml_recyclerview);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        launchIntent = getIntent();
        // A missing extra falls back to 1, the category filter.
        filterType = launchIntent.getIntExtra("filteritemkondisi", filterDefaultType);
        sortMode = 0;

        if (filterType == filterDefaultType) {//Kategori
            toolbar.setTitle(launchIntent.getStringExtra("namatitle"));
            isKategoriFilter = launchIntent.getBooleanExtra("isfkat", true);
            categoryId = launchIntent.getIntExtra("idkat", 0);
            subCategoryId = launchIntent.getIntExtra("idskat", 0);
        } else if (filterType == filterHashtagType) {//Hashtag
            // An empty title extra is replaced by the generic hashtag string.
            toolbar.setTitle(launchIntent.getStringExtra("namatitle").equals("") ? getResources().getString(R.string.hashtag) : launchIntent.getStringExtra("namatitle"));
            // hashtagIds is replaced by the launch list and later sent as a JSON-like "records"
            // array.
            hashtagIds = launchIntent.getIntegerArrayListExtra("al_hashtag");
            isAndMode = launchIntent.getBooleanExtra("is_and", true);
        } else if (filterType == filterSearchType) {//Cari
            searchText = launchIntent.getStringExtra("searchtext");
            toolbar.setTitle(getResources().getString(R.string.search) + " : " + searchText);
        } else if (filterType == 4) {//Terbaru_Adapter
            toolbar.setTitle(getResources().getString(R.string.txt_terbaru));
            // The stored last-update value for the latest list, with
            // AppSettings.lastUpdateItemBaruActivity when the preference is absent.
            lastUpdate = AppSettings.prefs.getString("LastUpdate_ItemBaruActivity", AppSettings.lastUpdateItemBaruActivity);
        }

        // One shared listener recolors each checkbox's text on any check change, including changes
        // made by code.
        sortLikeCheck.setOnCheckedChangeListener(checkedListener);
        sortViewCheck.setOnCheckedChangeListener(checkedListener);
        sortCommentCheck.setOnCheckedChangeListener(checkedListener);

        // The three sort boxes act like one exclusive choice. Clicking Like unchecks the other two
        // and sets sortMode to 1, or to 0 if Like was just unchecked, and then reloads with that
        // sort.
        sortLikeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortViewCheck.setChecked(false);
                sortCommentCheck.setChecked(false);
                sortMode = sortLikeCheck.isChecked() ? sortLikeType : 0;
                resetAndReload();
            }
        });

        sortViewCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortLikeCheck.setChecked(false);
                sortCommentCheck.setChecked(false);
                sortMode = sortViewCheck.isChecked() ? sortViewType : 0;
                resetAndReload();
            }
        });

        sortCommentCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortLikeCheck.setChecked(false);
                sortViewCheck.setChecked(false);
                sortMode = sortCommentCheck.isChecked() ? sortCommentType : 0;
                resetAndReload();
            }
        });

        // Shown before the delayed first load; each task hides it again in onPostExecute.
        progressBar.setVisibility(View.VISIBLE);
        swipeRefresh.setColorSchemeResources(R.color.Red_500, R.color.Blue_500, R.color.Green_500, R.color.Yellow_500);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set first so the task requests from start 0 and so loadItems skips its
                // end-of-list check. loadOffset is left as is and is rebuilt in onPostExecute.
                isRefreshing = true;
                if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    loadTask.cancel(true);
                    progressBar.setVisibility(View.GONE);
                    isLoading = false;
                }
                clearSortSelection();
                loadItems();
            }
        });

        // Each click looks up its item in the current adapter field, so the listener keeps working
        // after the adapter is swapped.
        adapter = new ItemListAdapter(this);
        recyclerView.setAdapter(adapter);
        ItemClickAttacher.addTo(recyclerView).setOnItemClickListener(new ItemClickAttacher.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View view) {
                clickedFlag = false;
                clickedPosition = position;

                /*cek apakah item ini memiliki tautan (link)
                 *jika ya, arahkan user ke layar Tautan
                 */
                String link = adapter.items.get(position).linkUrl.trim();
                // Items without a link open the detail screen (request 1, marked as coming from
                // this list); items with a link open the link screen (request 2) with the trimmed
                // URL.
                if (link.equals("")) {
                    Intent intent = new Intent(ActivityItemList.this, ActivityItemDetail.class);
                    intent.putExtra("isfromactivityitemlist", 1);//item diakses dari layar ini
                    intent.putExtra("adapterposition", position);
                    intent.putExtra("iditem", adapter.items.get(position).id);
                    intent.putExtra("itemtitle", adapter.items.get(position).title);
                    startActivityForResult(intent, 1);
                } else {
                    Intent intent = new Intent(ActivityItemList.this, ActivityItemLink.class);
                    intent.putExtra("adapterposition", position);
                    intent.putExtra("iditem", adapter.items.get(position).id);
                    intent.putExtra("itemtitle", adapter.items.get(position).title);
                    intent.putExtra("itemlinkurl", link);
                    startActivityForResult(intent, 2);
                }
            }
        });

        recyclerView.addOnScrollListener(new PageScrollListener() {
            @Override
            public void onScrollDown() {
                int itemCount = adapter.getItemCount();
                int visibleItemPos = layoutManager.findLastVisibleItemPosition();
                // Fires when the last visible position is second from the end. For example, 10
                // items with position 8 last visible gives 10 == 8 + 2, which loads the next page.
                if (itemCount == visibleItemPos + 2) {
                    loadMoreItems();
                }
            }

            @Override
            public void onScrollUp() {

            }

            @Override
            public void onScrollEnd() {
                // Reaching the scroll end also asks for more; loadMoreItems filters duplicates
                // through isLoading.
                loadMoreItems();
            }

            private void loadMoreItems() {
                // Drops the request while a page load or refresh is pending, so one scroll cannot
                // start two overlapping tasks.
                if (isLoading || isRefreshing) return;
                isLoading = true;
                loadItems();
            }
        });
        AppUtils.createImageDir(this);
        // The image directory is created before the storage permission check. The list itself does
        // not wait for the user's answer.
        checkStoragePermissions();

        // The Handler is bound to the main thread's looper here, so the first load starts on the
        // UI thread 200 ms after onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadItems();
            }
        }, 200);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.itemlist_menu, menu);
        // The map entry is shown only when the Konfig_ItemInputMap preference equals 1.
        menu.findItem(R.id.ilmenu_globalmapitem).setVisible(AppSettings.prefs.getInt("Konfig_ItemInputMap", 0) == 1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.ilmenu_search) {
            // The dialog opens with the last submitted or dismissed text; the answer arrives in
            // onSearchSubmitted or onSearchDismissed.
            SearchDialogFragment.newInstance(searchText).show(getSupportFragmentManager(), "");
        } else if (id == R.id.ilmenu_sorting) {
            //Tidak ada aksi
        } else if (id == R.id.ilmenu_globalmapitem) {
            // Passes the full filter state under the same extra keys that onCreate reads, plus
            // lastUpdate as "terbaru", so the map shows the same set of items.
            Intent gmapIntent = new Intent(this, ActivityGMapsItems.class);
            gmapIntent.putExtra("filteritemkondisi", filterType);
            gmapIntent.putExtra("isfkat", isKategoriFilter);
            gmapIntent.putExtra("idkat", categoryId);
            gmapIntent.putExtra("idskat", subCategoryId);
            gmapIntent.putIntegerArrayListExtra("al_hashtag", hashtagIds);
            gmapIntent.putExtra("is_and", isAndMode);
            gmapIntent.putExtra("searchtext", searchText);
            gmapIntent.putExtra("terbaru", lastUpdate);
            startActivityForResult(gmapIntent, 3);
        } else if (id == R.id.ilmenu_refresh) {
            // Unlike swipe refresh, this discards the adapter, clears sorting and reloads from
            // offset 0.
            reloadList();
        } else if (id == android.R.id.home) {
            closeWithResult();
        } else handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // A single Toast reports whether all requested permissions were granted; nothing else
            // changes.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                Toast.makeText(this, getResources().getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getResources().getString(R.string.permission_notgranted), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Checked boxes get white text and unchecked ones get CheckBoxButtonColor, keeping the look in
     * step with the sort state.
     */
    private CheckBox.OnCheckedChangeListener checkedListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            buttonView.setTextColor(getResources().getColor(isChecked ? R.color.White : R.color.CheckBoxButtonColor));
        }
    };

    /**
     * AsyncTask untuk tarik daftar item dari server
     */
    private class LoadItemsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Marker strings that replace responseBody so onPostExecute can tell failure kinds apart
         * from real replies.
         */
        private final String notFoundMsg = "Object not found", timeoutMsg = "TIMEOUT", notJsonMsg = "NOTJSONOBJECT";
        private Context context;
        private boolean noData = false;
        private List<NameValuePair> requestParams;
        private HttpClient httpHelper;
        private String responseBody = "";
        private boolean objectNotFound = false;
        private DatabaseHelper dbHelper;
        private SQLiteDatabase database;
        /**
         * loadedCount counts the items this task parsed; previousAdapterCount is the adapter size
         * before the task, and is used as the insert position.
         */
        private int loadedCount, previousAdapterCount, totalRecords;
        private ArrayList<ItemData> loadedItems = new ArrayList<>();
        private JsonResponse jsonResponse;

        protected LoadItemsTask(Context ctx) {
            super();
            requestParams = new ArrayList<>(2);
            context = ctx;
            httpHelper = new HttpClient(ctx);

            // Any offline or error snackbar is dismissed as soon as a new load is created.
            if (snackbar != null) snackbar.dismiss();
            AppSettings.loadSettings();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read on the UI thread before the background work, so it is the position where the
            // new rows will be inserted.
            previousAdapterCount = adapter.getItemCount();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // An empty server location skips the request, so responseBody stays "" and
            // onPostExecute shows the network-error snackbar.
            if (AppSettings.location.trim().equals("")) return null;

            requestParams.clear();
            requestParams.add(new BasicNameValuePair("filterby", "" + filterType));
            requestParams.add(new BasicNameValuePair("pelangid", "" + AppSettings.prefs.getInt("User_ID", 0)));
            requestParams.add(new BasicNameValuePair("pelangemail", AppSettings.prefs.getString("User_Email", "")));
            // A refresh always asks from 0, while a page load asks from loadOffset.
            requestParams.add(new BasicNameValuePair("start", "" + (isRefreshing ? 0 : loadOffset)));
            requestParams.add(new BasicNameValuePair("limit", "" + loadLimit));
            requestParams.add(new BasicNameValuePair("sortmostby", "" + sortMode));

            if (filterType == filterDefaultType) {
                requestParams.add(new BasicNameValuePair("IS_FK", isKategoriFilter ? "1" : "0"));
                requestParams.add(new BasicNameValuePair("kat_id", "" + categoryId));
                requestParams.add(new BasicNameValuePair("skat_id", "" + subCategoryId));
            } else if (filterType == filterHashtagType) {
                // ArrayList.toString yields bracketed items, so ids 3 and 7 become {"records":[3,
                // 7]}.
                requestParams.add(new BasicNameValuePair("ar_htagid", "{\"records\":" + hashtagIds.toString() + "}"));
                requestParams.add(new BasicNameValuePair("is_and", isAndMode ? "1" : "0"));
            } else if (filterType == filterSearchType) {
                requestParams.add(new BasicNameValuePair("searchtext", searchText));
            } else if (filterType == 4) {
                requestParams.add(new BasicNameValuePair("DLU_terbaru", lastUpdate));
            }

            // The request goes to the configured host over plain http with the parameters built
            // above.
            responseBody = httpHelper.request("http://" + AppSettings.location + "/androidphp/getlistitem.php", 2, requestParams);

            // Errors are checked first and each sets a marker; objectNotFound later picks the
            // server-failure message instead of the generic one.
            if (AppUtils.isObjectNotFoundError(responseBody)) {
                responseBody = notFoundMsg;
                objectNotFound = true;
            } else {
                if (AppUtils.isConnectTimeoutError(responseBody)) {
                    responseBody = timeoutMsg;
                } else {
                    // An empty or "2" reply returns with responseBody unchanged. onPostExecute
                    // handles "2" as a forced re-login and "" as a network error.
                    if (responseBody.trim().equals("") || responseBody.trim().equals("2")) return null;
                    if (responseBody.trim().equals("0")) {//Jika responseBody bernilai 0
                        responseBody = "0";
                        // An empty reply counts as "no data" only on the first page or a refresh.
                        // A later empty page just ends paging without a toast.
                        if (loadOffset == 0 || isRefreshing) noData = true;
                    } else {
                        jsonResponse = new JsonResponse(responseBody);
                        if (jsonResponse.isValid()) {
                            dbHelper = new DatabaseHelper(context);
                            database = dbHelper.getWritableDatabase();

                            if (loadOffset == 0 || isRefreshing) {
                                // The total is taken only from the first page or a refresh, and it
                                // is what loadItems compares loadOffset against.
                                totalCount = jsonResponse.getInt("TAllRec");
                                noData = false;
                            }

                            totalRecords = jsonResponse.getInt("TRec");
                            String DLU_Terbaru = jsonResponse.getString("TS");

                            String imageFileName;
                            ArrayList<String> imageFileNames = new ArrayList<>();
                            ItemData itemData;

                            JsonArrayWrapper jsonArray = jsonResponse.getArray("Recs");
                            JsonResponse jo;
                            int i = 0, count = jsonArray.length();

                            while (i < count) {
                                jo = jsonArray.getObject(i);
                                imageFileName = jo.getString("ITH");
                                // Category, subcategory and hashtag ids are turned into names
                                // through the local database. The end date gets " 23:59:59"
                                // appended so it covers the whole day.
                                itemData = new ItemData(jo.getInt("ID"), jo.getInt("ID_K"), jo.getInt("ID_SK"), jo.getString("TTL"), AppUtils.getRowString(database, "T_Kategori", jo.getInt("ID_K"), "NAMA_KATEGORI"), AppUtils.getRowString(database, "T_SubKategori", jo.getInt("ID_SK"), "NAMA_SUBKATEGORI"), AppUtils.getNamesFromIDStr(database, "T_Hashtags", jo.getString("ID_H"), "NAMA_HASHTAGS"), jo.getString("DES"), jo.getString("LURL"), jo.getString("PDT"), jo.getString("TE") + " 23:59:59", imageFileName, jo.getInt("STH"));
                                itemData.colorHex = AppUtils.getRowString(database, "T_Kategori", jo.getInt("ID_K"), "BACKGROUND_COLOR");

                                loadedItems.add(itemData);
                                // Only non-blank image names are collected.
                                if (!imageFileName.trim().equals("")) imageFileNames.add(imageFileName);
                                loadedCount += 1;
                                i += 1;
                            }
                            SharedPreferences.Editor editor = AppSettings.prefs.edit();
                            // The server timestamp TS is always stored for notifications. For the
                            // latest or all-category list it also becomes the activity's
                            // last-update mark, and the new-item count is reset.
                            editor.putString("LastUpdate_ItemBaruNotif", DLU_Terbaru);
                            if (filterType == 4 || (filterType == filterDefaultType && categoryId == getResources().getInteger(R.integer.value_pilihsemua))) {//jika list Terbaru ATAU Pilih semua
                                editor.putString("LastUpdate_ItemBaruActivity", DLU_Terbaru);
                                //jumlah item baru di Terbaru di reset menjadi 0
                                editor.putInt("ItemBaruTotal_Activity", 0);
                            }
                            editor.commit();
                            dbHelper.close();

                            // "1" tells onPostExecute that loadedItems holds parsed records.
                            responseBody = "1";
                        } else {
                            // A reply that is neither a known code nor valid JSON is shown as a
                            // data-fetch failure.
                            responseBody = notJsonMsg;
                        }
                        jsonResponse = null;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (responseBody.equals("1")) {//records
                //the list is changed here on the UI thread, and only by a task that was not cancelled
                if (isRefreshing) {
                    // A refresh collects the results in a fresh adapter, which is attached below,
                    // so stale rows vanish at once.
                    adapter = new ItemListAdapter(context);
                }
                for (ItemData item : loadedItems) {
                    adapter.items.add(item);
                    // states gets one entry per item, keeping it index-aligned with items.
                    adapter.states.add(new TwoFlags(false, false));
                }
                if (!isRefreshing) {
                    // For example, with 10 rows already shown and 10 loaded, positions 10 to 19
                    // are announced as inserted.
                    adapter.notifyItemRangeInserted(previousAdapterCount, loadedCount);
                } else {
                    // After a refresh the offset restarts at 0 and then becomes loadedCount, for
                    // example 10, matching the new adapter.
                    loadOffset = 0;
                    recyclerView.setAdapter(adapter);
                }
                loadOffset += loadedCount;
                // The hide flag is updated only after a successful or empty reply, so it reflects
                // the filter whose data is actually shown.
                updateHideFlag();
            } else if (responseBody.equals("0")) {
                updateHideFlag();
                // noData was set only for a first page or refresh, so the empty-list toast does
                // not appear at the end of paging.
                if (noData) {
                    Toast.makeText(ActivityItemList.this, getResources().getString(R.string.msg_tidakadadata), Toast.LENGTH_SHORT).show();
                }
            } else if (responseBody.trim().equals("2")) {
                SharedPreferences.Editor editor = AppSettings.prefs.edit();
                // A "2" reply clears the stored user id. The dialog cannot be cancelled and its
                // only button opens the login screen with the stored email.
                editor.putInt("User_ID", 0);
                editor.commit();

                new android.support.v7.app.AlertDialog.Builder(context).setMessage(getResources().getString(R.string.msg_userdatamodifiedmustlogin)).setCancelable(false).setPositiveButton(getResources().getString(R.string.login), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, ActivityUserLogin.class);
                        intent.putExtra("FromActivity", 4);
                        intent.putExtra("pref_email", AppSettings.prefs.getString("User_Email", ""));
                        startActivity(intent);
                    }
                }).create().show();
            } else {
                // Not-found, timeout and empty replies get a retry snackbar whose message depends
                // on objectNotFound; a non-JSON reply has its own message; anything else gets the
                // generic network error.
                if (responseBody.equals(notFoundMsg) || responseBody.equals(timeoutMsg) || responseBody.trim().equals("")) {
                    int message = objectNotFound ? R.string.msg_konekservergagal : R.string.msg_networkerror;
                    snackbar = Snackbar.make(rootLayout, getResources().getString(message), Snackbar.LENGTH_INDEFINITE).setAction(getResources().getString(R.string.btn_retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadItems();
                        }
                    });
                    snackbar.show();
                } else {
                    if (responseBody.equals(notJsonMsg)) {
                        snackbar = Snackbar.make(rootLayout, getResources().getString(R.string.msg_getdatajsongagal), Snackbar.LENGTH_INDEFINITE).setAction(getResources().getString(R.string.btn_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadItems();
                            }
                        });
                        snackbar.show();
                    } else {
                        snackbar = Snackbar.make(rootLayout, getResources().getString(R.string.msg_networkerror), Snackbar.LENGTH_INDEFINITE).setAction(getResources().getString(R.string.btn_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadItems();
                            }
                        });
                        snackbar.show();
                    }
                }
            }
            // Runs after every outcome, so a task that finishes always unblocks the next scroll
            // load and stops both spinners.
            isLoading = false;
            isRefreshing = false;
            swipeRefresh.setRefreshing(isRefreshing);
            progressBar.setVisibility(View.GONE);
        }
    }
}

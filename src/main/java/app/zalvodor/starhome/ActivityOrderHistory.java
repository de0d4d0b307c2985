/*
 * Shows a paged list of past orders fetched from a server, with pull-to-refresh, a refresh menu
 * item and loading of further pages while scrolling. Setup in init wires the list, the scroll
 * listener and the refresh listener, then starts the first load only when the user is logged in.
 * Every load goes through loadOrders, which starts an OrderLoadTask; the task builds the page off
 * the main thread and merges it into the adapter in onPostExecute. The activity fields loading,
 * refreshing, offset and totalRecords are shared by the listeners and the task, and they decide
 * whether a new page may start and from which record it starts.
 */
package app.zalvodor.starhome;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

public class ActivityOrderHistory extends BaseActivity {

    /**
     * Set while a page request is pending so the scroll listener does not start a second one; it
     * is cleared when the task finishes or the network is missing.
     */
    private boolean loading;
    /**
     * Number of records already appended to the list, sent as the start of the next page; for
     * example, after pages of 10 and 10 it is 20.
     */
    private int offset = 0;
    /**
     * Marks a pull-to-refresh pass: the request starts from record 0 and its result replaces the
     * adapter instead of appending to it.
     */
    private boolean refreshing;
    private int pageSize = 10;
    /**
     * Total record count taken from the first page's response; offset reaching it means there is
     * nothing more to fetch.
     */
    private int totalRecords = 0;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private CoordinatorLayout coordinatorLayout;
    private RecyclerView recyclerView;
    private OrderHistoryAdapter adapter;
    private FrameLayout contentFrame;
    private TextView headerText;
    private ProgressBar progressBar;
    private Snackbar snackbar;

    private Toolbar toolbar;    //Standard toolbar
    private Menu menu;  //To handle option menu

    private Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    private void init(){
        //Inflate content into root activity
        android.view.LayoutInflater inflater = getLayoutInflater();
        setContentView(R.layout.root_activity);

        //get handler to coordinatorLayout
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.rootact_cl);

        //Set root activity components
        toolbar = (Toolbar) findViewById(R.id.toolbar_act);
        toolbar.setTitle(getResources().getString(R.string.historyorderlist));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        contentFrame = (FrameLayout) findViewById(R.id.rootact_content);

        //Set content activity components
        contentFrame.addView(inflater.inflate(R.layout.content_orderhistory, null));

        headerText = (TextView) findViewById(R.id.codhis_header);

        progressBar = (ProgressBar) findViewById(R.id.codhis_recyclerviewprogress);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.codhis_swipeRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.codhis_recyclerview);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        intent = getIntent();

        //Create image dir if not yet created
        AppUtils.createImageDir(this);

        //Init components
        progressBar.setVisibility(View.VISIBLE);

        refreshLayout.setColorSchemeResources(R.color.Red_500, R.color.Blue_500, R.color.Green_500, R.color.Yellow_500);
        // Pull-to-refresh cancels a running page task before starting over, so results from the
        // old task are not merged on top of the refreshed list.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                // AsyncTask.cancel stops onPostExecute from running for that task, so its flags
                // are reset here instead.
                if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    loadTask.cancel(true);
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                }
                loadOrders();
            }
        });

        adapter = new OrderHistoryAdapter(ActivityOrderHistory.this);
        recyclerView.setAdapter(adapter);

        //Open the detail screen of the tapped order
        ItemClickAttacher.addTo(recyclerView).setOnItemClickListener(new ItemClickAttacher.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView parent, int position, View view) {
                Intent intent = new Intent(ActivityOrderHistory.this, ActivityOrderHistoryDetail.class);
                // The position is used directly as an index into adapter.orders, so the list and
                // the adapter must hold the same rows in the same order.
                intent.putExtra("idorder", adapter.orders.get(position).id);
                intent.putExtra("orderno", adapter.orders.get(position).orderNo);
                startActivity(intent);
            }
        });

        recyclerView.addOnScrollListener(new PageScrollListener() {
            private void loadMoreIfIdle(){
                // Both flags must be clear so that neither a page load nor a refresh is already
                // running when another page starts.
                if (!loading && !refreshing) {
                    loading = true;
                    loadOrders();
                }
            }

            @Override
            public void onScrollDown() {
                // Fires when exactly one item remains below the last visible one; for example,
                // with 10 items and item 8 as the last visible, 10 == 8 + 2 starts the next page.
                if (adapter.getItemCount() == layoutManager.findLastVisibleItemPosition() + 2) {
                    loadMoreIfIdle();
                }
            }

            @Override
            public void onScrollUp() {

            }

            @Override
            public void onScrollEnd() {
                loadMoreIfIdle();
            }
        });

        // When no user is logged in, no load is started; the indefinite snackbar offers the login
        // screen instead.
        if (AppUtils.isNotLoggedIn()) {
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.msg_silahkanlogin), Snackbar.LENGTH_INDEFINITE).setAction(getResources().getString(R.string.btn_login), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityOrderHistory.this, ActivityUserLogin.class);
                    intent.putExtra("FromActivity", 8);
                    startActivity(intent);
                }

            }).show();
        }
        else {
            Handler handler = new Handler();
            // The first load is posted to the main thread 200 ms after setup rather than run
            // directly from onCreate.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadOrders();
                }
            }, 200);
        }
    }

    private ActivityOrderHistory.OrderLoadTask loadTask;
    /**
     * Starts a page request when the network is up; otherwise it shows a retry snackbar and clears
     * the flags so that a later scroll or refresh can try again.
     */
    private void loadOrders() {
        loading = true;
        if (AppUtils.isNetworkConnected(ActivityOrderHistory.this)) {
            //All records are already loaded and no refresh was requested
            if (offset > 0 && offset == totalRecords && !refreshing) return;
            loadTask = null;
            loadTask = new ActivityOrderHistory.OrderLoadTask(ActivityOrderHistory.this);
            loadTask.execute();
        }
        else {
            // Any earlier snackbar is dismissed first so that only one retry message is on screen.
            if (snackbar != null) {
                snackbar.dismiss();
            }
            snackbar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.msg_tdkadakoneksi), Snackbar.LENGTH_INDEFINITE).setAction(getResources().getString(R.string.btn_retry), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadOrders();
                }
            });
            snackbar.show();
            loading = false;
            refreshing = false;
            refreshLayout.setRefreshing(refreshing);
        }
    }

    /**
     * Fetches one page of orders: the constructor and onPreExecute run on the main thread,
     * doInBackground calls the server and parses the reply into pageOrders, and onPostExecute
     * turns the result string into list updates or a message.
     */
    private class OrderLoadTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        /**
         * These sentinel strings replace the raw reply in result so that onPostExecute can tell
         * the failure kinds apart.
         */
        private final String notFoundMessage = "Object not found";
        private HttpClient httpClient;
        private final String timeoutMessage = "TIMEOUT";
        private List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        /**
         * Starts empty; if the server location is blank, no request is made and the empty result
         * is reported as a network error.
         */
        private String result = "";
        private int startPosition, loadedCount, pageRecords;
        private JsonResponse jsonObject;
        private final String notJsonMessage = "NOTJSONOBJECT";
        private boolean showEmptyMessage = false;
        /**
         * Collects the parsed rows of this page only; the adapter's own list is touched only on
         * the main thread.
         */
        private ArrayList<OrderHistoryItem> pageOrders = new ArrayList<OrderHistoryItem>();

        protected OrderLoadTask(Context context_) {
            context = context_;
            httpClient = new HttpClient(context);
            if (snackbar != null) {
                snackbar.dismiss();
            }
            // Settings are reloaded before execute, because doInBackground reads
            // AppSettings.location and AppSettings.prefs.
            AppSettings.loadSettings();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Taken before the request, so that newly appended rows are announced to the adapter
            // starting at the old end of the list.
            startPosition = adapter.getItemCount();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... param) {
            if (!AppSettings.location.trim().equals("")) {
                //action to get items from server here
                params.clear();
                params.add(new BasicNameValuePair("pelangid", Integer.toString(AppSettings.prefs.getInt("User_ID", 0))));
                params.add(new BasicNameValuePair("pelangemail", AppSettings.prefs.getString("User_Email", "")));
                // A refresh always asks for the first page, whatever offset currently holds.
                params.add(new BasicNameValuePair("start", "" + (refreshing ? 0 : offset)));
                params.add(new BasicNameValuePair("limit", "" + pageSize));
                result = httpClient.request("http://" + AppSettings.location + "/androidphp/orderlisthistory.php", 2, params);
                if (AppUtils.isObjectNotFoundError(result)) result = notFoundMessage;
                else if (AppUtils.isConnectTimeoutError(result)) result = timeoutMessage;
                else if (!result.trim().equals("") && !result.trim().equals("2")) {
                    if (result.trim().equals("0")) {
                        result = "0";
                        // The empty-list toast is shown only for the first page or a refresh; an
                        // empty later page stays silent.
                        if (offset == 0 || refreshing) showEmptyMessage = true;
                    }
                    else {
                        jsonObject = new JsonResponse(result);
                        if (jsonObject.isValid()) {
                            // TAllRec is read only on the first page or a refresh, so totalRecords
                            // keeps the count from the start of the current listing.
                            if (offset == 0 || refreshing) {
                                totalRecords = jsonObject.getInt("TAllRec");
                                showEmptyMessage = false;
                            }
                            pageRecords = jsonObject.getInt("TRec");
                            JsonArrayWrapper jsonArray = jsonObject.getArray("Recs");
                            loadedCount = 0;
                            int len = jsonArray.length();

                            //Gather the page; the adapter takes it on the UI thread
                            for (int i = 0; i < len; i++) {
                                jsonObject = jsonArray.getObject(i);
                                pageOrders.add(new OrderHistoryItem(
                                        jsonObject.getInt("ID"),
                                        jsonObject.getString("NO"),
                                        jsonObject.getString("IDT"),
                                        jsonObject.getString("BDT"),
                                        jsonObject.getString("DDT"),
                                        jsonObject.getString("CDT"),
                                        jsonObject.getInt("STSB"),
                                        jsonObject.getInt("STSK")
                                        ));
                                loadedCount++;
                            }
                            // Marks a parsed page; the reply text itself is not kept.
                            result = "1";
                        }
                        else result = notJsonMessage;
                        jsonObject = null;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voidresult) {
            super.onPostExecute(voidresult);
            // Refresh builds a new adapter filled with this page and resets offset to 0 before
            // adding loadedCount; a normal load appends the rows and announces the inserted range
            // at startPosition.
            if (result.equals("1")) {
                if (refreshing) adapter = new OrderHistoryAdapter(context);
                adapter.orders.addAll(pageOrders);
                if (!refreshing)
                    adapter.notifyItemRangeInserted(startPosition, loadedCount);
                else {
                    offset = 0;
                    recyclerView.setAdapter(adapter);
                }
                // For example, offset 10 plus a page of 10 rows gives 20, the start sent with the
                // next request.
                offset += loadedCount;
            }
            else if (result.equals("0")) {
                // An empty reply during a refresh clears the counters and shows a blank list in
                // place of the old rows.
                if (refreshing) {
                    offset = totalRecords = 0;
                    adapter = new OrderHistoryAdapter(context);
                    recyclerView.setAdapter(adapter);
                }
                if (showEmptyMessage) Toast.makeText(ActivityOrderHistory.this, getResources().getString(R.string.msg_tidakadadata), Toast.LENGTH_SHORT).show();
            }
            else if (result.trim().equals("2")) {
                //Clear the stored user session
                SharedPreferences.Editor prfedit = AppSettings.prefs.edit();
                // Setting User_ID to 0 means later requests send 0 as pelangid until the user logs
                // in again.
                prfedit.putInt("User_ID", 0);
                prfedit.commit();
                // The dialog cannot be dismissed without choosing login, and the stored email is
                // passed to the login screen.
                new AlertDialog.Builder(context).setMessage(getResources().getString(R.string.msg_userdatamodifiedmustlogin)).setCancelable(false).setPositiveButton(getResources().getString(R.string.login), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(OrderLoadTask.this.context, ActivityUserLogin.class);
                        intent.putExtra("FromActivity", 8);
                        intent.putExtra("pref_email", AppSettings.prefs.getString("User_Email", ""));
                        startActivity(intent);
                    }
                }).create().show();
            }
            else if (result.equals(notFoundMessage) || result.equals(timeoutMessage) || result.trim().equals("")) {
                int strId = R.string.msg_networkerror;
                if (result.equals(notFoundMessage)) strId = R.string.msg_konekservergagal;
                snackbar = Snackbar.make(coordinatorLayout, getResources().getString(strId), Snackbar.LENGTH_INDEFINITE).setAction(getResources().getString(R.string.btn_retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadOrders();
                    }
                });
                snackbar.show();
            }
            else if (result.equals(notJsonMessage)) {
                snackbar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.msg_getdatajsongagal), Snackbar.LENGTH_INDEFINITE).setAction(getResources().getString(R.string.btn_retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadOrders();
                    }
                });
                snackbar.show();
            }
            else {
                snackbar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.msg_networkerror), Snackbar.LENGTH_INDEFINITE).setAction(getResources().getString(R.string.btn_retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadOrders();
                    }
                });
                snackbar.show();
            }
            // The flags are reset on every outcome, so a failed load never blocks later scrolls or
            // refreshes.
            loading = false;
            refreshing = false;
            refreshLayout.setRefreshing(refreshing);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the back key, the up button and the home menu item, so a running page task is
     * cancelled before the activity closes.
     */
    private void cancelAndFinish() {
        //Stop loading task if running
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            progressBar.setVisibility(View.GONE);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        cancelAndFinish();
    }

    @Override
    public void onActivityResult(int requestcode, int resultcode, Intent data){
        super.onActivityResult(requestcode, resultcode, data);
    }

    @Override
    public boolean onSupportNavigateUp() {
        cancelAndFinish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.orderhistory_menu, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();

        if (itemId == R.id.ohmenu_refresh) {    //When action_refresh clicked
            reload();
        }
        else if (itemId == android.R.id.home) {
            cancelAndFinish();
        }
        else result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Starts the list over from an empty adapter without the refreshing flag, so the first page is
     * appended at position 0 and, because offset is 0, totalRecords is read again from the reply.
     */
    private void reload() {
        //Stop loading task if running
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            progressBar.setVisibility(View.GONE);
            loading = false;
            refreshing = false;
            refreshLayout.setRefreshing(refreshing);
        }
        adapter = new OrderHistoryAdapter(ActivityOrderHistory.this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        offset = 0;
        pageSize = 10;
        loadOrders();
    }
}

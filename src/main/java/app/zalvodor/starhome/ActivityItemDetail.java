/*
 * Shows one item fetched from the server: photos in a swipeable pager, title, description,
 * category, hashtags, dates, like and view counts, the latest comments and, when ordering is
 * enabled, price and stock. onCreate binds the views, applies the flags read by loadConfig and
 * posts loadItem; LoadItemTask fills the activity's fields on a worker thread and showItem then
 * copies them into the views. Liking, sharing, posting and deleting comments each run their own
 * AsyncTask, which updates shared fields such as liked, likeCount, commentCount and commentAdapter
 * before the refresh methods read them on the UI thread. Photos are cached as files under an
 * external-storage folder and fetched on demand by ImageDownloadTask, and finishWithResult shapes
 * the returned result by where the activity was opened from.
 */
package app.zalvodor.starhome;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.UnderlinePageIndicator;

import gf.zalvodor.starhome.ClassView.HackyViewPager;
import gf.zalvodor.starhome.data.CurrencyFormatter;
import gf.zalvodor.starhome.data.HtmlTagHandler;
import gf.zalvodor.starhome.data.HttpClient;
import gf.zalvodor.starhome.data.JsonArrayWrapper;
import gf.zalvodor.starhome.data.JsonResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ActivityItemDetail extends BaseActivity
    implements CommentAdapter.CommentDeleteListener, CommentDialog.OnCloseListener, OrderItemDialog.RefreshListener {

    /**
     * Position received in the adapterposition extra; finishWithResult hands it back unchanged
     * when originMode is 1.
     */
    private Integer adapterPosition = null;
    /**
     * True from a like tap until LikeTask.onPostExecute runs; while it is true the like image is
     * not clickable, so at most one like request runs at a time.
     */
    private boolean likeRequestPending = false;
    private Integer itemId = null;
    private int categoryId = 0, subCategoryId = 0;
    /**
     * Whether the current user likes the item. LoadItemTask reads it from IPS, LikeTask flips it
     * after a successful reply, and its value picks the Oper parameter of the next like request.
     */
    private boolean liked = false;
    /**
     * Read from TIS. When it is true, LoadItemTask also reads stock, price, unit and the contact
     * pairs, and showItem shows the sale block if orderListEnabled is 1.
     */
    private boolean hasSale = false;
    /**
     * Set by the first successful load and never cleared, so the No button of a later failure
     * dialog keeps the activity open on the data already shown instead of finishing it.
     */
    private boolean dataLoaded = false;
    /**
     * Set by the post and delete tasks, passed to CommentDialog.showComments, and cleared again
     * when the dialog closes with refreshComments true.
     */
    private boolean commentsChanged = false;
    private boolean likeInProgress;
    /**
     * Taken from the isfromactivityitemlist extra, default 1; it chooses what finishWithResult
     * returns.
     */
    private int originMode;
    private int imageCount;
    /**
     * The display and ordering flags from here to showOrderListStock are overwritten by loadConfig
     * in onCreate, with defaults equal to these initial values, and every use compares them with
     * 1.
     */
    private int showComments = 0;
    private int showMap = 0;
    private int showContact = 1;
    /**
     * 1 takes the contact pair from the T_Kategori row of categoryId, 2 from the T_PelangGroup
     * rows listed in groupIds, and any other value from the About_ preferences.
     */
    private int contactMode = 0;
    private int likeCount = 0;
    private int viewCount = 0;
    private int commentCount = 0;
    private int loadState = 0;
    private int showDates = 1;
    private int priceRequired = 0;
    private int orderListEnabled = 0;
    private int orderListAllowMinus = 0;
    private int showOrderListStock = 0;
    /**
     * Both exactly zero counts as no location: the map button then shows msg_maptdkada instead of
     * opening ActivityGMapsItem.
     */
    private double latitude = 0, longitude = 0;
    /**
     * Updated only when the loaded item has hasSale true; showItem formats them and the order
     * button passes them to OrderItemDialog.setItem.
     */
    private double stock = 0, price = 0;
    private String itemTitle = "";
    private String categoryName = "";
    private String subCategoryName = "";
    private String hashtags = "";
    private String description = "";
    private String publishDate = "";
    private String expireDate = "";
    private String unit = "";
    private String currencySymbol = "";
    /**
     * Raw PGI value. When contactMode is 2, the contact listener drops its first and last
     * character and splits the rest on #.
     */
    private String groupIds = "";
    private String thumbnailUrl = "";
    /**
     * Five name/value pairs read from EIO1N to EIO5V only for items on sale; they are passed
     * unchanged to OrderItemDialog.setItem and otherwise stay empty or keep the previous load's
     * values.
     */
    private String contactName1 = "", contactName2 = "", contactName3 = "", contactName4 = "", contactName5 = "";
    private String contactValue1 = "", contactValue2 = "", contactValue3 = "", contactValue4 = "", contactValue5 = "";
    /**
     * Path relative to external storage where photos are cached. ImageDownloadTask builds the same
     * path separately, so the two must stay equal or downloaded files will not be found.
     */
    private String imageFolder = "";
    /**
     * Name parts split from IFN; showItem turns each one into a cached file name.
     */
    private String[] imageNames = new String[0];
    private LinearLayout mainLayout;
    private LinearLayout totalCommentLayout;
    private LinearLayout commentLayout;
    private LinearLayout lastCommentsLayout;
    private LinearLayout itemSaleLayout;
    private LinearLayout subCategoryLayout;
    private LinearLayout publishLayout;
    private LinearLayout expireLayout;
    /**
     * Created anew by showItem on each successful load, so it is null until the first load
     * finishes.
     */
    private ImagePagerAdapter imagePagerAdapter;
    private Toolbar toolbar;
    private CoordinatorLayout rootLayout;
    private FrameLayout contentFrame;
    private HackyViewPager photoPager;
    private RelativeLayout photoLayout;
    private UnderlinePageIndicator photoIndicator;
    private TextView totalImageText;
    private TextView likeViewText;
    private TextView titleText;
    private TextView descriptionText;
    private TextView priceText;
    private TextView remainingText;
    private TextView categoryText;
    private TextView subCategoryText;
    private TextView hashtagText;
    private TextView publishText;
    private TextView expireText;
    private TextView totalCommentText;
    private TextView viewAllCommentText;
    private ImageButton saveImageButton;
    private ImageView likeImage;
    private ImageView mapImage;
    private ImageView shareImage;
    private ImageView addOrderImage;
    private ImageView contactImage;
    private Button orderButton;
    private Menu optionsMenu;
    private CurrencyFormatter priceFormatter;
    private EditText commentEditText;
    private ImageView commentSendImage;
    private RecyclerView commentRecycler;
    private LinearLayoutManager commentLayoutManager;
    private CommentAdapter commentAdapter;
    /**
     * Built once by ensureCommentController and reused; the view-all text opens it.
     */
    protected CommentDialog commentController = null;
    //orderlist
    protected OrderItemDialog orderController = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root layout supplies the toolbar and the content frame, and content_itemdetail is
        // inflated into that frame below, so the lookups that follow resolve in both layouts.
        setContentView(R.layout.root_activity);

        //toolbar
        rootLayout = (CoordinatorLayout) findViewById(R.id.rootact_cl);
        toolbar = (Toolbar) findViewById(R.id.toolbar_act);
        // The title stays blank until the extras are read; it is set to itemTitle at the end of
        // onCreate and again by showItem.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        //rootcontent
        contentFrame = (FrameLayout) findViewById(R.id.rootact_content);
        View view = getLayoutInflater().inflate(R.layout.content_itemdetail, null);
        contentFrame.addView(view);
        photoLayout = (RelativeLayout) findViewById(R.id.citemd_photo_layout);
        photoPager = (HackyViewPager) findViewById(R.id.citemd_photo_hvp);
        photoIndicator = (UnderlinePageIndicator) findViewById(R.id.citemd_photo_upi);
        saveImageButton = (ImageButton) findViewById(R.id.citemd_saveimage_ibt);
        likeImage = (ImageView) findViewById(R.id.citemd_like_iv);
        mapImage = (ImageView) findViewById(R.id.citemd_map_iv);
        shareImage = (ImageView) findViewById(R.id.citemd_share_iv);
        addOrderImage = (ImageView) findViewById(R.id.citemd_addorder_iv);
        contactImage = (ImageView) findViewById(R.id.citemd_hubungi_iv);
        orderButton = (Button) findViewById(R.id.citemd_order_bt);
        mainLayout = (LinearLayout) findViewById(R.id.citemd_main_layout);
        itemSaleLayout = (LinearLayout) findViewById(R.id.citemd_itemjual_ll);
        subCategoryLayout = (LinearLayout) findViewById(R.id.citemd_skatg_ll);
        publishLayout = (LinearLayout) findViewById(R.id.citemd_publish_ll);
        expireLayout = (LinearLayout) findViewById(R.id.citemd_expire_ll);
        totalImageText = (TextView) findViewById(R.id.citemd_totalimage_tv);
        likeViewText = (TextView) findViewById(R.id.citemd_totallikeview_tv);
        titleText = (TextView) findViewById(R.id.citemd_title_tv);
        descriptionText = (TextView) findViewById(R.id.citemd_desk_tv);
        priceText = (TextView) findViewById(R.id.citemd_infoharga_tv);
        remainingText = (TextView) findViewById(R.id.citemd_sisa_tv);
        categoryText = (TextView) findViewById(R.id.citemd_katg_tv);
        subCategoryText = (TextView) findViewById(R.id.citemd_skatg_tv);
        hashtagText = (TextView) findViewById(R.id.citemd_htag_tv);
        publishText = (TextView) findViewById(R.id.citemd_publish_tv);
        expireText = (TextView) findViewById(R.id.citemd_expire_tv);
        totalCommentLayout = (LinearLayout) findViewById(R.id.citemd_totalcomment_ll);
        commentLayout = (LinearLayout) findViewById(R.id.citemd_comment_ll);
        totalCommentText = (TextView) findViewById(R.id.citemd_totalcomment_tv);
        commentEditText = (EditText) findViewById(R.id.citemd_comment_et);
        commentSendImage = (ImageView) findViewById(R.id.citemd_commentsend_iv);
        lastCommentsLayout = (LinearLayout) findViewById(R.id.citemd_viewlast5comment_ll);
        commentRecycler = (RecyclerView) findViewById(R.id.citemd_viewlast5comment_rv);
        viewAllCommentText = (TextView) findViewById(R.id.citemd_commentviewall_tv);
        //set properties
        commentRecycler.setHasFixedSize(true);
        commentLayoutManager = new LinearLayoutManager(this);
        commentRecycler.setLayoutManager(commentLayoutManager);
        commentRecycler.setNestedScrollingEnabled(false);
        // The flags must be loaded before the visibility calls below, which read them.
        loadConfig();
        totalCommentLayout.setVisibility(showComments==1 ? View.VISIBLE : View.GONE);
        commentLayout.setVisibility(showComments==1 ? View.VISIBLE : View.GONE);
        mapImage.setVisibility(showMap==1 ? View.VISIBLE : View.GONE);
        contactImage.setVisibility(showContact==1 ? View.VISIBLE : View.GONE);
        publishLayout.setVisibility(showDates==1 ? View.VISIBLE : View.GONE);
        expireLayout.setVisibility(showDates==1 ? View.VISIBLE : View.GONE);
        // The remaining-stock text is hidden only when minus stock is allowed and stock display is
        // off: allowMinus 1 with showStock 0 hides it, and every other pair shows it.
        remainingText.setVisibility(orderListAllowMinus==1 && showOrderListStock==0 ? View.GONE : View.VISIBLE);
        // The main content stays hidden until showItem makes it visible after a successful load,
        // so no empty fields are shown while loading.
        mainLayout.setVisibility(View.GONE);
        priceFormatter = new CurrencyFormatter();
        //set photo size
        DisplayUtil.setDensity(this);
        DisplayUtil.loadScreenSize(this);
        // The photo area spans the screen width with a height at the 600:480 ratio; for example a
        // 1200-pixel-wide screen gives 1200 / 600 * 480 = 960.
        ViewGroup.LayoutParams params = photoLayout.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = (int) (DisplayUtil.screenWidth / 600 * 480);    //keep the 600x480 photo ratio
        //get data
        Intent intent = getIntent();
        // Missing extras fall back to origin mode 1 and to position and id 0; itemTitle is null if
        // its extra is absent and is replaced by the TTL value once the item loads.
        originMode = intent.getIntExtra("isfromactivityitemlist", 1);
        adapterPosition = intent.getIntExtra("adapterposition", 0);
        itemId = intent.getIntExtra("iditem", 0);
        itemTitle = intent.getStringExtra("itemtitle");
        currencySymbol = AppSettings.prefs.getString("Konfig_SimbolMataUang", "Rp");

        //prepare directory
        AppUtils.createImageDir(this);
        // The same relative folder is used for the cache lookups in ImagePagerAdapter and for
        // opening ActivityImageViewer.
        imageFolder = "Android/data/" + ActivityItemDetail.this.getPackageName() + "/" + "gambar";

        //listeners
        saveImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the file of the page now shown, indexing the adapter's file names by the
                // pager's current item.
                if (!imagePagerAdapter.imageNames.isEmpty()) {
                    AppUtils.saveImageToGallery(ActivityItemDetail.this, imagePagerAdapter.imageNames.get(photoPager.getCurrentItem()));
                }
            }
        });

        likeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity and login are checked on the UI thread before any request; LikeTask
                // checks connectivity again on its worker thread.
                if (AppUtils.isNetworkConnected(ActivityItemDetail.this)) {

                    if (AppUtils.isNotLoggedIn()) {
                        AppUtils.showLoginRequiredDialog(ActivityItemDetail.this, false);
                    } else {
                        likeInProgress = true;
                        likeRequestPending = true;
                        // Disables the image until LikeTask.onPostExecute clears
                        // likeRequestPending, so repeated taps cannot stack requests.
                        likeImage.setClickable(likeRequestPending ? false : true);

                        // The id is copied into the task, which sends the id current at tap time.
                        new LikeTask(ActivityItemDetail.this, itemId).execute();
                    }
                } else {
                    AppUtils.showNoConnectionSnackbar(ActivityItemDetail.this, rootLayout);
                }
            }
        });

        mapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (latitude==0 && longitude==0) {
                    Toast.makeText(ActivityItemDetail.this, getResources().getString(R.string.msg_maptdkada), Toast.LENGTH_SHORT).show();
                } else {
                    // Passes the ids, thumbnail, title and coordinates so the map screen can show
                    // this item without reloading it.
                    Intent intent = new Intent(ActivityItemDetail.this, ActivityGMapsItem.class);
                    intent.putExtra("iditem", itemId);
                    intent.putExtra("idkategori", categoryId);
                    intent.putExtra("idsubkategori", subCategoryId);
                    intent.putExtra("itemimagethumb", thumbnailUrl);
                    intent.putExtra("title", itemTitle);
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);

                    startActivity(intent);
                }
            }
        });

        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareItem();
            }
        });

        addOrderImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to orderButton so both controls share the login check and the order
                // dialog.
                orderButton.callOnClick();
            }
        });

        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNotLoggedIn()) {
                    new AlertDialog.Builder(ActivityItemDetail.this)
                        .setMessage(getResources().getString(R.string.msg_perlulogin))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.login), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openLogin();
                            }
                        })
                        .create()
                        .show();
                } else {
                    if (orderController==null) {
                        // The order dialog is built once with the configuration flags; later taps
                        // only call setItem with the current item fields.
                        orderController = new OrderItemDialog(ActivityItemDetail.this, 1, priceRequired, orderListAllowMinus, showOrderListStock);
                    }
                    // Sends the loaded title, stock, price, unit, contact pairs and thumbnail; for
                    // items that are not on sale those values stay at their defaults or at a
                    // previous load's values.
                    orderController.setItem(
                        0,
                        currencySymbol,
                        itemId,
                        itemTitle,
                        stock,
                        price,
                        unit,
                        contactName1,
                        contactName2,
                        contactName3,
                        contactName4,
                        contactName5,
                        contactValue1,
                        contactValue2,
                        contactValue3,
                        contactValue4,
                        contactValue5,
                        thumbnailUrl,
                        0.0,
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        0
                    );
                }
            }
        });

        contactImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String type = "";
                String value = "";

                //from konfig, category or customer group
                if (contactMode==1) {                 // from T_Kategori
                    // Mode 1 reads the contact pair of the item's category from the local
                    // database.
                    openDatabase();
                    Cursor cursor = database.query("T_Kategori", null, "_ID = " + categoryId, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        type = cursor.getString(cursor.getColumnIndex("HUBUNGI_TYPE"));
                        value = cursor.getString(cursor.getColumnIndex("HUBUNGI_VALUE"));
                        // A blank type or a blank value makes both fall back to the About_
                        // preferences, so a half-filled category contact never reaches the dialog.
                        if (type.trim().equals("") | value.trim().equals("")) {
                            type = AppSettings.prefs.getString("About_HubungiType", "");
                            value = AppSettings.prefs.getString("About_HubungiValue", "");
                        }
                    } else {
                        // With no matching category row both stay empty and ContactDialog receives
                        // empty strings.
                        type = value = "";
                    }
                    cursor.close();
                    closeDatabase();
                } else if (contactMode==2) {          // customer from T_PelangGroup
                    // An empty groupIds skips the database and uses the About_ preferences.
                    if (groupIds.length()>0) {
                        //proses splitting
                        String[] idArgs = groupIds.substring(1,groupIds.length()-1).split("#");
                        StringBuilder placeholders = new StringBuilder();
                        for (int i = 0; i < idArgs.length; i++) {
                            placeholders.append(i > 0 ? "," : "").append("?");
                        }
                        String idList = "(" + placeholders + ")";
                        //ambil dari database
                        openDatabase();
                        // The ids are bound as selection arguments, and rows come back ordered by
                        // _ID, which fixes the order of the joined pairs.
                        Cursor cursor = database.query("T_PelangGroup", null, "_ID IN " + idList, idArgs, null, null, "_ID");
                        if (cursor.moveToFirst()) {
                            do {
                                // Values of all groups are joined with ";", a separator being
                                // added only after non-blank text.
                                type += (type.trim().length()>0 ? ";" : "") + cursor.getString(cursor.getColumnIndex("HUBUNGI_TYPE"));
                                value += (value.trim().length()>0 ? ";" : "") + cursor.getString(cursor.getColumnIndex("HUBUNGI_VALUE"));
                            } while (cursor.moveToNext());
                            // A blank column value leaves a doubled separator, which this
                            // collapses: rows "a", "" and "b" build "a;" then "a;;b", which
                            // becomes "a;b".
                            type = type.replace(";;", ";");
                            value = value.replace(";;", ";");
                            // If the joined type or value is blank, the About_ preferences replace
                            // both; with no rows at all, type and value stay empty.
                            if (type.trim().equals("") | value.trim().equals("")) {
                                type = AppSettings.prefs.getString("About_HubungiType", "");
                                value = AppSettings.prefs.getString("About_HubungiValue", "");
                            }
                        }
                        cursor.close();
                        closeDatabase();
                    } else {
                        type = AppSettings.prefs.getString("About_HubungiType", "");
                        value = AppSettings.prefs.getString("About_HubungiValue", "");
                    }
                } else {//0: from konfig
                    type = AppSettings.prefs.getString("About_HubungiType", "");
                    value = AppSettings.prefs.getString("About_HubungiValue", "");
                }

                //show dialog
                ContactDialog dialog = ContactDialog.newInstance(type, value);
                dialog.show(getSupportFragmentManager(), "");
            }
        });

        totalImageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full-screen viewer at the current page with request code 1;
                // onActivityResult then moves the pager to the position the viewer returns.
                if (!imagePagerAdapter.imageNames.isEmpty()) {
                    Intent intent = new Intent(ActivityItemDetail.this, ActivityImageViewer.class);
                    intent.putExtra("iditem", itemId);
                    intent.putExtra("itemtitle", itemTitle);
                    intent.putExtra("fileimagelocation", imageFolder);
                    intent.putStringArrayListExtra("imagefilename", imagePagerAdapter.imageNames);
                    intent.putExtra("imageposition", photoPager.getCurrentItem());
                    startActivityForResult(intent, 1);
                }
            }
        });

        commentSendImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNotLoggedIn()) {
                    new AlertDialog.Builder(ActivityItemDetail.this)
                        .setMessage(getResources().getString(R.string.msg_perlulogin))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.login), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openLogin();
                            }
                        })
                        .create()
                        .show();
                } else {
                    // Whitespace-only text is ignored without a message; PostCommentTask reads and
                    // trims the text again itself.
                    if (!commentEditText.getText().toString().trim().equals("")) {
                        sendComment();
                    }
                }
            }
        });

        viewAllCommentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commentController exists by this point because onResume calls
                // ensureCommentController; the count and change flag passed reflect the last load,
                // post or delete.
                commentController.showComments(commentCount, commentsChanged);
            }
        });

        toolbar.setTitle(itemTitle);
        // The first load is posted 200 ms later rather than run inline; showItem, which follows a
        // successful load, uses optionsMenu set by onCreateOptionsMenu.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadItem();
            }
        }, 200);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.itemdetail_menu, menu);
        optionsMenu = menu;
        // The order-list item starts hidden; showItem shows it only when orderListEnabled is 1 and
        // the item is on sale.
        optionsMenu.findItem(R.id.itemdmenu_orderlist).setVisible(false);
        // Fills the badge right away, because onResume skips the refresh while optionsMenu is
        // still null.
        refreshOrderMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        int id = menuItem.getItemId();

        if (id == android.R.id.home) {
            finishWithResult();
        } else if (id == R.id.itemdmenu_refresh) {
            // Refresh reruns the full load, which rebuilds the photo adapter and the comment list.
            loadItem();
        } else {
            result = super.onOptionsItemSelected(menuItem);
        }

        return result;
    }

    @Override
    public void onResume() {
        // optionsMenu is null until onCreateOptionsMenu runs, so the first resume skips the badge
        // and later resumes recount T_ORDERLIST_TEMP.
        if (optionsMenu != null) {
            refreshOrderMenu();
        }

        super.onResume();

        if (adapterPosition == null || itemId == null) {
            openWallpaper();
        }

        // Ensures the comment dialog exists before the view-all text can be tapped.
        ensureCommentController();
    }

    /**
     * Builds the comment dialog only once, with itemId and commentCount as they are at that first
     * call; later counts reach it through showComments.
     */
    private void ensureCommentController() {
        if (commentController==null) {
            commentController = new CommentDialog(this, itemId, commentCount);
        }
    }

    /**
     * Connectivity is checked first so an offline tap shows a Snackbar instead of a progress
     * dialog.
     */
    private void shareItem() {
        if (AppUtils.isNetworkConnected(this)) {
            new ShareTask(this).execute();
        } else {
            AppUtils.showNoConnectionSnackbar(this, rootLayout);
        }
    }

    /**
     * Builds Len characters, each drawn from the 36 digits and upper-case letters; Len 5 yields
     * one of 36^5 = 60,466,176 strings, and a new Random is created on each call.
     */
    private String randomString(int Len) {
        Random rnd = new Random();
        String validString = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ", data="";

        for (int i=0; i<Len; ++i) {
            data = data + validString.charAt(rnd.nextInt(validString.length()));
        }

        return data;
    }

    /**
     * Builds the item's public link on a worker thread, optionally shortens it through a remote
     * service, and opens the system share chooser. shortUrl is the only outcome: empty means
     * failure and shows a retry Snackbar, "0" shows nothing and shares nothing, and any other
     * value is shared.
     */
    private class ShareTask extends AsyncTask<Void, Void, Void> {
        private String shortUrl = "";
        private boolean useShortUrl = true;
        private Context context;
        private HttpClient http;
        private ProgressDialog progressDialog;

        protected ShareTask(Context ctx) {
            context = ctx;
            http = new HttpClient(ctx);
            AppSettings.loadSettings();
            // The shorten flag is read once, when the task is built; the default 1 means shorten.
            useShortUrl = (AppSettings.prefs.getInt("Konfig_UseUrlShorten", 1) == 1);
        }

        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // build url from location
            String lokasi = AppSettings.prefs.getString("Lokasi", "");
            // The random five-character suffix gives each shared link a different query string.
            // The host here comes from the Lokasi preference, while the other tasks use
            // AppSettings.location.
            String itemUrl = "http://" + lokasi + "/browser/showpublish.php?id=" + String.valueOf(itemId) + "&rnd=" + randomString(5);

            if (useShortUrl) {
                // request short url
                List<NameValuePair> paramList = new ArrayList<NameValuePair>(2);
                paramList.add(new BasicNameValuePair("LinkShort", itemUrl));
                shortUrl = http.request("http://shorturl.example/__getshorturl.php", 2, paramList);
                // A missing object, a timeout or an empty reply all become empty so that
                // onPostExecute shows the retry Snackbar; any other reply, "0" included, is kept
                // as it is.
                if (AppUtils.isObjectNotFoundError(shortUrl) || AppUtils.isConnectTimeoutError(shortUrl) || shortUrl.trim().equals("")) {
                    shortUrl = "";
                } else if (shortUrl.trim().equals("0")) {
                    //server busy
                }
            } else {
                // send long url instead
                shortUrl = itemUrl;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed before any branch so it never stays over the chooser or the
            // Snackbar.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (shortUrl.equals("")) {
                //tdk ada koneksi / terjadi kesalahan
                Snackbar
                    .make(rootLayout, getResources().getString(R.string.msg_konekservergagal), Snackbar.LENGTH_INDEFINITE)
                    .setAction(getResources().getString(R.string.btn_retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareItem();
                        }
                    })
                    .show();
            } else if (!shortUrl.equals("0")) {
                //share
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The shared text holds the title, the link, and a store link built from the
                // package name.
                sendIntent.putExtra(Intent.EXTRA_TEXT, itemTitle + "\n\nUrl : " + shortUrl + "\n\nDownload App : https://play.google.com/store/apps/details?id=" + ActivityItemDetail.this.getPackageName());
                startActivity(Intent.createChooser(sendIntent, "Share :"));
            }
        }
    }

    /**
     * Counts rows in T_ORDERLIST_TEMP and shows the number on the order-list action view, capped
     * at "99+": 150 rows show "99+" and 0 rows hide the badge. Each call also rebinds the view's
     * click handler, which opens ActivityOrderList with request code 3 so onActivityResult reloads
     * the item on RESULT_OK. optionsMenu must be set before this runs.
     */
    private void refreshOrderMenu() {
        final int itemCount;
        View view = optionsMenu.findItem(R.id.itemdmenu_orderlist).getActionView();
        final TextView textView = (TextView)(view.findViewById(R.id.coumtbar_value_tv));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNotLoggedIn()) {
                    AppUtils.showLoginRequiredDialog(ActivityItemDetail.this, false);
                } else {
                    Intent intent = new Intent(ActivityItemDetail.this, ActivityOrderList.class);
                    intent.putExtra("from_ItemDetailActivity", true);
                    startActivityForResult(intent, 3);
                }
            }
        });

        openDatabase();
        Cursor cursor = database.query("T_ORDERLIST_TEMP", new String[]{"_ID"}, null, null, null, null, null);
        itemCount = cursor.getCount();
        if (itemCount > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(itemCount > 99 ? "99+" : String.valueOf(itemCount));
        } else {
            textView.setVisibility(View.INVISIBLE);
            textView.setText("");
        }
        cursor.close();
        closeDatabase();
    }

    /**
     * Copies the preference flags into fields; it must run before onCreate applies visibilities
     * and before showItem reads orderListEnabled and priceRequired.
     */
    private void loadConfig() {
        showComments = AppSettings.prefs.getInt("Konfig_TampilPesanItem", 0);
        showMap = AppSettings.prefs.getInt("Konfig_ItemInputMap", 0);
        showContact = AppSettings.prefs.getInt("Konfig_TampilItemHubungi", 1);
        contactMode = AppSettings.prefs.getInt("Konfig_ItemHubungiBy", 0);
        showDates = AppSettings.prefs.getInt("Konfig_TampilTanggalPublishExpire", 1);
        priceRequired = AppSettings.prefs.getInt("Konfig_ItemWajibHarga", 0);
        orderListEnabled = AppSettings.prefs.getInt("Konfig_AktifOrderList", 0);
        orderListAllowMinus = AppSettings.prefs.getInt("Konfig_OrderListItemBolehMinus", 0);
        showOrderListStock = AppSettings.prefs.getInt("Konfig_TampilOrderListItemSisaStock", 0);
    }

    /**
     * Runs on the UI thread after LoadItemTask reports success and moves every loaded field into
     * the views. The database stays open for the whole method because hashtag names are looked up
     * in it, and it is closed at the end.
     */
    private void showItem() {
        openDatabase();
        mainLayout.setVisibility(View.VISIBLE);
        imagePagerAdapter = new ImagePagerAdapter(this, imageFolder);
        for (String imageName : imageNames) {
            // File names follow id, "_G", name part and "_600.jpg": itemId 42 with part "1" gives
            // "42_G1_600.jpg", and an empty part gives "42_G_600.jpg", which createPage shows as
            // the no-image placeholder.
            imagePagerAdapter.imageNames.add(itemId + "_G" + imageName + "_600.jpg");
            imagePagerAdapter.downloading.add(false);
        }
        imageCount = imageNames.length;
        toolbar.setTitle(itemTitle);
        // The counter starts at page one of n, or 0/0 without images: three names show "1/3".
        totalImageText.setText((imageCount>0 ? 1 : 0) + "/" + imageCount);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        saveImageButton.setVisibility(imageCount>0 ? View.VISIBLE : View.INVISIBLE);
        refreshLikeCount();
        likeImage.setImageResource(liked ? R.drawable.ic_menu_thumb_red : R.drawable.ic_menu_thumboutline_grey);
        titleText.setText(itemTitle);
        // The sale block and the order-list menu item are shown only when ordering is enabled and
        // this item is on sale.
        if (orderListEnabled==1 && hasSale) {
            optionsMenu.findItem(R.id.itemdmenu_orderlist).setVisible(true);
            // The price reads as formatted price, " @ " and unit, and stays hidden unless
            // priceRequired is 1 even while the sale block is visible.
            String hargaS = priceFormatter.format(currencySymbol, price) + " @ " + unit;
            addOrderImage.setVisibility(View.GONE);
            itemSaleLayout.setVisibility(View.VISIBLE);
            priceText.setText(hargaS);
            priceText.setVisibility(priceRequired==1 ? View.VISIBLE : View.GONE);
            remainingText.setText(
                getResources().getString(R.string.txt_tersedia) + " " + priceFormatter.format(stock) + " " + unit
            );
        } else {
            optionsMenu.findItem(R.id.itemdmenu_orderlist).setVisible(false);
            addOrderImage.setVisibility(View.GONE);
            itemSaleLayout.setVisibility(View.GONE);
        }
        // The description is treated as HTML, wrapped in html and body tags, and HtmlTagHandler
        // receives the tags Html.fromHtml does not handle itself.
        descriptionText.setText(Html.fromHtml("<html><body>" + description + "</body></html>", null, new HtmlTagHandler()));
        categoryText.setText(categoryName);
        // The sub-category row is hidden when its name is blank.
        subCategoryLayout.setVisibility(subCategoryName.trim().equals("") ? View.GONE : View.VISIBLE);
        subCategoryText.setText(subCategoryName);
        // The hashtags value is passed with the open database to AppUtils.getNamesFromIDStr, which
        // reads NAMA_HASHTAGS from T_Hashtags.
        hashtagText.setText(AppUtils.getNamesFromIDStr(database, "T_Hashtags", hashtags, "NAMA_HASHTAGS"));
        // Only the first ten characters of each date are shown, so both strings must have at least
        // ten characters; the time LoadItemTask appends to expireDate lies past that cut.
        publishText.setText(publishDate.substring(0, 10));
        expireText.setText(expireDate.substring(0, 10));
        // The adapter is set before the indicator is bound, because the indicator reads the
        // pager's adapter when it is attached.
        photoPager.setAdapter(imagePagerAdapter);
        photoIndicator.setViewPager(photoPager);
        photoIndicator.setFades(false);
        // Installs the comment adapter that LoadItemTask built and updates the count texts.
        refreshComments();
        closeDatabase();
    }

    /**
     * Clears the stored User_ID and shows a dialog that cannot be cancelled, whose only button
     * opens login; the comment tasks call it when the server answers "2", and LoadItemTask repeats
     * the same steps inline.
     */
    private void showSessionExpired() {
        //reset id on pref
        SharedPreferences.Editor editor = AppSettings.prefs.edit();
        editor.putInt("User_ID", 0);
        // commit writes synchronously, so the cleared id is stored before the dialog appears.
        editor.commit();
        //alert
        AlertDialog.Builder errorAlert = new AlertDialog.Builder(this)
            .setMessage(getResources().getString(R.string.msg_userdatamodifiedmustlogin))
            .setCancelable(false)
            .setPositiveButton(getResources().getString(R.string.login), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openLogin();
                }
            });
        errorAlert.create().show();
    }

    /**
     * Passes FromActivity 5 and the stored email to the login screen; it is started without a
     * request code, so this activity does not wait for a result.
     */
    private void openLogin() {
        Intent intent = new Intent(ActivityItemDetail.this, ActivityUserLogin.class);
        intent.putExtra("FromActivity", 5);
        intent.putExtra("pref_email", AppSettings.prefs.getString("User_Email", ""));
        startActivity(intent);
    }

    /**
     * Shows the singular label only for exactly one comment and otherwise the plural with the
     * count, hides the last-comments block at 0, and shows the view-all text only above five: 7
     * comments show the plural with 7 and view-all, 1 shows the singular and no view-all.
     */
    private void refreshComments() {
        int commentTextId;

        commentTextId = commentCount>1 ? R.string.txt_comments : R.string.txt_comment;
        totalCommentText.setText(getResources().getString(commentTextId) + " " + String.valueOf(commentCount));
        lastCommentsLayout.setVisibility(commentCount>0 ? View.VISIBLE : View.GONE);
        viewAllCommentText.setVisibility(commentCount<=5 ? View.INVISIBLE : View.VISIBLE);
        // Setting the adapter again makes the list show whatever adapter the last task built.
        commentRecycler.setAdapter(commentAdapter);
        ensureCommentController();
    }

    /**
     * Builds the like part, the view part, and a three-space gap only when both are present: 3
     * likes and 1 view give "3 " + txt_likes + "   1 " + txt_view, while 0 likes and 0 views hide
     * the text.
     */
    private void refreshLikeCount() {
        if (likeCount>0 | viewCount>0) {
            likeViewText.setVisibility(View.VISIBLE);
            likeViewText.setText(
                "" +
                (likeCount>0 ? likeCount + " " +
                    getResources().getString(likeCount>1 ?
                            R.string.txt_likes :
                            R.string.txt_like) :
                        ""
                ) +
                (viewCount>0 ? (likeCount>0 ? "   " : "") + viewCount + " " +
                    getResources().getString(viewCount>1 ?
                            R.string.txt_views :
                            R.string.txt_view) :
                        ""
                )
            );
        } else {
            likeViewText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts LoadItemTask when online; offline it shows a retry dialog whose No button finishes
     * the activity only if no load has succeeded yet.
     */
    private void loadItem() {
        if (loadState==0) {
            loadState = 1;
        }

        if (AppUtils.isNetworkConnected(this)) {
            new LoadItemTask(this).execute();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.msg_tdkadakoneksi))
                .setNegativeButton(getResources().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!dataLoaded) {
                            finishWithResult();
                        }
                    }
                })
                .setPositiveButton(getResources().getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadItem();
                    }
                });
            alert.create().show();
        }
    }

    /**
     * Fetches the item detail for the stored user and itemId, parses it into the activity's fields
     * on the worker thread, and reduces the outcome to a marker in result: "1" success, "0" no
     * data, "2" session expired, empty for a connection failure, plus the three marker strings
     * below. onPostExecute maps each marker to a dialog, a Snackbar or showItem.
     */
    private class LoadItemTask extends AsyncTask<Void, Void, Void> {
        private String result = "";
        private final String objectNotFound = "Object not found";
        private final String timeoutMarker = "TIMEOUT";
        private final String nonJsonMarker = "NOTJSONOBJECT";
        private Context context;
        private HttpClient http;
        private List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        private ProgressDialog progressDialog;
        private JsonResponse record;
        private String imageNamesText = "";
        private DatabaseHelper dbHelper;
        private SQLiteDatabase sqlDatabase;

        protected LoadItemTask(Context ctx) {
            loadState = 2;
            context = ctx;
            http = new HttpClient(ctx);
            AppSettings.loadSettings();
        }

        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With no server location the request is skipped and result stays empty, which
            // onPostExecute treats as a network error.
            if (!AppSettings.location.trim().equals("")) {
                //build string request
                this.params.clear();
                this.params.add(new BasicNameValuePair("pelangid", "" + AppSettings.prefs.getInt("User_ID", 0)));
                this.params.add(new BasicNameValuePair("pelangemail", AppSettings.prefs.getString("User_Email", "")));
                // The user id and email travel with every request.
                this.params.add(new BasicNameValuePair("itemid", "" + String.valueOf(itemId)));
                //send request
                result = http.request("http://" + AppSettings.location + "/androidphp/getitemdetail.php", 2, this.params);
                //get json
                if (AppUtils.isObjectNotFoundError(result)) {
                    // Failures are replaced by fixed markers so onPostExecute can tell them apart
                    // by equality.
                    result = objectNotFound;
                } else if (AppUtils.isConnectTimeoutError(result)) {
                    result = timeoutMarker;
                } else if (result.trim().equals("") | result.trim().equals("2")) {
                    //connection error or session expired
                } else if (result.trim().equals("0")) {
                    //tidak ada data
                    result = "0";
                } else {
                    // The reply holds its record as a JSON string under Recs, which is parsed a
                    // second time.
                    record = new JsonResponse(new JsonResponse(result).getString("Recs"));
                    if (record.isValid()) {

                        dbHelper = new DatabaseHelper(context);
                        // The local database is opened only to turn the category and sub-category
                        // ids into names.
                        sqlDatabase = dbHelper.getWritableDatabase();
                        itemTitle = record.getString("TTL");
                        groupIds = record.getString("PGI");
                        categoryId = record.getInt("ID_K");
                        subCategoryId = record.getInt("ID_SK");
                        categoryName = AppUtils.getRowString(sqlDatabase, "T_Kategori", categoryId, "NAMA_KATEGORI");
                        subCategoryName = AppUtils.getRowString(sqlDatabase, "T_SubKategori", subCategoryId, "NAMA_SUBKATEGORI");
                        hashtags = record.getString("ID_H");
                        description = record.getString("DES");
                        publishDate = record.getString("PDT");
                        // The expiry value gets an end-of-day time appended to it.
                        expireDate = record.getString("TE") + " 23:59:59";
                        latitude = record.getDouble("MLA");
                        longitude = record.getDouble("MLO");
                        likeCount = record.getInt("SK");
                        viewCount = record.getInt("VW");
                        commentCount = record.getInt("TCO");
                        liked = record.getInt("IPS") == 1;
                        thumbnailUrl = record.getString("ITH");
                        imageNamesText = record.getString("IFN");
                        // Splits IFN on ";": "1;2;3" gives three names, and blank text gives an
                        // empty array rather than one empty name.
                        imageNames = imageNamesText.trim().equals("") ? new String [0] : imageNamesText.split(";");

                        // A fresh adapter replaces the old one so a reload never appends to the
                        // previous list; it holds only the LastComment entries, while commentCount
                        // keeps the total.
                        commentAdapter = null;
                        commentAdapter = new CommentAdapter(context);
                        //get comments
                        if (commentCount>0) {
                            JsonArrayWrapper data = record.getArray("LastComment");
                            for (int i = 0, count = data.length(); i < count; i++) {
                                JsonResponse item = data.getObject(i);
                                commentAdapter.comments.add(new CommentItem(
                                    item.getInt("MID"),
                                    item.getInt("IID"),
                                    item.getInt("PID"),
                                    item.getString("PEL"),
                                    item.getString("IDT"),
                                    item.getString("CO")
                                    )
                                );
                            }
                        }
                        //get order info
                        hasSale = record.getInt("TIS") == 1;
                        // Stock, price, unit and contacts are read only for items on sale, so
                        // other items keep the earlier values.
                        if (hasSale) {
                            stock = record.getDouble("STK");
                            price = record.getDouble("HRG1");
                            unit = record.getString("SAT1").trim();
                            //contactName1..5    : nama contact information
                            contactName1 = record.getString("EIO1N");
                            contactName2 = record.getString("EIO2N");
                            contactName3 = record.getString("EIO3N");
                            contactName4 = record.getString("EIO4N");
                            contactName5 = record.getString("EIO5N");
                            //contactValue1..5   : value contact information
                            contactValue1 = record.getString("EIO1V");
                            contactValue2 = record.getString("EIO2V");
                            contactValue3 = record.getString("EIO3V");
                            contactValue4 = record.getString("EIO4V");
                            contactValue5 = record.getString("EIO5V");
                        }

                        //unset the variable & objects
                        dbHelper.close();
                        // dataLoaded and the "1" marker are set only after every field has been
                        // read.
                        dataLoaded = true;
                        result = "1";
                    } else {
                        result = nonJsonMarker;
                    }
                    record = null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Missing object, timeout and empty results share one retry dialog; only the missing
            // object shows msg_konekservergagal, and the other two show msg_networkerror.
            if (this.result.equals(objectNotFound) || this.result.equals(timeoutMarker) || this.result.trim().equals("")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context)
                    .setMessage(getResources().getString(this.result.equals(objectNotFound) ? R.string.msg_konekservergagal : R.string.msg_networkerror))
                    .setNegativeButton(getResources().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!dataLoaded) {
                                finishWithResult();
                            }
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadItem();
                        }
                    });
                alert.create().show();
            } else if (this.result.equals(nonJsonMarker)) {
                // A parse failure shows only a Snackbar; the activity stays open on whatever it
                // already shows.
                Snackbar.make(rootLayout, getResources().getString(R.string.msg_getdatajsongagal), Snackbar.LENGTH_SHORT).show();
            } else if (this.result.equals("0")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context)
                        .setMessage(getResources().getString(R.string.msg_tidakadadata))
                        .setNegativeButton(getResources().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!dataLoaded) {
                                    finishWithResult();
                                }
                            }
                        })
                        .setPositiveButton(getResources().getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadItem();
                            }
                        });
                alert.create().show();
            } else if (this.result.trim().equals("2")) {
                //reset id on pref
                SharedPreferences.Editor editor = AppSettings.prefs.edit();
                editor.putInt("User_ID", 0);
                editor.commit();
                //alert
                AlertDialog.Builder errorAlert = new AlertDialog.Builder(context)
                    .setMessage(getResources().getString(R.string.msg_userdatamodifiedmustlogin))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(LoadItemTask.this.context, ActivityUserLogin.class);
                            intent.putExtra("FromActivity", 5);
                            intent.putExtra("pref_email", AppSettings.prefs.getString("User_Email", ""));
                            startActivity(intent);
                        }
                    });
                errorAlert.create().show();
            } else if (this.result.equals("1")) {
                // Only the "1" marker reaches showItem, so the views are filled only from a fully
                // parsed record.
                showItem();

            }
        }
    }

    /**
     * Posts the typed comment and, on success, replaces the comment adapter with the server's
     * updated list and total count. Replies map to markers as in LoadItemTask: "1" success, empty
     * for a connection failure, "0" refused, "2" session expired, and nonJsonMarker for an
     * unparseable reply.
     */
    private class PostCommentTask extends AsyncTask<Void, Void, Void> {
        private String response = "";
        private final String nonJsonMarker = "NOTJSONOBJECT";
        private Context context;
        private HttpClient http;
        private ProgressDialog progressDialog;
        private String commentText;
        private JsonResponse result;

        protected PostCommentTask(Context ctx) {
            context = ctx;
            http = new HttpClient(ctx);
            // The text is read in the constructor, on the thread that creates the task, not in
            // doInBackground, and is trimmed before sending.
            commentText = commentEditText.getText().toString().trim();
            AppSettings.loadSettings();
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<NameValuePair> http_param = new ArrayList<NameValuePair>(2);
            http_param.add(new BasicNameValuePair("pelangid", "" + AppSettings.prefs.getInt("User_ID", 0)));
            http_param.add(new BasicNameValuePair("pelangemail", AppSettings.prefs.getString("User_Email", "")));
            http_param.add(new BasicNameValuePair("itemid", "" + String.valueOf(itemId)));
            http_param.add(new BasicNameValuePair("itemcomment", commentText));
            // Beyond the usual arguments this call passes 5000 and the
            // Konfig_SocketTimeoutOrderlist setting scaled by 1000, which is 20000 with the
            // default of 20.
            response = http.request("http://" + AppSettings.location + "/androidphp/commentsave.php",
                2,
                http_param,
                5000,
                AppSettings.prefs.getInt("Konfig_SocketTimeoutOrderlist", 20) * 1000
            );
            //cek response
            if (AppUtils.isObjectNotFoundError(response) || AppUtils.isConnectTimeoutError(response) || response.trim().equals("")) {
                response = "";
            } else if (response.trim().equals("0") || response.trim().equals("2")) {
                //failed or session expired respectively
            } else {
                //start parse json
                result = new JsonResponse(response);
                if (result.isValid()) {
                    // Marks the list as changed so the comment dialog is told to reload when it
                    // next opens.
                    commentsChanged = true;
                    // TAllRec is the server's total; Recs may hold fewer entries, and the adapter
                    // takes exactly those.
                    commentCount = result.getInt("TAllRec");
                    //reset adapter
                    commentAdapter = null;
                    commentAdapter = new CommentAdapter(context);
                    if (commentCount>0) {
                        JsonArrayWrapper data = result.getArray("Recs");
                        for (int i=0, rows=data.length(); i<rows; ++i) {
                            JsonResponse comment = data.getObject(i);
                            commentAdapter.comments.add(new CommentItem(
                                comment.getInt("MID"),
                                comment.getInt("IID"),
                                comment.getInt("PID"),
                                comment.getString("PEL"),
                                comment.getString("IDT"),
                                comment.getString("CO")
                                    )
                            );
                        }
                    }

                    response = "1";     // sucess marker
                } else {
                    response = nonJsonMarker;
                }
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Only on success is the input cleared, so a failed post keeps the typed text for
            // another try.
            if (response.trim().equals("1")) {
                //set by last possible state
                commentEditText.setText("");
                refreshComments();
            } else if (response.equals("")) {
                //gagal koneksi
                Snackbar.make(rootLayout, getResources().getString(R.string.msg_networkerror), Snackbar.LENGTH_SHORT).show();
            } else if (response.equals("0")) {
                //gagal post comment
                Snackbar.make(rootLayout, getResources().getString(R.string.msg_commentgagalkirim), Snackbar.LENGTH_SHORT).show();
            } else if (response.equals("2")) {
                //session expired
                showSessionExpired();
            } else if (response.equals(nonJsonMarker)) {
                //parsing json error
                Snackbar.make(rootLayout, getResources().getString(R.string.msg_getdatajsongagal), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes one comment and, on success, replaces the adapter with the server's remaining list
     * and total. Reply handling matches PostCommentTask, but the request carries only the user
     * credentials and mailId.
     */
    private class DeleteCommentTask extends AsyncTask<Void, Void, Void> {
        private String response = "";
        private final String nonJsonMarker = "NOTJSONOBJECT";
        private Context context;
        private HttpClient http;
        private ProgressDialog progressDialog;
        private int userId, commentId, mailId;
        private JsonResponse result;

        protected DeleteCommentTask(Context ctx, int userId, int commentId, int mailId) {
            context = ctx;
            this.userId = userId;
            this.commentId = commentId;
            this.mailId = mailId;
            http = new HttpClient(ctx);
            AppSettings.loadSettings();
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<NameValuePair> http_param = new ArrayList<NameValuePair>(2);
            http_param.add(new BasicNameValuePair("pelangid", "" + AppSettings.prefs.getInt("User_ID", 0)));
            http_param.add(new BasicNameValuePair("pelangemail", AppSettings.prefs.getString("User_Email", "")));
            http_param.add(new BasicNameValuePair("mailid", "" + mailId));
            response = http.request("http://" + AppSettings.location + "/androidphp/commentdelete.php",
                2,
                http_param
            );
            //cek response
            if (AppUtils.isObjectNotFoundError(response) || AppUtils.isConnectTimeoutError(response) || response.trim().equals("")) {
                // A missing object, a timeout and an empty reply all collapse to empty, shown as a
                // network error.
                response = "";
            } else if (response.trim().equals("0") || response.trim().equals("2")) {
                //failed or session expired respectively
            } else {
                result = new JsonResponse(response);
                if (result.isValid()) {
                    commentsChanged = true;
                    commentCount = result.getInt("TAllRec");
                    //reset adapter
                    commentAdapter = null;
                    commentAdapter = new CommentAdapter(context);
                    if (commentCount>0) {
                        JsonArrayWrapper data = result.getArray("Recs");
                        for (int i=0, rows=data.length(); i<rows; ++i) {
                            JsonResponse comment = data.getObject(i);
                            commentAdapter.comments.add(new CommentItem(
                                comment.getInt("MID"),
                                comment.getInt("IID"),
                                comment.getInt("PID"),
                                comment.getString("PEL"),
                                comment.getString("IDT"),
                                comment.getString("CO")
                                    )
                            );
                        }
                    }

                    response = "1";     // sucess marker
                } else {
                    response = nonJsonMarker;
                }
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (response.trim().equals("1")) {
                // After a delete, refreshComments re-counts; reaching 0 hides the last-comments
                // block.
                refreshComments();
            } else if (response.equals("")) {
                //gagal koneksi
                Snackbar.make(rootLayout, getResources().getString(R.string.msg_networkerror), Snackbar.LENGTH_SHORT).show();
            } else if (response.equals("0")) {
                //gagal hapus comment
                Snackbar.make(rootLayout, getResources().getString(R.string.msg_commentgagalhapus), Snackbar.LENGTH_SHORT).show();
            } else if (response.equals("2")) {
                //session expired
                showSessionExpired();
            } else if (response.equals(nonJsonMarker)) {
                //parsing error
                Snackbar.make(rootLayout, getResources().getString(R.string.msg_getdatajsongagal), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Serves one page per cached file name: a cached file is decoded directly, a missing one
     * starts an ImageDownloadTask, and a name without an image part shows a placeholder.
     * imageNames and downloading are parallel lists with one entry per page at the same index.
     */
    protected class ImagePagerAdapter extends PagerAdapter {
        private Context context;
        private ArrayList<String> imageNames;
        private ArrayList<Boolean> downloading;
        private String folder;
        private File cacheFile;
        private ImageDownloadTask downloadTask;

        public ImagePagerAdapter(Context context, String folder) {
            this.context = context;
            this.folder = folder;
            imageNames = new ArrayList<String>();
            downloading = new ArrayList<Boolean>();
        }

        @Override
        public int getCount() {
            return imageNames.size();
        }

        @Override public Object instantiateItem(ViewGroup container, int position) {
            // The returned FrameLayout is the page key, so isViewFromObject compares by identity
            // and destroyItem removes that same layout.
            return createPage(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object
            object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public View createPage(ViewGroup container, int position) {
            FrameLayout layout = new FrameLayout(container.getContext());
            ProgressBar progressBar = new ProgressBar(container.getContext());
            ImageView imageView = new ImageView(container.getContext());

            progressBar.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            );
            progressBar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progress_style));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a photo acts like tapping the counter and opens the full-screen
                    // viewer.
                    totalImageText.callOnClick();
                }
            });
            // The save button is hidden whenever a page is built and shown again only when a
            // cached file is decoded or a download finishes, so its state follows the most recent
            // of those events.
            saveImageButton.setVisibility(View.INVISIBLE);
            //load image
            if (imageNames.get(position).contains("_G_600.jpg")) {
                progressBar.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.noimage);
            } else {
                // The cache file name equals the page's file name inside imageFolder.
                cacheFile = new File(Environment.getExternalStorageDirectory(), folder + "/" + imageNames.get(position));
                //if the file exists -> load imageBitmap
                if (cacheFile.exists()) {
                    progressBar.setVisibility(View.GONE);
                    imageView.setImageBitmap(BitmapFactory.decodeFile(cacheFile.getAbsolutePath()));
                    saveImageButton.setVisibility(View.VISIBLE);
                } else {
                    //create image downloader
                    downloadTask = new ImageDownloadTask(context, imageView, progressBar, imageNames.get(position), position);
                    // A page is rebuilt each time it scrolls back into range, so the downloading
                    // flag for its position makes sure only one download per position starts; a
                    // rebuilt page only shows its progress bar while the first download runs.
                    if (downloadTask.getStatus() != AsyncTask.Status.RUNNING) {
                        progressBar.setVisibility(View.VISIBLE);
                        //run if not downloading in another class instance before
                        if (!downloading.get(position)) {
                            downloading.set(position, true);
                            downloadTask.execute();
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }

            // The ImageView must be child 0 and the ProgressBar child 1, because
            // ImageDownloadTask.onPostExecute finds them by these indexes.
            layout.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.addView(progressBar);
            // The position tag lets ImageDownloadTask find the page currently built for its
            // position.
            layout.setTag(position);
            container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return layout;
        }
    }

    /**
     * Downloads one photo into the cache folder and then shows it on the page currently built for
     * its position. doInBackground returns true only when the copy finishes; onPostExecute always
     * clears the downloading flag so a later rebuild can retry.
     */
    protected class ImageDownloadTask extends AsyncTask<Boolean, Void, Boolean> {
        private Context context;
        private ImageView imageView;
        private ProgressBar progressBar;
        private String fileName;
        private int position;

        protected ImageDownloadTask(Context ctx, ImageView imageView, ProgressBar progressBar, String fileName, int position) {
            context = ctx;
            this.imageView = imageView;
            this.progressBar = progressBar;
            this.fileName = fileName;
            this.position = position;
            AppSettings.loadSettings();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Offline, nothing is deleted or downloaded and false is returned.
            if (AppUtils.isNetworkConnected(context)) {
            //jika ada koneksi yg aktif (dan terkoneksi)
                String imagePath = "Android/data/" + context.getPackageName() + "/gambar";
                String fileExt, filePathTransform;
                int extPos;
                //hapus semua file pada $fileName
                File dir = new File(Environment.getExternalStorageDirectory().toString(), imagePath);
                File file = new File(dir, fileName);
                // A name whose canonical path lies outside the cache folder is refused before any
                // file is touched.
                if (!isInsideFolder(dir, file)) {
                    return false;
                }
                if (file.exists()) {
                    // Any old copy is deleted first so a failed download cannot leave stale
                    // content under the same name.
                    file.delete();
                } else {//if file does not exist then search for J*G if it's *JPG
                    // Without the exact file, a ".jpeg" sibling of a JPG name is removed:
                    // "42_G1_600.jpg" has extension "JPG" and deletes "42_G1_600.jpeg" if it
                    // exists.
                    filePathTransform = file.getPath();
                    extPos = filePathTransform.lastIndexOf(".");
                    fileExt = filePathTransform.substring(extPos+1, filePathTransform.length()).toUpperCase(Locale.ENGLISH);
                    if (fileExt.equals("JPG")) {
                        file = new File(filePathTransform.substring(0, extPos) + ".jpeg");
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }

                //then downloading
                try {
                    // The file name is URL-encoded before being joined to the photo path.
                    URL url = new URL("http://" + AppSettings.location + "/photo/" + Uri.encode(fileName, "UTF-8"));
                    //open a connection to that URL
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    connection.getContentLength();
                    // input stream to read file - with 8k buffer
                    try (InputStream input = new BufferedInputStream(url.openStream());
                         // output stream to write file
                         OutputStream output = new FileOutputStream(dir + "/" + fileName)) {
                        // download variables
                        byte data[] = new byte[1024];
                        long total = 0;
                        int count;
                        // Copies in 1024-byte chunks until read returns -1 at end of stream.
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);
                        }
                        // flushing output
                        output.flush();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // On any failure the partly written file is deleted, so createPage never takes
                    // a truncated file as cached.
                    new File(dir, fileName).delete();
                    return false;
                }
            } else {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean response) {
            super.onPostExecute(response);
            //a page built again while this download ran has views of its own: they are the ones shown
            View page = photoPager.findViewWithTag(position);
            if (page != null) {
                // This relies on the child order createPage uses: ImageView first, ProgressBar
                // second.
                imageView = (ImageView) ((ViewGroup) page).getChildAt(0);
                progressBar = (ProgressBar) ((ViewGroup) page).getChildAt(1);
            }
            if (response) {
                //load image
                File file = new File(Environment.getExternalStorageDirectory(), imageFolder + "/" + fileName);
                if (file.exists()) {
                    imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                    saveImageButton.setVisibility(View.VISIBLE);
                }
            }

            // The flag is cleared on success and on failure alike, so a rebuilt page can start a
            // new download.
            imagePagerAdapter.downloading.set(position, false);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDeleteComment(int userId, int commentId, int mailId) {
        if (AppUtils.isNetworkConnected(this)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.msg_yakinhapus))
                .setNegativeButton(getResources().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteCommentTask(ActivityItemDetail.this, userId, commentId, mailId).execute();
                    }
                });
            alert.create().show();

        } else {
            AppUtils.showNoConnectionSnackbar(this, rootLayout);
        }
    }

    /**
     * Compares canonical paths with a trailing separator so a sibling such as "gambar2" does not
     * count as inside "gambar"; "../x" resolves outside and gives false, and any IOException also
     * gives false.
     */
    private static boolean isInsideFolder(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Connectivity is checked before the task, so offline posting shows a Snackbar and no progress
     * dialog.
     */
    private void sendComment() {
        if (AppUtils.isNetworkConnected(this)) {
            new PostCommentTask(this).execute();
        } else {
            AppUtils.showNoConnectionSnackbar(this, rootLayout);
        }
    }

    /**
     * Sends a like or unlike for one item and updates liked and likeCount on the worker thread;
     * onPostExecute re-enables the like image and redraws the icon and counts.
     */
    private class LikeTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private HttpClient http;
        private int itemId;
        private String response = "";

        public LikeTask(Context ctx, int itemId) {
            context = ctx;
            this.itemId = itemId;
            http = new HttpClient(ctx);
            AppSettings.loadSettings();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (AppUtils.isNetworkConnected(context)) {
                List<NameValuePair> paramList = new ArrayList<NameValuePair>(2);
                paramList.add(new BasicNameValuePair("ID", "" + itemId));
                paramList.add(new BasicNameValuePair("PelangID", "" + AppSettings.prefs.getInt("User_ID", 0)));
                // "m" is sent when the item is currently liked and "p" when it is not, so one
                // button toggles both ways.
                paramList.add(new BasicNameValuePair("Oper", liked ? "m" : "p"));
                response = http.request("http://" + AppSettings.location + "/androidphp/itemupdatelike.php", 2, paramList);
                //cek response
                if (AppUtils.isObjectNotFoundError(response) || AppUtils.isConnectTimeoutError(response) || response.trim().equals("") || response.contains("Unknown operation !")) {
                    response = "";
                } else if (response.trim().equals("0")) {
                    // no item updated
                } else {
                    // Any other reply flips the state and moves the count by one: liked false with
                    // 4 likes becomes liked true with 5.
                    liked = !liked;
                    likeCount += liked ? 1 : -1;
                }
            }

            return false;
        }

        /**
         * Runs even when the request was skipped offline, so the image always becomes clickable
         * again.
         */
        protected void onPostExecute(Boolean result) {
            likeRequestPending = false;
            likeImage.setClickable(likeRequestPending ? false : true);
            likeImage.setImageResource(liked ? R.drawable.ic_menu_thumb_red : R.drawable.ic_menu_thumboutline_grey);
            refreshLikeCount();
        }
    }

    @Override
    public void onClose(boolean refreshComments) {
        if (refreshComments) {
            commentsChanged = false;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finishWithResult();

        return true;
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * originMode 1 returns RESULT_OK with the adapterposition extra, 2 returns RESULT_OK with an
     * empty intent, and any other mode sets no result before finishing.
     */
    private void finishWithResult() {
        Intent resultIntent = new Intent();

        if (originMode==1) {
            //call from ActivityItemList
            //Put data 'adapterposition' into intent object
            resultIntent.putExtra("adapterposition", adapterPosition);
            //Set result status 'RESULT_OK' and attach returned intent object
            setResult(RESULT_OK, resultIntent);
        } else if (originMode==2) {
            setResult(RESULT_OK, resultIntent);
        }
        //close and return the result
        finish();
    }

    @Override
    public void onRefresh() {	//OrderItemDialog
        refreshOrderMenu();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Check requestCode value and resultCode
        switch (requestCode) {
            // Request 1 comes from the image viewer opened through totalImageText.
            case (1):
                if (resultCode == RESULT_OK) {
                    //jump to the image last shown in the viewer
                    photoPager.setCurrentItem(data.getIntExtra("imageposition", 0));
                }
                break;
            case (3):
                if (resultCode == RESULT_OK) {
                    // Request 3 comes from the order list opened from the menu; a RESULT_OK reply
                    // reloads the item, which refreshes stock and the rest of its fields.
                    loadItem();
                }
                break;
            default:
        }
    }

}

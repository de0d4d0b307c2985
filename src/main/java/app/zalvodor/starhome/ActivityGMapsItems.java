/*
 * Shows server items as map markers, loaded one page at a time and filtered by the kind and values
 * passed in the launching Intent. onCreate reads the filter extras and asks for the map.
 * onMapReady sets the map up and calls loadItems(0), which starts an ItemFetchTask. Each finished
 * page adds markers, stored in markerItems under their marker id, and calls loadItems again until
 * loadedCount reaches totalRecords or a page comes back empty. Tapping a marker fills a shared
 * info window whose photo is read from external storage or fetched by PhotoDownloadTask, which
 * then redraws the window. Leaving the screen returns whether the detail screen asked for a list
 * refresh.
 */
package app.zalvodor.starhome;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import gf.zalvodor.starhome.ClassView.DynamicImageView_Width;
import gf.zalvodor.starhome.data.HttpClient;
import gf.zalvodor.starhome.data.JsonArrayWrapper;
import gf.zalvodor.starhome.data.JsonResponse;
import gf.zalvodor.starhome.data.MarkerIconFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The map itself, the item lookup table and the filter values live here as activity fields. The
 * three inner classes read and write them directly, so they must only be touched on the UI thread,
 * apart from the reads fetchItems makes in the background.
 */
public class ActivityGMapsItems extends BaseActivity implements GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

    /**
     * One view is inflated once and reused for every marker. Because getInfoWindow returns null,
     * the map draws its own frame and calls getInfoContents for the inside.
     */
    private class ItemInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private Button detailButton;
        private Context context;
        private TextView titleView, snippetView;
        private File imageFile;
        private String photoName;
        private final View view;
        private DynamicImageView_Width iconView;

        ItemInfoWindowAdapter(Context context) {
            this.context = context;
            // Every getInfoContents call overwrites the text, image and click listener on this
            // same view, so nothing from an earlier marker survives unless it is set again.
            view = getLayoutInflater().inflate(R.layout.content_gmapsinfocontent, null);
            iconView = (DynamicImageView_Width) view.findViewById(R.id.cvgmic_icon_div);
            titleView = (TextView) view.findViewById(R.id.cvgmic_title_tv);
            snippetView = (TextView) view.findViewById(R.id.cvgmic_snippet_tv);
            detailButton = (Button) view.findViewById(R.id.cvgmic_detail_bt);
        }
        @Override
        public View getInfoWindow(final Marker marker) {
            return null;// return null to make use of the default adapter
        }
        @Override
        public View getInfoContents(final Marker marker) {
            // Marks the next map click as the one that closes this window, so onMapClick skips the
            // toolbar toggle for that click.
            infoWindowOpen = true;
            // PhotoDownloadTask redraws whichever marker is stored here when its download ends.
            selectedMarker = marker;
            titleView.setText(marker.getTitle());
            snippetView.setText(marker.getSnippet());
            // Every marker added in onItemsFetched is stored in markerItems under its id, which is
            // how the image name is found here.
            photoName = markerItems.get(marker.getId()).imageName;
            imageFile = new File(Environment.getExternalStorageDirectory(), (imageDir + "/" + photoName));
            // A blank or whitespace-only name shows the noimage drawable and never starts a
            // download.
            if (photoName.trim().equals(""))iconView.setImageResource(R.drawable.noimage);
            else {
                if (imageFile.exists())iconView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
                else {
                    iconView.setImageResource(R.drawable.ic_menu_fileimage_grey);
                    photoTask = new PhotoDownloadTask(context, photoName);
                    photoTask.execute();
                }
            }
            // The listener is set again on each call because the view is shared. It captures this
            // call's marker so the toast shows the matching itemId.
            detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(ActivityGMapsItems.this, "Button click :" + markerItems.get(marker.getId()).itemId, Toast.LENGTH_LONG).show();
                }
            });
            return view;
        }
    }
    /**
     * Fetches one page in the background into parallel lists, then turns them into markers on the
     * UI thread and asks for the next page. retryCount travels from page to page, so it counts
     * failures across the whole loading run, not per page.
     */
    private class ItemFetchTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<Integer> itemIds, categoryIds, subCategoryIds;
        private ArrayList<String> titles;
        private ArrayList<Double> latitudes, longitudes;
        private ArrayList<String> itemTags;
        private Context context;
        /**
         * itemCount is the number of records in this page. pageRecordCount holds the server's TRec
         * value.
         */
        private int itemCount, retryCount, pageRecordCount;
        private HttpClient httpClient;
        private List<NameValuePair> postParams = new ArrayList<>(2);
        private JsonResponse jsonParser;
        /**
         * Set to "1" when the page parsed, "x" when the body was not valid JSON, and "0" when the
         * server answered 0. It stays "" when no location is configured, and then onItemsFetched
         * does nothing.
         */
        private String responseStatus = "";
        protected ItemFetchTask (Context context, int retryCount) {
            this.context = context;
            this.retryCount = retryCount;
            httpClient = new HttpClient(context);
            AppSettings.loadSettings();
        }
        /**
         * Runs on the background thread via doInBackground. It reads the activity's filter fields,
         * loadedCount and pageLimit, and only writes this task's lists, totalRecords and
         * pageCount.
         */
        protected Void fetchItems (Void... params) {
            // With a blank server location no request is made and the loading chain ends here.
            if (!AppSettings.location.trim().equals("")) {
                postParams.clear();
                postParams.add(new BasicNameValuePair("filterby", "" + filterKind));
                postParams.add(new BasicNameValuePair("pelangid", "" + AppSettings.prefs.getInt("User_ID", 0)));
                // The start offset is the number of markers already added. For example, after two
                // full pages with a limit of 10, the third request sends start=20 and limit=10.
                postParams.add(new BasicNameValuePair("start", "" + loadedCount));
                postParams.add(new BasicNameValuePair("limit", "" + pageLimit));
                //.................................................................................Filter by Category (Subcategory)
                if (filterKind == FILTER_KATEGORI) {
                    postParams.add(new BasicNameValuePair("IS_FK", (filterByCategory ? "1" : "0")));
                    postParams.add(new BasicNameValuePair("kat_id", "" + categoryId));
                    postParams.add(new BasicNameValuePair("skat_id", "" + subCategoryId));
                }
                //.................................................................................Filter by Hashtag
                else if (filterKind == FILTER_HASHTAG) {
                    // ArrayList.toString gives the form [3, 7], so the sent value becomes
                    // {"records":[3, 7]}.
                    postParams.add(new BasicNameValuePair("ar_htagid", ("{\"records\":" + hashtagIds.toString() + "}")));
                    postParams.add(new BasicNameValuePair("is_and", (matchAllHashtags ? "1" : "0")));
                }
                //.................................................................................Filter by searchtext
                else if (filterKind == FILTER_SEARCHTEXT) {
                    postParams.add(new BasicNameValuePair("searchtext", searchText));
                }
                //.................................................................................Filter by Last Update
                else if (filterKind == FILTER_TERBARU) {
                    postParams.add(new BasicNameValuePair("DLU_terbaru", latestFilter));
                }

                // The raw response body is kept in responseStatus and then replaced by one of the
                // status codes below.
                responseStatus = httpClient.request(("http://" + AppSettings.location + "/androidphp/getmapitem.php"), 2, postParams);
                // Trims a bare "0" answer to exactly "0" so the equals check in onItemsFetched
                // matches even with surrounding whitespace.
                if (responseStatus.trim().equals("0"))responseStatus = "0";
                else {
                    jsonParser = new JsonResponse(responseStatus);
                    if (jsonParser.isValid()) {
                        // totalRecords is only read on the first page. Later pages keep that
                        // value, and loadItems compares loadedCount against it to stop paging.
                        if (loadedCount == 0)totalRecords = jsonParser.getInt("TAllRec");
                        pageRecordCount = jsonParser.getInt("TRec");
                        JsonArrayWrapper recordsID = jsonParser.getArray("ID");
                        JsonArrayWrapper recordCategoryID = jsonParser.getArray("IDKat");
                        JsonArrayWrapper recordSubCategoryID = jsonParser.getArray("IDSKat");
                        JsonArrayWrapper recordTitles = jsonParser.getArray("Title");
                        JsonArrayWrapper recordLatitudes = jsonParser.getArray("Latitude");
                        JsonArrayWrapper recordLongitudes = jsonParser.getArray("Longitude");
                        JsonArrayWrapper recordItemTags = jsonParser.getArray("ITH");
                        itemIds = new ArrayList<>();
                        categoryIds = new ArrayList<>();
                        subCategoryIds = new ArrayList<>();
                        titles = new ArrayList<>();
                        latitudes = new ArrayList<>();
                        longitudes = new ArrayList<>();
                        itemTags = new ArrayList<>();
                        // Reset here and counted up once per marker in onItemsFetched.
                        pageCount = 0;
                        // All seven arrays are read at the same index i, so each must be at least
                        // as long as ID. Non-numeric ID, category or coordinate strings make
                        // parseInt or parseDouble throw in the background.
                        itemCount = recordsID.length();
                        for (int i=0;i<itemCount;i++) {
                            itemIds.add(Integer.parseInt(recordsID.getString(i)));
                            categoryIds.add(Integer.parseInt(recordCategoryID.getString(i)));
                            subCategoryIds.add(Integer.parseInt(recordSubCategoryID.getString(i)));
                            titles.add(recordTitles.getString(i));
                            latitudes.add(Double.parseDouble(recordLatitudes.getString(i)));
                            longitudes.add(Double.parseDouble(recordLongitudes.getString(i)));
                            itemTags.add(recordItemTags.getString(i));
                        }
                        responseStatus = "1";
                    }
                    else responseStatus = "x";
                }
            }
            return null;
        }
        /**
         * Runs on the UI thread. It looks up each item's category and subcategory in the local
         * database to choose the marker icon, colour and snippet, then adds the markers and
         * continues paging.
         */
        protected void onItemsFetched(Void result) {
            super.onPostExecute(result);
            if (responseStatus.equals("1")) {
                openDatabase();
                // Only when filtering by subcategory does the marker colour come from the
                // subcategory's BACKGROUND_COLOR. The icon always comes from the category. In
                // every other case both icon and colour come from the category.
                boolean isSubcategoryFilter = (filterKind == FILTER_KATEGORI && !filterByCategory);
                for (int i=0;i<itemCount;i++) {
                    // These shared fields are cleared for every item, so a missing database row
                    // gives empty strings instead of the previous item's values.
                    iconName = "";
                    markerColorHex = "";
                    categoryName = "";
                    subCategoryName = "";
                    // moveToFirst returns false when no row has that _ID, and the matching fields
                    // then stay empty.
                    Cursor categoryData = database.query("T_Kategori", null, ("_ID=" + categoryIds.get(i)), null, null, null, null);
                    Cursor subcategoryData = database.query("T_SubKategori", null, ("_ID=" + subCategoryIds.get(i)), null, null, null, null);
                    if (isSubcategoryFilter) {
                        if (categoryData.moveToFirst()) {
                            iconName = categoryData.getString(categoryData.getColumnIndex("GAMBAR"));
                            categoryName = categoryData.getString(categoryData.getColumnIndex("NAMA_KATEGORI"));
                        }
                        if (subcategoryData.moveToFirst()) {
                            markerColorHex = subcategoryData.getString(subcategoryData.getColumnIndex("BACKGROUND_COLOR"));
                            subCategoryName = subcategoryData.getString(subcategoryData.getColumnIndex("NAMA_SUBKATEGORI"));
                        }
                    }
                    else {
                        if (categoryData.moveToFirst()) {
                            iconName = categoryData.getString(categoryData.getColumnIndex("GAMBAR"));
                            markerColorHex = categoryData.getString(categoryData.getColumnIndex("BACKGROUND_COLOR"));
                            categoryName = categoryData.getString(categoryData.getColumnIndex("NAMA_KATEGORI"));
                        }
                        if (subcategoryData.moveToFirst())subCategoryName = subcategoryData.getString(subcategoryData.getColumnIndex("NAMA_SUBKATEGORI"));
                    }
                    // Both cursors are closed on every pass, before the marker is built.
                    categoryData.close();
                    subcategoryData.close();
                    // The snippet is the category name, plus " - " and the subcategory name when
                    // that is not blank. For example, A and B give "A - B", and A with a blank
                    // subcategory gives "A". The new marker's id is the key that the info window
                    // adapter, showItemDetail and onInfoWindowClick use later.
                    markerItems.put(
                            googleMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(latitudes.get(i), longitudes.get(i)))
                                    .title(titles.get(i))
                                    .snippet(categoryName + (subCategoryName.trim().equals("")? "":(" - " + subCategoryName)))
                                    .icon(BitmapDescriptorFactory.fromBitmap(markerIcons.createIcon(iconName, markerColorHex)))
                            ).getId(),
                            new MarkerInfo(itemIds.get(i), titles.get(i), itemTags.get(i), false)
                    );
                    pageCount ++;
                }
                closeDatabase();
                // For example, with totalRecords 25 and pages of 10, 10 and 5, loadedCount goes
                // 10, 20, 25. The next loadItems call then sees 25 equal to totalRecords and
                // starts nothing.
                loadedCount += pageCount;
                // An empty page ends the chain even if fewer than totalRecords were loaded. A full
                // page passes the current retryCount on unchanged.
                if (itemCount > 0)loadItems(this.retryCount);
            }
            else {
                // An invalid response asks for the same page again, because loadedCount has not
                // moved. Starting from 0, failures retry with counts 1 to 5, and the sixth failure
                // stops loading. A "0" answer stops quietly.
                if (responseStatus.equals("x")) {
                    retryCount ++;
                    if (retryCount <=5)loadItems(retryCount);
                }
                else if (responseStatus.equals("0")) {}
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {return fetchItems(params);}
        @Override
        protected void onPostExecute(Void result) {this.onItemsFetched(result);}
    }
    /**
     * Downloads one photo into the app's gambar folder on external storage. When it succeeds, it
     * redraws the selected marker's info window so the adapter can show the photo.
     */
    private class PhotoDownloadTask extends AsyncTask <Void, Void, Boolean> {
        private String fileName;
        private Context context;
        protected PhotoDownloadTask(Context context, String fileName) {
            this.context = context;
            this.fileName = fileName;
            AppSettings.loadSettings();
        }
        @Override
        protected void onPreExecute() {super.onPreExecute();}
        @Override
        protected Boolean doInBackground(Void... params) {
            return downloadPhoto(params);
        }
        /**
         * Redraws only if the file is really on disk, and it redraws whichever marker is selected
         * when the download ends.
         */
        protected void onPhotoDownloaded(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // Builds the same path as filePath and fileName in downloadPhoto, since imageDir
                // is the same folder relative to external storage.
                File checkFile = new File(Environment.getExternalStorageDirectory(), (imageDir + "/" + fileName));
                if (checkFile.exists()) {
                    selectedMarker.hideInfoWindow();
                    selectedMarker.showInfoWindow();
                }
            }
        }
        @Override
        protected void onPostExecute(Boolean result){
            this.onPhotoDownloaded(result);
        }

        /**
         * Returns false when there is no network, when the name would leave the gambar folder, or
         * when any step of the download throws.
         */
        protected Boolean downloadPhoto(Void... params) {
            if (AppUtils.isNetworkConnected(context)) {
                int count;
                long total = 0;
                File filePath = new File(Environment.getExternalStorageDirectory().toString(), "Android/data/" + context.getPackageName() + "/gambar");
                File imageFile = new File(filePath, fileName);
                // A name whose canonical path lands outside gambar, such as one beginning with
                // "../", returns false before anything is deleted or downloaded.
                if (!isInsideFolder(filePath, imageFile)) return false;
                File checkFile;
                // An existing copy is deleted before it is downloaded again. Otherwise, for a .jpg
                // name in any case, a sibling with a .jpeg extension is deleted; for example,
                // p1.JPG removes p1.jpeg. A name with no dot compares the whole path with JPG, so
                // nothing is deleted.
                if (imageFile.exists())imageFile.delete();
                else {
                    String originalFilePath = imageFile.getPath();
                    int originalPathDotPos = originalFilePath.lastIndexOf(".");
                    String originalExtension = originalFilePath.substring(originalPathDotPos + 1, originalFilePath.length());
                    if (originalExtension.toUpperCase(Locale.ENGLISH).equals("JPG")) {
                        checkFile = new File(originalFilePath.substring(0, originalPathDotPos) + ".jpeg");
                        if (checkFile.exists())checkFile.delete();
                    }
                }
                try {
                    URL url = new URL("http://" + AppSettings.location + "/photo/" + Uri.encode(fileName, "UTF-8"));
                    // The bytes written to disk come from url.openStream below, not from this
                    // connection.
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.connect();
                    int lengthOfFile = urlConnection.getContentLength();
                    // Both streams are closed when the block ends, even on error. The copy moves
                    // up to 1024 bytes at a time until read returns -1.
                    try (InputStream imageInput = new BufferedInputStream(url.openStream());
                         OutputStream imageOutput = new FileOutputStream(filePath + "/" + fileName)) {
                        byte data[] = new byte[1024];
                        while ((count = imageInput.read(data)) != -1) {
                            total += count;
                            imageOutput.write(data, 0, count);
                        }
                        imageOutput.flush();
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    imageFile.delete();
                    return false;
                }
            }
            return false;
        }

        /**
         * The separator is added so that a sibling folder whose name starts the same way, such as
         * gambar2, does not pass the prefix test. A path that cannot be resolved counts as
         * outside.
         */
        private boolean isInsideFolder(File folder, File file) {
            try {
                String base = folder.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }
    }

    private CoordinatorLayout rootLayout;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private FrameLayout contentFrame;
    private Menu optionsMenu;
    private GoogleMap googleMap;
    /**
     * googleMap is null until this runs, so markers can only be added and refresh can only work
     * after it. It sets a fixed camera target at zoom 12, terrain tiles and the listeners, then
     * starts loading at page 0 with no retries used.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(1.07522375, 104.02851105))
                .zoom(12).build()));
        googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        googleMap.setOnInfoWindowClickListener(this);
        infoAdapter = new ItemInfoWindowAdapter(this);
        googleMap.setInfoWindowAdapter(infoAdapter);
        // Any map click hides the destination action. The toolbar toggles only if no info window
        // was open.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                optionsMenu.findItem(R.id.gmapsmenu_destination).setVisible(false);
                if (!infoWindowOpen) {
                    if (toolbarVisible) {
                        // Moving by minus getBottom pushes each bar fully above the top edge, and
                        // a translation of 0 brings it back.
                        appBarLayout.animate().translationY(-appBarLayout.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
                        toolbar.animate().translationY(-toolbar.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
                        toolbarVisible = false;
                    }
                    else {
                        appBarLayout.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).start();
                        toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).start();
                        toolbarVisible = true;
                    }
                }
                // Reset after every click, so only the one click that closes an info window is
                // skipped.
                infoWindowOpen = false;
            }
        });
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The tapped marker becomes the destination for the menu action. Returning false
                // keeps the map's default behaviour of centring on the marker and opening its info
                // window.
                optionsMenu.findItem(R.id.gmapsmenu_destination).setVisible(true);
                destLatitude = marker.getPosition().latitude;
                destLongitude = marker.getPosition().longitude;
                return false;
            }
        });
        loadItems(0);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Keeps selectedMarker current before the detail screen opens.
        selectedMarker = marker;
        showItemDetail(marker);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finishWithResult();
        return true;
    }

    private Intent launchIntent;
    private int filterKind, pageCount;
    private double destLatitude,destLongitude;
    /**
     * Maps Marker.getId() to the item shown by that marker. It is filled in onItemsFetched and
     * rebuilt empty on refresh.
     */
    private HashMap<String,MarkerInfo> markerItems;
    /**
     * The four filter values are compared with the filteritemkondisi extra and decide which extra
     * parameters fetchItems sends.
     */
    private final static int FILTER_KATEGORI = 1, FILTER_HASHTAG = 2, FILTER_SEARCHTEXT = 3, FILTER_TERBARU = 4,
            baseValue = 1;
    private PhotoDownloadTask photoTask;
    private ItemInfoWindowAdapter infoAdapter;
    private MarkerIconFactory markerIcons;
    private ItemFetchTask itemFetchTask;
    private Marker selectedMarker;

    //.....................................................................................................[Kategori/SubKategori Filter
    private boolean filterByCategory = true;
    /**
     * Sent as kat_id and skat_id when filterKind is FILTER_KATEGORI.
     */
    private int categoryId = 0, subCategoryId = 0;
    //.....................................................................................................
    //.....................................................................................................[Hashtag Filter
    private ArrayList<Integer> hashtagIds = new ArrayList<>();
    private boolean matchAllHashtags = true;
    //.....................................................................................................
    //.....................................................................................................[Searchtext Filter
    private String searchText = "";
    //.....................................................................................................
    //.....................................................................................................[Last Update Filter
    private String latestFilter = "";
    //.....................................................................................................

    private int loadedCount = 0, pageLimit = 10, totalRecords =0;
    private String unusedText = "";
    private boolean toolbarVisible = true;
    /**
     * Scratch values that onItemsFetched rewrites for each item. imageDir is relative to the
     * external storage root.
     */
    private String markerColorHex = "FF0000", iconName="", categoryName="", subCategoryName="", imageDir;
    private boolean infoWindowOpen = false;

    /**
     * Becomes true once the detail screen reports a change, and is returned to the caller in
     * finishWithResult.
     */
    private boolean listNeedsRefresh = false;
    /**
     * Request code 1 is the case handled in onActivityResult. Without a network connection a
     * snackbar is shown instead.
     */
    private void showItemDetail(Marker marker) {
        if (AppUtils.isNetworkConnected(this)) {
            Intent detailItemIntent = new Intent(ActivityGMapsItems.this, ActivityItemDetail.class);
            detailItemIntent.putExtra("isfromactivityitemlist", 2);
            detailItemIntent.putExtra("iditem", markerItems.get(marker.getId()).itemId);
            detailItemIntent.putExtra("itemtitle", markerItems.get(marker.getId()).title);
            startActivityForResult(detailItemIntent, 1);
        } else AppUtils.showNoConnectionSnackbar(ActivityGMapsItems.this, rootLayout);
    }

    /**
     * The condition reduces to loadedCount <= 0 or loadedCount != totalRecords. The first call,
     * with loadedCount 0, always fetches even though totalRecords is still 0. No network shows a
     * snackbar and ends the chain.
     */
    private void loadItems(int retryCount) {
        if (AppUtils.isNetworkConnected(this)) {
            if ((loadedCount <= 0) || ((loadedCount > 0) && (loadedCount != totalRecords))) {
                // Only the newest task is kept, so finishWithResult and refresh can only cancel
                // that one.
                itemFetchTask = null;
                itemFetchTask = new ItemFetchTask(this, retryCount);
                itemFetchTask.execute();
            }
        } else AppUtils.showNoConnectionSnackbar(ActivityGMapsItems.this, rootLayout);
    }

    /**
     * Cancels a running fetch so it cannot add markers after the activity finishes. The result is
     * always RESULT_OK.
     */
    private void finishWithResult() {
        if (itemFetchTask != null) {
            if (itemFetchTask.getStatus() == AsyncTask.Status.RUNNING)itemFetchTask.cancel(true);
        }
        Intent returningIntent = new Intent();
        returningIntent.putExtra("itemlistactivity_refreshlist", listNeedsRefresh);
        setResult(RESULT_OK, returningIntent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case (1) : {//ActivityItemDetail
                // Only a true value is taken, and once the flag is true later results never set it
                // back to false.
                if (resultCode == RESULT_OK)if (!listNeedsRefresh) listNeedsRefresh = data.getBooleanExtra("itemlistactivity_refreshlist", false);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {finishWithResult();}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_activity2);
        rootLayout = (CoordinatorLayout) findViewById(R.id.rootact_cl);
        appBarLayout = (AppBarLayout) findViewById(R.id.rootact_appbarlayout);
        toolbar = (Toolbar) findViewById(R.id.toolbar_act);
        toolbar.setTitle(getResources().getString(R.string.maps));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        appBarLayout.setBackgroundColor(getResources().getColor(R.color.BlackTransparent_20));
        contentFrame = (FrameLayout) findViewById(R.id.rootact_content);
        contentFrame.addView(getLayoutInflater().inflate(R.layout.content_gmaps, null));

        markerItems = new HashMap<>();
        // The scale is densityDpi divided by DENSITY_DEFAULT (160), so for example a 480 dpi
        // screen gives 3.0.
        markerIcons = new MarkerIconFactory(
                (((double) getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT)),
                getResources().getDrawable(R.drawable.ic_menu_mapmarkercustom0),
                getResources().getDrawable(R.drawable.ic_menu_mapmarkercustom2)
        );
        imageDir = "Android/data/" + getPackageName() + "/gambar";
        launchIntent = getIntent();
        // A missing extra falls back to 1, which is FILTER_KATEGORI.
        filterKind = launchIntent.getIntExtra("filteritemkondisi", 1);
        if (filterKind == FILTER_KATEGORI) {
            filterByCategory = launchIntent.getBooleanExtra("isfkat", true);
            categoryId = launchIntent.getIntExtra("idkat", 0);
            subCategoryId = launchIntent.getIntExtra("idskat", 0);
        }
        else if (filterKind == FILTER_HASHTAG) {
            hashtagIds = launchIntent.getIntegerArrayListExtra("al_hashtag");
            matchAllHashtags = launchIntent.getBooleanExtra("is_and", true);
        }
        else if (filterKind == FILTER_SEARCHTEXT)searchText = launchIntent.getStringExtra("searchtext");
        else if (filterKind == FILTER_TERBARU)latestFilter = launchIntent.getStringExtra("terbaru");
        ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.cgmap_fragment)).getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The destination action stays hidden until a marker is tapped. The menu is kept so the
        // map listeners can show or hide it.
        getMenuInflater().inflate(R.menu.gmaps_menu, menu);
        MenuItem destinationMenu = menu.findItem(R.id.gmapsmenu_destination);
        destinationMenu.setVisible(false);
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int theItemID = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (theItemID == R.id.gmapsmenu_destination){
            // For example, a destination of 2.5 and 3.0 gives the URI geo:2.5,3.0+?q=2.5,3.0. It
            // is sent to the maps app package, and a toast is shown if nothing can handle it.
            String latitudeString = Double.toString(destLatitude), longitudeString = Double.toString(destLongitude);
            Uri gmmIntentUri = Uri.parse("geo:" + latitudeString + "," + longitudeString + "+?q=" + latitudeString + "," + longitudeString);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(getPackageManager()) != null )startActivity(mapIntent);
            else Toast.makeText(this, getResources().getString(R.string.msg_installappmaps), Toast.LENGTH_LONG).show();
        }
        else if (theItemID == R.id.gmapsmenu_refresh) {
            // Does nothing before the map is ready. Otherwise it stops a running fetch, drops all
            // markers and their lookup entries, and sets up a fresh adapter. Resetting loadedCount
            // to 0 makes the next page read totalRecords again, and loading restarts with the
            // retry count at 0.
            if (googleMap == null) return true;
            if (itemFetchTask != null) {
                if (itemFetchTask.getStatus() == AsyncTask.Status.RUNNING)itemFetchTask.cancel(true);
            }
            markerItems.clear();
            markerItems = new HashMap<>();
            googleMap.clear();
            infoAdapter = null;
            infoAdapter = new ItemInfoWindowAdapter(this);
            googleMap.setInfoWindowAdapter(infoAdapter);
            loadedCount = 0;
            loadItems(0);
        }

        else if (theItemID == R.id.gmapsmenu_googlemaps_terrain) {if (googleMap != null)googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);}
        else if (theItemID == R.id.gmapsmenu_googlemaps_satellite) {if (googleMap != null)googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);}
        else if (theItemID == R.id.gmapsmenu_googlemaps_hybrid) {if (googleMap != null)googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);}

        else if (theItemID == android.R.id.home)finishWithResult();
        else result = super.onOptionsItemSelected(item);
        // Menu items not handled here go to the superclass.
        return result;
    }
}

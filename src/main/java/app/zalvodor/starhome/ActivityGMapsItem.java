/*
 * Shows one place on a Google map, taken from the launching intent, with a custom marker icon and
 * an info window that can download and cache the place's thumbnail. onCreate reads the intent
 * extras. Unless the about-screen flag is set, it also reads the category's icon, color and names
 * from the local database, then asks for the map asynchronously. onMapReady centers the camera,
 * adds the marker, records it in the markers map and installs the info window adapter. Tapping the
 * map slides the app bar and toolbar out of view or back in; the download task writes into the
 * external-storage image folder and then reopens the selected marker's info window so the new
 * image is drawn.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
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
import gf.zalvodor.starhome.data.MarkerIconFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;

public class ActivityGMapsItem extends BaseActivity implements OnMapReadyCallback {
    /**
     * When true, the marker takes its color from the theme accent and no database lookup is done.
     * The info window then shows only the centered title.
     */
    private boolean isAboutActivity = false;
    private int itemId = 0;
    private int categoryId = 0;
    private int subCategoryId = 0;
    private String title = "";
    private GoogleMap googleMap;
    private double latitude;
    private double longitude;
    private MarkerIconFactory markerIconFactory;
    private boolean controlsVisible = true;
    /**
     * Hex color without a leading '#', passed to createIcon. onCreate replaces it with the
     * database value or the theme accent; it keeps this default only when the category row is
     * missing.
     */
    private String backgroundColor = "FF0000";
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    private Marker selectedMarker;
    private Toolbar toolbar;
    private String imageName = "";
    private String categoryName = "";
    private String subCategoryName = "";
    /**
     * Keyed by Marker.getId(), so the info window adapter can go from the tapped marker back to
     * its item id and thumbnail name.
     */
    private HashMap<String, MarkerInfo> markers;
    private String imageFolder;
    private DownloadPhotoTask downloadTask;
    private FrameLayout contentFrame;
    private MarkerInfoAdapter infoWindowAdapter;
    private String thumbnailUrl = "";
    /**
     * Set when an info window is built, so the map click that follows it does not toggle the bars;
     * cleared again by every map click.
     */
    private boolean ignoreMapClick = false;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Zoom 15 centered on the intent coordinates; with no coordinates in the intent both
        // default to 0, so the camera opens at 0,0.
        LatLng iLatLng = new LatLng(latitude, longitude);
        CameraPosition ePos = new CameraPosition.Builder().target(iLatLng).zoom(15.0f).build();
        this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(ePos));
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

        // Built here rather than in onCreate because it needs the map instance; it inflates its
        // layout only once and reuses it for every window.
        infoWindowAdapter = new MarkerInfoAdapter(this);
        this.googleMap.setInfoWindowAdapter(infoWindowAdapter);

        //marker
        Marker mMarker;
        if (isAboutActivity) {
            mMarker = this.googleMap.addMarker(
                    new MarkerOptions()
                            .position(iLatLng)
                            .title(title)
                            .icon(BitmapDescriptorFactory.fromBitmap(markerIconFactory.createIcon(imageName, backgroundColor)))
            );
            // Stored so getInfoContents can look up thumbnailUrl by marker id; the about-screen
            // marker has no snippet, matching the title-only window.
            markers.put(mMarker.getId(), new MarkerInfo(itemId, thumbnailUrl, false));

        } else {
            // Snippet joins category and subcategory; for example "Food" and "Cafe" give "Food -
            // Cafe", while a blank subcategory gives just "Food".
            mMarker = this.googleMap.addMarker(
                    new MarkerOptions()
                            .position(iLatLng)
                            .title(title)
                            .snippet(categoryName + (subCategoryName.trim().equals("") ? "" : " - " + subCategoryName))
                            .icon(BitmapDescriptorFactory.fromBitmap(markerIconFactory.createIcon(imageName, backgroundColor)))
            );
            markers.put(mMarker.getId(), new MarkerInfo(itemId, thumbnailUrl, false));
        }

        this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // The hide/show toggle is skipped once after an info window has been shown, so
                // tapping away from an open window does not also move the bars.
                if (!ignoreMapClick) {
                    if (controlsVisible) {
                        // Translating by minus getBottom() moves each bar fully above the screen's
                        // top edge; translating to 0 brings it back.
                        appBarLayout.animate()
                                .translationY(-appBarLayout.getBottom())
                                .setInterpolator(new AccelerateInterpolator())
                                .start();
                        toolbar.animate()
                                .translationY(-toolbar.getBottom())
                                .setInterpolator(new AccelerateInterpolator())
                                .start();
                        controlsVisible = false;
                    } else {
                        appBarLayout.animate()
                                .translationY(0)
                                .setInterpolator(new DecelerateInterpolator())
                                .start();
                        toolbar.animate()
                                .translationY(0)
                                .setInterpolator(new DecelerateInterpolator())
                                .start();
                        controlsVisible = true;
                    }
                }

                // Reset on every click, so at most one click per shown info window is ignored.
                ignoreMapClick = false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The map layout must be inflated into contentFrame before findFragmentById runs at the
        // end of onCreate, or the fragment lookup finds nothing.
        setContentView(R.layout.root_activity2);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.rootact_cl);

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

        Intent intent = getIntent();
        isAboutActivity = intent.getBooleanExtra("isaboutactivity", false);
        itemId = intent.getIntExtra("iditem", 0);
        categoryId = intent.getIntExtra("idkategori", 0);
        subCategoryId = intent.getIntExtra("idsubkategori", 0);
        // getStringExtra returns null when this extra is absent.
        thumbnailUrl = intent.getStringExtra("itemimagethumb");
        title = intent.getStringExtra("title");
        latitude = intent.getDoubleExtra("latitude", 0);
        longitude = intent.getDoubleExtra("longitude", 0);

        markers = new HashMap<>();

        // Scale factor is the screen density over the 160 dpi baseline; for example, a 480 dpi
        // screen gives 3.0.
        markerIconFactory = new MarkerIconFactory(

                getResources().getDisplayMetrics().densityDpi / (double) DisplayMetrics.DENSITY_DEFAULT,

                getResources().getDrawable(R.drawable.ic_menu_mapmarkercustom0),

                getResources().getDrawable(R.drawable.ic_menu_mapmarkercustom2)

        );

        // Relative path under external storage; DownloadPhotoTask builds the same folder, so
        // downloaded files are found here later.
        imageFolder = "Android/data/" + this.getPackageName() + "/gambar";

        if (isAboutActivity) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.m_colorAccent, typedValue, true);
            // Masking with 0xFFFFFF drops the alpha byte and formatting gives six uppercase hex
            // digits. For example, 0xFF3F51B5 becomes "3F51B5" once the '#' is stripped, matching
            // the no-'#' form of the default.
            backgroundColor = String.format("#%06X", (typedValue.data & 0xFFFFFF)).replace("#", "");
        } else {
            // The database stays open only while both cursors are read; both are closed before
            // closeDatabase.
            openDatabase();

            //table kategori
            Cursor tableCategory = database.query(
                    "T_Kategori", //Name of table
                    null, //All column
                    "_ID=" + categoryId, //where
                    null, //Teks where
                    null, //Group by
                    null, //Having
                    null //Order by
            );

            //table sub kategori
            Cursor tableSubCategory = database.query(
                    "T_SubKategori", //Name of table
                    null, //All column
                    "_ID=" + subCategoryId, //where
                    null, //Teks where
                    null, //Group by
                    null, //Having
                    null //Order by
            );

            //kategori
            if (tableCategory.moveToFirst()) {
                // Read only if a category row matches; otherwise imageName, backgroundColor and
                // categoryName keep their defaults.
                imageName = tableCategory.getString(tableCategory.getColumnIndex("GAMBAR"));
                backgroundColor = tableCategory.getString(tableCategory.getColumnIndex("BACKGROUND_COLOR"));
                categoryName = tableCategory.getString(tableCategory.getColumnIndex("NAMA_KATEGORI"));
            }
            //sub Kategori
            if (tableSubCategory.moveToFirst()) {
                // Missing subcategory leaves the name empty, which the snippet code treats as no
                // subcategory.
                subCategoryName = tableSubCategory.getString(tableSubCategory.getColumnIndex("NAMA_SUBKATEGORI"));
            }

            tableCategory.close();
            tableSubCategory.close();
            closeDatabase();
        }

        // Get a handle to the fragment and register the callback.
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.cgmap_fragment)).getMapAsync(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gmaps_menu, menu);
        // The refresh entry is inflated but always hidden on this screen.
        menu.findItem(R.id.gmapsmenu_refresh).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.gmapsmenu_destination) {
            // The geo URI carries the same coordinates twice, as position and as query, for the
            // external maps app.
            Uri directionsIntentUri = Uri.parse("geo:" + latitude + "," + longitude + "+?q=" + latitude + "," + longitude);
            Intent directionsIntent = new Intent(Intent.ACTION_VIEW, directionsIntentUri);
            // Restricting the intent to the Maps package means resolveActivity returns null when
            // that app is missing, and a toast is shown instead.
            directionsIntent.setPackage("com.google.android.apps.maps");
            if (directionsIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(directionsIntent);
            } else {
                Toast.makeText(this, getResources().getString(R.string.msg_installappmaps), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.gmapsmenu_refresh) {//belum di pakai

        } else if (id == R.id.gmapsmenu_googlemaps_terrain) {
            // googleMap stays null until onMapReady runs, so map-type choices made before then are
            // ignored.
            if (googleMap != null) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            }
        } else if (id == R.id.gmapsmenu_googlemaps_satellite) {
            if (googleMap != null) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        } else if (id == R.id.gmapsmenu_googlemaps_hybrid) {
            if (googleMap != null) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        } else {
            // Any other item, such as the home/up button, is handled by the base activity.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
        private final View view;
        private TextView titleView;
        private Context context;
        private DynamicImageView_Width iconView;
        private TextView snippetView;
        private String thumbnail;
        private File imageFile;

        MarkerInfoAdapter(Context context) {
            this.context = context;
            view = getLayoutInflater().inflate(R.layout.content_gmapsinfocontent, null);
            iconView = (DynamicImageView_Width) view.findViewById(R.id.cvgmic_icon_div);
            titleView = (TextView) view.findViewById(R.id.cvgmic_title_tv);
            snippetView = (TextView) view.findViewById(R.id.cvgmic_snippet_tv);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null lets the map draw its default window frame and call getInfoContents
            // for the inner content.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Records the marker whose window is open, so a finished download can refresh that
            // same window.
            ignoreMapClick = true;
            selectedMarker = marker;
            titleView.setText(marker.getTitle());
            if (isAboutActivity) {
                titleView.setGravity(Gravity.CENTER_HORIZONTAL);
                iconView.setVisibility(View.GONE);
                snippetView.setVisibility(View.GONE);
            } else {
                titleView.setGravity(Gravity.LEFT);
                iconView.setVisibility(View.VISIBLE);
                snippetView.setVisibility(View.VISIBLE);
                snippetView.setText(marker.getSnippet());
                // Every marker is stored under its getId() value in onMapReady, so this lookup finds
                // an entry. getStringExtra gives null when itemimagethumb is absent, so callers
                // must pass it for trim() below.
                thumbnail = markers.get(marker.getId()).thumbnail;
                // The image is looked up by thumbnail name inside the shared image folder on
                // external storage.
                imageFile = new File(Environment.getExternalStorageDirectory(), imageFolder + "/" + thumbnail);
                // Empty name shows a no-image drawable and a cached file is decoded directly.
                // Otherwise a placeholder is shown and a download starts; when it succeeds, the
                // window is reopened, this method runs again and finds the file.
                if (thumbnail.trim().equals("")) {
                    iconView.setImageResource(R.drawable.noimage);
                } else {
                    if (imageFile.exists()) {
                        iconView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
                    } else {
                        iconView.setImageResource(R.drawable.ic_menu_fileimage_grey);
                        downloadTask = new DownloadPhotoTask(context, thumbnail);
                        downloadTask.execute();
                    }
                }
            }

            return view;
        }
    }

    /**
     * Downloads one thumbnail into the image folder on a background thread, then refreshes the
     * selected marker's info window on the UI thread.
     */
    protected class DownloadPhotoTask extends AsyncTask<Boolean, Void, Boolean> {
        private Context context;
        private String fileName;

        protected DownloadPhotoTask(Context context, String fileName) {
            super();
            this.context = context;
            this.fileName = fileName;
            // Loads the settings so AppSettings.location, used as the download host, is filled
            // before doInBackground runs.
            AppSettings.loadSettings();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onDownloadComplete(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                // Checks again that the file is on disk before reopening the window, so a refresh
                // only happens when the next getInfoContents can find the image.
                if (new File(Environment.getExternalStorageDirectory(), imageFolder + "/" + fileName).exists()) {
                    // Hiding then showing the window makes the map call getInfoContents again,
                    // which now decodes the downloaded file.
                    selectedMarker.hideInfoWindow();
                    selectedMarker.showInfoWindow();
                }
            }
        }

        /**
         * Runs on the background thread. It returns false with nothing written when there is no
         * network, the name leads outside the folder, or any exception happens.
         */
        protected Boolean downloadPhoto(Boolean... params) {
            Boolean isSuccess;

            if (AppUtils.isNetworkConnected(context)) {
                File sdCard = new File(Environment.getExternalStorageDirectory().toString(),
                        "Android/data/" + context.getPackageName() + "/gambar");
                File photoFile = new File(sdCard, fileName);
                // Canonical paths resolve "..", so a name such as "../x.jpg" that would end up
                // outside the image folder is rejected before anything is deleted or written.
                if (!isInsideFolder(sdCard, photoFile)) {
                    return false;
                }
                // Any existing copy is removed first, so the file written below replaces it.
                if (photoFile.exists() == true) {
                    photoFile.delete();
                } else {
                    // a .jpg name may be stored on disk with a .jpeg extension
                    String fullFileName = photoFile.getPath();
                    // For "a/b.jpg" the text after the last dot is "jpg", which uppercases to JPG.
                    // That leads to deleting a leftover "a/b.jpeg"; other extensions skip this
                    // step.
                    int i = fullFileName.lastIndexOf(".");
                    String ext = fullFileName.substring(i + 1, fullFileName.length()).toUpperCase(Locale.ENGLISH);
                    if (ext.equals("JPG") == true) {
                        photoFile = new File(fullFileName.substring(0, i) + ".jpeg");
                        if (photoFile.exists() == true) {
                            photoFile.delete();
                        }
                    }
                }

                try {
                    // The file name is URL-encoded into the path under the configured host's photo
                    // directory.
                    URL url = new URL("http://" + AppSettings.location + "/photo/" + Uri.encode(fileName, "UTF-8"));
                    URLConnection conexion = url.openConnection();
                    conexion.connect();
                    int lenghtOfFile = conexion.getContentLength();

                    // try-with-resources closes both streams even when reading or writing throws.
                    try (InputStream input = new BufferedInputStream(url.openStream());
                         OutputStream output = new FileOutputStream(sdCard + "/" + fileName)) {

                        byte data[] = new byte[1024];

                        long total = 0;

                        int count;
                        // Copies in 1 KB chunks until read returns -1 at end of stream.
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);
                        }

                        output.flush();
                    }

                    isSuccess = true;

                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure the partly written file is deleted, so a later
                    // getInfoContents does not treat a truncated image as cached.
                    new File(sdCard, fileName).delete();
                    isSuccess = false;
                }
            } else {
                isSuccess = false;
            }

            return isSuccess;
        }

        private boolean isInsideFolder(File folder, File file) {
            try {
                // The separator is appended so that a sibling folder sharing the prefix does not
                // pass. For example, ".../gambar2/x" does not start with ".../gambar/".
                String base = folder.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Delegates to downloadPhoto; the Boolean params are passed through, and the file name
            // comes from the constructor.
            return downloadPhoto(params);
        }

        @Override
        protected void onPostExecute(Boolean hasil) {
            // Runs on the UI thread, which is why the marker's info window can be touched in
            // onDownloadComplete.
            onDownloadComplete(hasil);
        }
    }
}

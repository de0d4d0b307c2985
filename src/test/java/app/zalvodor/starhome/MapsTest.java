/*
 * Checks the map screens: one item's place, the shop's place from the about screen, and the list's
 * map, which loads items page by page with the same filters as the list. map settles the phone
 * until the SupportMapFragment hands over its map, and tap selects a marker and settles so its
 * info window is built. askedFor puts a local HttpServer in the shop's place, answering everything
 * with one fixed status and body, and counts how often the map page is asked for before the screen
 * gives up.
 */
package app.zalvodor.starhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MapsTest extends AppTest {

    @Test
    public void anItemsLocationShowsOneMarkerWithItsThumbnail() {
        phone.start(ActivitySplashScreenWallpaper.class);
        phone.start(new Intent(phone.app, ActivityItemDetail.class).putExtra("iditem", 1).putExtra("itemtitle", "Panci Presto 24 cm"));
        // The detail screen's map button shows the item's stored position as a single marker.
        phone.tap(R.id.citemd_map_iv);
        GoogleMap map = map();
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals(new LatLng(1.1301, 104.0529), marker.getPosition());

        // Tapping the marker shows the title and then the category and subcategory names in the
        // info window.
        tap(map, marker);
        assertTrue(phone.screen(), phone.screen().contains("Panci Presto 24 cm\nDapur - Panci dan Wajan\n"));
        // The thumbnail was fetched from /photo/1_G1_150.jpg (the seed's orange) and the window rebuilt.
        ImageView icon = map.getInfoWindowView().findViewById(R.id.cvgmic_icon_div);
        // One pixel of the icon's bitmap tells the fetched photo apart from any placeholder.
        assertEquals(0xFFFB8C00, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(1, 1));
    }

    @Test
    public void theShopsLocationFromAboutShowsItsNameOnly() {
        phone.start(ActivitySplashScreenWallpaper.class);
        phone.start(ActivityAbout.class);
        // The about screen's map button shows the shop's stored position as one marker, checked to
        // four decimals.
        phone.tap(R.id.cabout_map_bt);
        GoogleMap map = map();
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals(1.0752, marker.getPosition().latitude, 1e-4);
        assertEquals(104.0285, marker.getPosition().longitude, 1e-4);

        // The shop's window shows only its name: both snippet and icon are set GONE.
        tap(map, marker);
        View window = map.getInfoWindowView();
        assertTrue(phone.screen().contains("Toko Rumah Contoh\n"));
        assertEquals(View.GONE, window.findViewById(R.id.cvgmic_snippet_tv).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.cvgmic_icon_div).getVisibility());
    }

    @Test
    public void theListsItemsShowOnTheMapAndAnInfoWindowOpensTheItem() {
        phone.start(ActivitySplashScreenWallpaper.class);
        // Logging in first makes the map filter by that user's groups, and storage is granted for
        // the thumbnails.
        Users.logInBudi(phone);
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        phone.start(new Intent(phone.app, ActivityItemList.class).putExtra("filteritemkondisi", 1).putExtra("isfkat", true)
                .putExtra("idkat", phone.app.getResources().getInteger(R.integer.value_pilihsemua)).putExtra("namatitle", "Semua"));
        phone.menu(R.id.ilmenu_globalmapitem);
        GoogleMap map = map();
        // Every located item Budi may see, the reseller-only pot too; items at 0,0 have no marker.
        assertEquals(Arrays.asList("Bibit Mangga Harum Manis", "Pot Keramik Besar", "Bantal Bulu Angsa", "Panci Presto 24 cm"), titles(map));

        // The first marker's window shows the noimage resource as its icon.
        tap(map, map.getMarkers().get(0));
        ImageView icon = map.getInfoWindowView().findViewById(R.id.cvgmic_icon_div);
        assertEquals(R.drawable.noimage, shadowOf(icon.getDrawable()).getCreatedFromResId());
        Marker bantal = map.getMarkers().get(2);
        tap(map, bantal);
        assertTrue(phone.screen().contains("Bantal Bulu Angsa\nKamar Tidur - Bantal\n"));
        // Tapping the info window opens the detail of that marker's item, id 3, and sends 2 as
        // isfromactivityitemlist.
        assertTrue(map.tapInfoWindow());
        phone.settle();
        assertEquals(ActivityItemDetail.class, phone.top().getClass());
        assertEquals(3, phone.top().getIntent().getIntExtra("iditem", 0));
        assertEquals(2, phone.top().getIntent().getIntExtra("isfromactivityitemlist", 0));
    }

    @Test
    public void theMapTakesEachFilterOfTheList() {
        phone.start(ActivitySplashScreenWallpaper.class);
        // Each filter code takes the same extras as the list: category with sub, hashtags with
        // is_and, and search text, and the markers follow.
        phone.start(itemsMap(1).putExtra("isfkat", false).putExtra("idkat", 1).putExtra("idskat", 1));
        assertEquals(Arrays.asList("Panci Presto 24 cm"), titles(map()));
        phone.back();
        phone.start(itemsMap(2).putIntegerArrayListExtra("al_hashtag", new ArrayList<>(Arrays.asList(2, 4))).putExtra("is_and", true));
        assertEquals(Arrays.asList("Bantal Bulu Angsa"), titles(map()));
        phone.back();
        phone.start(itemsMap(3).putExtra("searchtext", "mangga"));
        assertEquals(Arrays.asList("Bibit Mangga Harum Manis"), titles(map()));
        phone.back();
        // Unlike the list, the new-items filter gets its stamp directly in the terbaru extra, here
        // picking two located items.
        phone.start(itemsMap(4).putExtra("terbaru", "2024-05-04 00:00:00"));
        assertEquals(Arrays.asList("Bibit Mangga Harum Manis", "Bantal Bulu Angsa"), titles(map()));
    }

    @Test
    public void refreshLoadsEveryPageAfresh() throws Exception {
        phone.start(ActivitySplashScreenWallpaper.class);
        phone.start(itemsMap(1));
        // Pages of two, so that the three located items come in two pages.
        Field limit = ActivityGMapsItems.class.getDeclaredField("pageLimit");
        // The private field is set on the running screen and only then is refresh pressed, so the
        // reload uses pages of 2. The three titles show that both pages were loaded and joined in
        // order.
        limit.setAccessible(true);
        limit.setInt(phone.top(), 2);
        phone.menu(R.id.gmapsmenu_refresh);
        assertEquals(Arrays.asList("Bibit Mangga Harum Manis", "Bantal Bulu Angsa", "Panci Presto 24 cm"), titles(map()));
    }

    @Test
    public void aReplyOfZeroEndsTheLoadAndAnyOtherIsAskedForAgainFiveTimes() throws Exception {
        phone.start(ActivitySplashScreenWallpaper.class);
        // A body of 0 stops after one request, and so does an empty page. A 404 is asked for six
        // times, the first try plus five repeats, and the map still ends empty.
        assertEquals(1, askedFor(200, "0"));
        // A page of no records (nothing matches the filter) ends it too.
        assertEquals(1, askedFor(200, "{\"TAllRec\":0,\"TRec\":0,\"ID\":[]}"));
        assertEquals(6, askedFor(404, "<h1>Object not found!</h1>"));
    }

    @Test
    public void offlineTheMapSaysSoAndOpensNoItem() {
        phone.start(ActivitySplashScreenWallpaper.class);
        phone.start(itemsMap(1));
        GoogleMap map = map();
        tap(map, map.getMarkers().get(0));
        // With no active network, both the info window tap and the refresh report no connection
        // instead of loading.
        shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Only the main thread runs here: a settled phone would have let the short message time out.
        map.tapInfoWindow();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(phone.screen().contains("Tidak ada koneksi internet."));
        shadowOf(phone.top()).clickMenuItem(R.id.gmapsmenu_refresh);
        shadowOf(Looper.getMainLooper()).idle();
        // After the offline refresh the map holds no markers.
        assertEquals(0, map.getMarkers().size());
        assertTrue(phone.screen().contains("Tidak ada koneksi internet."));
        // Settling lets the message time out, and the map is still on top, so no item was opened.
        phone.settle();
        assertEquals(ActivityGMapsItems.class, phone.top().getClass());
    }

    @Test
    public void directionsGoToTheMapsAppOrAskToInstallIt() {
        phone.start(ActivitySplashScreenWallpaper.class);
        phone.start(itemsMap(1));
        GoogleMap map = map();
        // The destination item stays hidden until a marker is selected.
        Menu menu = ((Toolbar) phone.top().findViewById(R.id.toolbar_act)).getMenu();
        assertFalse(menu.findItem(R.id.gmapsmenu_destination).isVisible());
        tap(map, map.getMarkers().get(0));
        assertTrue(menu.findItem(R.id.gmapsmenu_destination).isVisible());
        // With no app handling geo intents, a toast asks for the maps app to be installed.
        phone.menu(R.id.gmapsmenu_destination);
        assertEquals(phone.app.getString(R.string.msg_installappmaps), ShadowToast.getTextOfLatestToast());

        // With the Maps app installed, the marker's place goes to it.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        // The new intent lands at the old size as index, and its geo URI starts with the selected
        // marker's coordinates.
        int sent = phone.elsewhere.size();
        phone.menu(R.id.gmapsmenu_destination);
        assertEquals(sent + 1, phone.elsewhere.size());
        assertTrue(phone.elsewhere.get(sent).getDataString().startsWith("geo:1.09,104.01"));
    }

    /** The map of the list, with the extras ActivityItemList's map menu sends. */
    private Intent itemsMap(int filter) {
        // The value_pilihsemua category with no further extras gives the all-categories map.
        return new Intent(phone.app, ActivityGMapsItems.class).putExtra("filteritemkondisi", filter)
                .putExtra("idkat", phone.app.getResources().getInteger(R.integer.value_pilihsemua));
    }

    /** Opens the list's map against a server that answers every call so; returns how often it was asked. */
    private int askedFor(final int status, String reply) throws Exception {
        final byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        final AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is then written into Lokasi so the app
        // calls this server.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only requests for the map page are counted, but every path gets the same answer.
            if (exchange.getRequestURI().getPath().endsWith("/getmapitem.php")) asked.incrementAndGet();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            prefs().edit().putString("Lokasi", "127.0.0.1:" + server.getAddress().getPort()).commit();
            phone.start(itemsMap(1));
            // Every case must end with an empty map, and back closes the screen before the count
            // is read.
            assertEquals(0, map().getMarkers().size());
            phone.back();
            return asked.get();
        } finally {
            // Stopping in finally frees the port even when an assertion throws.
            server.stop(0);
        }
    }

    private GoogleMap map() {
        // A one-slot array carries the map out of the callback. The callback runs only once settle
        // drains the main looper, so without settle this returns null.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.cgmap_fragment))
                .getMapAsync(ready -> map[0] = ready);
        phone.settle();
        return map[0];
    }

    private void tap(GoogleMap map, Marker marker) {
        map.tapMarker(marker);
        phone.settle();
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        // Titles follow the order of getMarkers, which the tests compare as given.
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        return titles;
    }
}

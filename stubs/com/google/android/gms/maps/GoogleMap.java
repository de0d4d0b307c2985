// Stand-in for Google Maps (no registry serves it here; no map is rendered): keeps the markers,
// the camera, the map type, the info window and the listeners, and calls the listeners back.
// Taps reach it through tapMap, tapMarker and tapInfoWindow, which the device stand-in and tests
// call in place of a finger on the map. The open info window's view shows in the map's view.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private int markerCount = 0;
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    private int mapType = MAP_TYPE_NORMAL;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private Marker infoWindowMarker;
    private View infoWindowView;
    /** The map fragment's view, where the open info window shows; set by SupportMapFragment. */
    ViewGroup frame;
    private FrameLayout bubble;

    GoogleMap() {
    }

    public final void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final int getMapType() {
        return mapType;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + (markerCount++), options);
        markers.add(marker);
        return marker;
    }

    public final void clear() {
        closeInfoWindow(infoWindowMarker);
        markers.clear();
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /** Stand-in only: the markers on the map, oldest first. */
    public final List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Stand-in only: the marker whose info window is open, or null. */
    public final Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** Stand-in only: the view the InfoWindowAdapter gave for the open info window, or null. */
    public final View getInfoWindowView() {
        return infoWindowView;
    }

    /** Stand-in only: Marker.showInfoWindow. Builds the window from the adapter, frame first. */
    public final void openInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        closeInfoWindow(infoWindowMarker);
        infoWindowMarker = marker;
        infoWindowView = null;
        if (infoWindowAdapter != null) {
            infoWindowView = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindowView == null) {
                infoWindowView = infoWindowAdapter.getInfoContents(marker);
            }
        }
        // With no adapter, or null from both adapter methods, no view is added, yet the marker
        // still counts as open; the real map then draws its default window with the title and
        // snippet.
        if (frame != null && infoWindowView != null) {
            // Contents go in a plain white window, as the map frames them.
            bubble = new FrameLayout(frame.getContext());
            bubble.setBackgroundColor(0xFFFFFFFF);
            bubble.setPadding(12, 12, 12, 12);
            if (infoWindowView.getParent() instanceof ViewGroup) {
                ((ViewGroup) infoWindowView.getParent()).removeView(infoWindowView);
            }
            // The adapter's live view goes in, so later changes to it and clicks on its children
            // take effect; the real map draws the view once into an image.
            bubble.addView(infoWindowView);
            frame.addView(bubble, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    /** Stand-in only: Marker.hideInfoWindow. */
    public final void closeInfoWindow(Marker marker) {
        if (marker != null && marker == infoWindowMarker) {
            if (bubble != null) {
                bubble.removeAllViews();
                frame.removeView(bubble);
                bubble = null;
            }
            infoWindowMarker = null;
            infoWindowView = null;
        }
    }

    /** Stand-in only: a tap on the map away from markers closes the info window and tells the listener. */
    public final void tapMap(LatLng point) {
        closeInfoWindow(infoWindowMarker);
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /**
     * Stand-in only: a tap on a marker. Unless the listener returns true, the camera centres on
     * the marker and its info window opens.
     */
    public final void tapMarker(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        // The camera jumps at once and keeps only the target and zoom; the real map animates
        // there.
        cameraPosition = new CameraPosition.Builder().target(marker.getPosition()).zoom(cameraPosition.zoom).build();
        marker.showInfoWindow();
    }

    /** Stand-in only: a tap on the open info window; returns false when none is open. */
    public final boolean tapInfoWindow() {
        if (infoWindowMarker == null) {
            return false;
        }
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
        return true;
    }
}

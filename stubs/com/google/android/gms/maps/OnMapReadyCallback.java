// Stand-in for Google Maps (no registry serves it here; no map is rendered): the callback that
// SupportMapFragment.getMapAsync hands the map to.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

// Stand-in for Google Maps (com.google.android.gms:play-services-maps), which needs Google Play
// services on a device. It draws no map: it keeps what the app does to the map so the app runs
// and a test can read it back.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

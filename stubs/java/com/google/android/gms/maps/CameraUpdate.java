// Stand-in for Google Maps (com.google.android.gms:play-services-maps), which needs Google Play
// services on a device. It draws no map: it keeps what the app does to the map so the app runs
// and a test can read it back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: to a point and zoom, or to the centre of bounds (keeping the zoom). */
public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (bounds != null) return new CameraPosition(bounds.getCenter(), current.zoom);
        return new CameraPosition(target, zoom);
    }
}

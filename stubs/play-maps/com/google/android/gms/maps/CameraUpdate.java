// Stand-in for Google Maps' CameraUpdate: an opaque camera move (a target and, optionally, a zoom)
// made by CameraUpdateFactory and applied by GoogleMap.moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    /** NaN keeps the map's current zoom. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

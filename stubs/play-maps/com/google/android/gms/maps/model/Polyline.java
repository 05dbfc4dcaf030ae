// Stand-in for Google Maps' Polyline: holds the points, width and colour it was added with, and its
// visibility; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private boolean visible = true;

    /** Made by GoogleMap.addPolyline; public only because GoogleMap lives in another package. */
    public Polyline(PolylineOptions options) {
        this.points = options.getPoints();
        this.width = options.getWidth();
        this.color = options.getColor();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}

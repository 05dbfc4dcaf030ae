// Stand-in for Google Maps' PolylineOptions: a builder holding a line's points, width and colour.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private float width = 10f;
    private int color = 0xFF000000;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng point) {
        if (point == null) throw new NullPointerException("point");
        points.add(point);
        return this;
    }

    /** Width in screen pixels. */
    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    /** Colour as ARGB. */
    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(new ArrayList<>(points));
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }
}

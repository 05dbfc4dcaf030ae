// Stand-in for Google Maps' Marker: holds the options it was added with plus its current position,
// icon, title, tag, visibility, z-index and whether its info window was shown; nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private Object tag;
    private boolean visible;
    private float zIndex;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker; public only because GoogleMap lives in another package. */
    public Marker(MarkerOptions options) {
        this.options = options;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.visible = options.isVisible();
    }

    /** For tests: the options this marker was added with (not changed by the setters). */
    public MarkerOptions getOptions() {
        return options;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** For tests: the current icon; null stands for the default marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}

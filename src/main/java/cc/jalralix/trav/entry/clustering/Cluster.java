package cc.jalralix.trav.entry.clustering;

import java.util.ArrayList;
import java.util.List;

/**
 * A k-means cluster: its centroid and the points currently assigned to it.
 */
public class Cluster {
    private final List<Point> points = new ArrayList<>();
    private Point centroid;

    Cluster(Point centroid) {
        this.centroid = centroid;
    }

    public List<Point> getPoints() {
        return points;
    }

    public Point getCentroid() {
        return centroid;
    }

    void setCentroid(Point centroid) {
        this.centroid = centroid;
    }
}

package cc.jalralix.trav.entry.clustering;

/**
 * A point for k-means clustering, optionally tied to an image path.
 */
public class Point {
    public double x;
    public double y;
    public String path;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** Euclidean distance. */
    public static double distance(Point p, Point centroid) {
        return Math.sqrt(Math.pow(centroid.x - p.x, 2) + Math.pow(centroid.y - p.y, 2));
    }
}

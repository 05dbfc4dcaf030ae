/*
 * Clusters points in the plane: init stores the points and replaces any earlier clusters with k
 * new ones. Their centroids are seeded at random x and y 0. calculate then repeats assignment and
 * mean update, and getClusters returns the result. init must run before calculate.
 */
package cc.jalralix.trav.entry.clustering;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * K-means (Lloyd's algorithm): k centroids start at random x within [start, end], then points are
 * assigned to their nearest centroid and centroids moved to their points' mean until nothing moves.
 */
public class KMeans {
    /**
     * Upper bound on assignment and update rounds, even if centroids keep moving.
     */
    private static final int MAX_ITERATIONS = 100;

    private List<Point> points;
    private final List<Cluster> clusters = new ArrayList<>();

    public void init(List<Point> points, int k, long start, long end) {
        this.points = points;
        clusters.clear();
        // The order of start and end does not matter: init(points, 2, 10, 0) seeds both centroids
        // with x in [0, 10), because nextDouble is below 1.
        long min = Math.min(start, end);
        long max = Math.max(start, end);
        Random random = new Random();
        for (int i = 0; i < k; i++) {
            clusters.add(new Cluster(new Point(min + random.nextDouble() * (max - min), 0)));
        }
    }

    public void calculate() {
        boolean moved = true;
        for (int iteration = 0; moved && iteration < MAX_ITERATIONS; iteration++) {
            for (Cluster cluster : clusters) {
                cluster.getPoints().clear();
            }
            for (Point point : points) {
                // Ties go to the earlier cluster, since only a strictly smaller distance replaces
                // the current nearest. With k of 0, clusters.get(0) throws.
                Cluster nearest = clusters.get(0);
                for (Cluster cluster : clusters) {
                    if (Point.distance(point, cluster.getCentroid()) < Point.distance(point, nearest.getCentroid())) {
                        nearest = cluster;
                    }
                }
                nearest.getPoints().add(point);
            }
            moved = false;
            for (Cluster cluster : clusters) {
                // An empty cluster keeps its old centroid and does not count as moved.
                if (cluster.getPoints().isEmpty()) continue;
                double x = 0, y = 0;
                for (Point point : cluster.getPoints()) {
                    x += point.x;
                    y += point.y;
                }
                // Example: points (2,0) and (4,0) give mean (3,0). A centroid at (3.5,0) moves
                // there and another round runs.
                Point mean = new Point(x / cluster.getPoints().size(), y / cluster.getPoints().size());
                if (Point.distance(mean, cluster.getCentroid()) > 0) {
                    cluster.setCentroid(mean);
                    moved = true;
                }
            }
        }
    }

    public List<Cluster> getClusters() {
        return clusters;
    }
}

/*
 * Builds suggested diary pages from device photos on a background thread. doInBackground queries
 * the media store for images added within a date range and groups their paths and times by day in
 * index-aligned lists. It then drops the paths to exclude from the first day. For each non-empty
 * day, clusterImages trims the day to 20 random images and clusters them by time with KMeans for k
 * from 2 to 7. It keeps the lowest-SSE result and orders the clusters by their first image's time,
 * and each cluster becomes one page item of up to five images. The pages go back in the bundle
 * under ENTRY_SUGGESTION, with a "taskStatus" int that onPostExecute reads.
 */
package cc.jalralix.trav.entry;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.entry.clustering.Cluster;
import cc.jalralix.trav.entry.clustering.KMeans;
import cc.jalralix.trav.entry.clustering.Point;
import cc.jalralix.trav.map.Location;
import cc.jalralix.trav.page.Date;
import cc.jalralix.trav.page.Page;
import cc.jalralix.trav.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import world.trav.App;
import world.trav.util.Log;

/**
 * Cluster and identify candidate images to be added to diary as a new page (suggestions), ordered by date (async).
 * Also, consolidate date into an array of pages
 */

class EntrySuggestionBuilder extends AsyncTask<AppAsyncTask.Param, Void, AppAsyncTask.Param> {

    /**
     * Bundle key under which the suggested pages are returned.
     */
    static final String ENTRY_SUGGESTION = "entrySuggestion";

    /**
     * Input keys: FROM_DATE and TO_DATE carry Date parcelables, and IMAGE_TO_EXCLUDE carries a
     * list of image paths.
     */
    static final String FROM_DATE = "startDate";
    static final String TO_DATE = "toDate";
    static final String IMAGE_TO_EXCLUDE = "imageToExclude";

    private final WeakReference<Context> contextRef;

    EntrySuggestionBuilder(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected AppAsyncTask.Param doInBackground(AppAsyncTask.Param... params) {

        // If the context has been collected, the task returns status 0 without querying.
        Context context = contextRef.get();
        if (context == null) {
            params[0].data.putInt("taskStatus", 0);
            return params[0];
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(Date.getNormal((Date) params[0].data.getParcelable(FROM_DATE)));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Start of FROM_DATE's day in epoch seconds, the unit of the media store's DATE_ADDED
        // column.
        long date_added_1 = calendar.getTime().getTime() / 1000; //timestamp in seconds

        calendar.setTime(Date.getNormal((Date) params[0].data.getParcelable(TO_DATE)));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Moving to the midnight after TO_DATE brings the whole of that last day inside the range.
        calendar.add(Calendar.DATE, 1); //add to mean end of time parameter
        long date_added_2 = calendar.getTime().getTime() / 1000; //timestamp in seconds

        String[] projection = new String[]{
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE
        };
        // Both comparisons are strict, so DATE_ADDED must lie between the two timestamps,
        // exclusive of each.
        String selectionClause = MediaStore.Images.Media.DATE_ADDED + ">?" + " and " + MediaStore.Images.Media.DATE_ADDED + " <? ";
        String[] selectionArgs = new String[]{String.valueOf(date_added_1), String.valueOf(date_added_2)};

        Log.i(App.Companion.getLOG_I(), "selection clause :" + selectionClause);
        Log.i(App.Companion.getLOG_I(), "selection args :" + selectionArgs[0]);
        // Rows come sorted by _ID, so days and their images keep that order rather than time
        // order.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selectionClause,
                selectionArgs,
                MediaStore.Images.Media._ID
        );
        //image paths per day (1:many)
        HashMap<String, List<String>> map = new HashMap<>();
        //image times per day, index-aligned with the image paths (1:1)
        HashMap<String, List<Long>> mapTime = new HashMap<>();
        List<String> obtainedDateName = new ArrayList<>();

        //with location
        HashMap<String, ImageDataHolder> dateName2LocMap = new HashMap<>();

        // Any exception while reading rows is swallowed; rows read before it are still used, and
        // the finally block closes the cursor.
        try {
            // The query may return null or no rows; then no pages are built and the task still
            // reports status 1.
            if (cursor != null && cursor.getCount() > 0) { //might be null
                while (cursor.moveToNext()) { //add image contents
                    int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    int dateAddedColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                    int latColumn = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
                    int lonColumn = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);

                    String imagePath = cursor.getString(dataColumn);
                    java.util.Date date = new java.util.Date(cursor.getLong(dateAddedColumn) * 1000);
                    Log.i(App.Companion.getLOG_I(), "selection result - image: " + imagePath + ", date :" + date.toString());
                    String sDate = Util.getStandardDate(date);

                    // The first image of a day creates that day's path and time lists and records
                    // the day, so obtainedDateName keeps days in order of first appearance.
                    if (map.get(sDate) == null) {
                        map.put(sDate, new ArrayList<String>());
                        mapTime.put(sDate, new ArrayList<Long>());
                        obtainedDateName.add(sDate);
                    }

                    map.get(sDate).add(imagePath);

                    // Times are stored as the number Util.getCompatTime gives for the date; they
                    // become the values clustered later.
                    mapTime.get(sDate).add(Long.parseLong(Util.getCompatTime(date)));

                    ImageDataHolder holder = new ImageDataHolder();
                    holder.date = Date.newDate(date);
                    String latString = cursor.getString(latColumn);
                    String lonString = cursor.getString(lonColumn);
                    // A location is recorded only when both latitude and longitude are non-null.
                    if (latString != null && lonString != null) {
                        holder.location = Location.newLocation(cursor.getDouble(latColumn), cursor.getDouble(lonColumn), "");
                    }
                    // Keyed by day and path, so a page can look up the date and location of its
                    // first image.
                    dateName2LocMap.put(sDate + "_" + imagePath, holder);
                }
            }
        } catch (Exception ignored) {

        } finally {
            if (cursor != null) cursor.close();
        }

        //flush images. Images under consideration should have already been added under existing page
        ArrayList<String> toExcludeImagePathArray = params[0].data.getStringArrayList(IMAGE_TO_EXCLUDE);
        // Only the first day's images are filtered. The loop runs backwards so that removing an
        // index does not shift entries not yet checked, and each path and its time are removed
        // together to stay aligned.
        if (toExcludeImagePathArray != null && obtainedDateName.size() > 0) {
            List<String> firstPaths = map.get(obtainedDateName.get(0));
            List<Long> firstTimes = mapTime.get(obtainedDateName.get(0));
            for (int n = firstPaths.size() - 1; n >= 0; n--) {
                if (toExcludeImagePathArray.contains(firstPaths.get(n))) {
                    firstPaths.remove(n);
                    firstTimes.remove(n);
                }
            }
        }

        //Store pages
        ArrayList<Page> pages = new ArrayList<>();

        //one page per day
        int i = 0; //just a tentative page number - to be rebuild processing
        for (String date : obtainedDateName) {
            // Days left empty by the exclusion produce no page, and i counts only the pages made,
            // so the numbers stay consecutive.
            if (map.get(date).size() > 0) {
                //create db String name with reference to date
                Page page = Page.newInstance(i);
                String key = date + "_" + map.get(date).get(0);
                // The page takes its creation date, and its location if any, from the day's first
                // image.
                page.setCreationDate(dateName2LocMap.get(key).date);
                if (dateName2LocMap.get(key).location != null) {
                    page.setLocation(Location.newLocation(dateName2LocMap.get(key).location));
                }

                //cluster and create page
                List<List<String>> sortedClusteredImages = this.clusterImages(map.get(date), mapTime.get(date));
                Iterator<List<String>> sortedClusteredIterator = sortedClusteredImages.iterator();
                while (sortedClusteredIterator.hasNext()) {
                    List<String> images = sortedClusteredIterator.next();
                    if (images.size() > 0) {
                        List<Uri> uris = new ArrayList<>();
                        Iterator<String> j = images.iterator();
                        while (j.hasNext()) {
                            // Paths become file URIs; each cluster adds one item holding all of
                            // its URIs.
                            uris.add(Uri.parse("file://" + j.next()));
                        }
                        page.addItem(uris.toArray(new Uri[uris.size()]));
                    }
                }
                // If the first image gave no location, the page falls back to the last image
                // item's location when that item has one.
                if (page.getLocation() == null && page.getItemAt(page.getItemsCount() - 1) instanceof cc.jalralix.trav.page.ImageItem) {
                    cc.jalralix.trav.page.ImageItem lastItemImage = (cc.jalralix.trav.page.ImageItem)page.getItemAt(page.getItemsCount() - 1);
                    if (lastItemImage.getLocation() != null) {
                        page.setLocation(Location.newLocation(lastItemImage.getLocation()));
                    }
                }
                pages.add(page);
                i++;
            }
        }

        //put processed data
        params[0].data.putParcelableArrayList(ENTRY_SUGGESTION, pages);
        params[0].data.putInt("taskStatus", 1);

        return params[0];
    }

    /**
     * Returns an int from min to max inclusive; for min 0 and max 24, nextInt(25) yields 0 to 24.
     */
    private static int randInt(int min, int max) {

        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;

        return randomNum;
    }

    //cluster images of one day
    private List<List<String>> clusterImages(List<String> imagePaths, List<Long> imageTimes) {

        //randomly drop images until at most 20 remain
        while (imagePaths.size() > 20) {
            // These are the day's own lists in map and mapTime, so they shrink too; a path and its
            // time go by the same index. Example: a day of 23 images loses 3 random ones.
            int idx = randInt(0, imagePaths.size() - 1);
            imagePaths.remove(idx);
            imageTimes.remove(idx);
        }

        List<Point> points = new ArrayList<>();

        for (int i = 0; i < imagePaths.size(); i++) {
            Log.i(App.Companion.getLOG_I(), imageTimes.get(i).toString());
            // Each image is a point on its time alone, with y fixed at 0, so only time separates
            // the points.
            Point point = new Point(imageTimes.get(i), 0);
            point.path = imagePaths.get(i);
            points.add(point);
        }

        List<Cluster> sortedClusters = this.sortClusters(imagePaths, imageTimes, calculatesKMeans(points, imageTimes));
        List<List<String>> clusteredImages = new ArrayList<>();
        Iterator<Cluster> j = sortedClusters.iterator();
        while (j.hasNext()) {
            Cluster cluster = j.next();
            //max 5 images
            List<String> imageResult = new ArrayList<>();
            Iterator<Point> i = cluster.getPoints().iterator();
            while (i.hasNext()) {
                Point point = i.next();
                imageResult.add(point.path);
                // At most the first five points of a cluster are kept, in the cluster's own point
                // order.
                if (imageResult.size() == 5) {
                    break;
                }
            }
            // Empty clusters are dropped, so a day can get fewer items than the chosen k.
            if (imageResult.size() > 0) {
                clusteredImages.add(imageResult);
            }
        }

        return clusteredImages;
    }

    @NonNull
    private List<Cluster> calculatesKMeans(List<Point> points, List<Long> imageTimes) {
        // Runs KMeans six times, for k = 2 to 7, and returns the clusters of the run with the
        // smallest SSE; on a tie indexOf picks the smaller k. Example: if the third run is lowest,
        // i is 2 and k is 4.
        double sse = 0;

        List<Double> sses = new ArrayList<>();
        List<List<Cluster>> clustersArray = new ArrayList<>();

        //try K = 2..7 and keep the clustering with the lowest SSE
        for (int k = 2; k < 8; k++) {
            // The bounds passed to KMeans are the first and last times in list order, which
            // follows the cursor's _ID order.
            long start = imageTimes.get(0);
            long end = imageTimes.get(imageTimes.size() - 1);
            KMeans kMeans = new KMeans();
            kMeans.init(points, k, start, end);
            kMeans.calculate();
            clustersArray.add(kMeans.getClusters());
            //calculates SSE
            sse = calculatesSSE(kMeans);
            Log.i(App.Companion.getLOG_I(), "K=" + k + ", SSE=" + sse);
            sses.add(sse);
        }
        int i = sses.indexOf(Collections.min(sses));
        Log.i(App.Companion.getLOG_I(), "selected k = " + (i + 2));

        return clustersArray.get(i);
    }

    /**
     * Sums Point.distance from each point to its cluster's centroid, over all clusters.
     */
    private double calculatesSSE(KMeans kMeans) {
        double sse = 0;
        for (Cluster cluster : kMeans.getClusters()) {
            for (Point point : cluster.getPoints()) {
                sse = sse + Point.distance(point, cluster.getCentroid());
            }
        }
        return sse;
    }

    /**
     * Orders non-empty clusters by the time of their first point. clusterTime1 keeps the times
     * aligned with clusterNo; clusterTime2 is sorted, and each of its times is looked up in
     * clusterTime1 to find its cluster. Example: first-point times 30, 10 and 20 for clusters 0, 1
     * and 2 sort to 10, 20, 30, giving clusters 1, 2, 0.
     */
    private List<Cluster> sortClusters(List<String> imagePaths, List<Long> imageTimes, List<Cluster> initialClusters) {

        List<Cluster> rtnClusters = new ArrayList<>();

        List<Integer> clusterNo = new ArrayList<>();
        List<Long> clusterTime1 = new ArrayList<>();
        List<Long> clusterTime2 = new ArrayList<>();

        try {
            for (int no = 0; no < initialClusters.size(); no++) {
                Cluster cluster = initialClusters.get(no);
                //to make sure only clusters with images are considered
                if (cluster.getPoints().size() > 0) {
                    clusterNo.add(no);
                    // A point's time is found through its path's index in imagePaths, which is
                    // aligned with imageTimes.
                    clusterTime1.add(imageTimes.get(imagePaths.indexOf(cluster.getPoints().get(0).path)));
                    clusterTime2.add(imageTimes.get(imagePaths.indexOf(cluster.getPoints().get(0).path)));
                }
            }

            Collections.sort(clusterTime2);
            Iterator iterator = clusterTime2.iterator();
            while (iterator.hasNext()) {
                long key = (long)iterator.next();
                int index = clusterTime1.indexOf(key);
                rtnClusters.add(initialClusters.get(clusterNo.get(index)));
            }
        } catch (Exception e) {
            //on failure keep the unsorted clusters
            return initialClusters;
        }
        return rtnClusters;
    }

    @Override
    protected void onPostExecute(AppAsyncTask.Param params) {

        // A missing status reads as 0, which reports failure.
        int taskStatus = params.data.getInt("taskStatus", 0);
        boolean success = (taskStatus != 0);
        params.callback.onPostTask(params.requestCode, success, params.data);

    }

    /**
     * Date and optional location of one queried image.
     */
    private static class ImageDataHolder {
        public Date date;
        public Location location;
    }
}

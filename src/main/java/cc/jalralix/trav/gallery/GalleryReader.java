/*
 * Queries the device's image store on a background thread and builds the flat header/image list
 * that GalleryAdapter displays. Images come back ordered by _ID, are grouped under date headers
 * unless offDate is set, and the list is then reversed so the newest images come first. Paths
 * passed to setSelected are placed at the top. The result, or null on failure, goes to the
 * Context, which must implement Callback.
 */
package cc.jalralix.trav.gallery;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import cc.jalralix.trav.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import world.trav.App;
import world.trav.util.Log;

public class GalleryReader extends AsyncTask<Void, Void, ArrayList<GalleryItem>> {

	/**
	 * A weak reference, so a finished or destroyed Activity is not kept alive by a running task.
	 */
	private WeakReference<Context> contextRef;
	private String[] selected;
	private boolean offDate;

	public void setSelected(String[] selected){
		this.selected = selected;
	}

	public void setOffDate(boolean offDate) {
		this.offDate = offDate;
	}

	public interface Callback{
		void onPostRead(Boolean bool, ArrayList<GalleryItem> result);
	}

	public GalleryReader(Context context){
		contextRef = new WeakReference<>(context);
	}



	@Override protected ArrayList<GalleryItem> doInBackground(Void... params) {

		ArrayList<GalleryItem> gallery = new ArrayList<>();



		Cursor cursor = null;

		try {

			final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED};

			Context context = contextRef.get();
			if(context == null){
				Log.i(App.Companion.getLOG_I(), "Context is no longer exists");
				return null;
			}

			// Sorting by _ID ascending gives the oldest images first. The list is only reversed at
			// the end.
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					columns,
					null,
					null,
					MediaStore.Images.Media._ID
			);

			List<String> pathList = new ArrayList<String>();
			List<Date> dateList = new ArrayList<Date>();
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						final int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						final int dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);

						pathList.add(cursor.getString(dataColumn));

						// date_added is stored in seconds
						long time = cursor.getLong(dateColumn) * 1000;
						Date date = new Date(time);
						dateList.add(date);

					}
					// A header is added after each run of images whose Util.getStandardDate
					// strings match, carrying that run's last date. For example, A and B on date 1
					// and C on date 2 build A, B, H1, C, then the closing H2. After reversal this
					// becomes H2, C, H1, B, A.
					if(!this.offDate){
						for (int i = 0; i < pathList.size(); i++) {
							// Skipped for the first image, which guarantees i >= 1 for
							// dateList.get(i - 1).
							if(i > 0) {
								if (!Util.getStandardDate(dateList.get(i - 1)).equals(Util.getStandardDate(dateList.get(i)))) {
									GalleryItem header = new GalleryHeader();
									header.date = dateList.get(i - 1);
									gallery.add(header);
								}
							}
							GalleryItem item = new GalleryImage();
							item.sdcardPath = pathList.get(i);
							gallery.add(item);
						}
						// The closing header for the newest run is added only when there are at
						// least two images, so a single image gets no header.
						if (dateList.size() - 1 > 0) {
							GalleryItem first = new GalleryHeader();
							first.date = dateList.get(dateList.size() - 1);
							gallery.add(first);
						}
					}
					else{
						for (int i = 0; i < pathList.size(); i++) {
							GalleryItem item = new GalleryImage();
							item.sdcardPath = pathList.get(i);
							gallery.add(item);
						}
					}
				}
			}


		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}


		// Runs after the cursor is closed and before the selected rows are prepended, so those
		// rows stay in the order given.
		Collections.reverse(gallery);

		if(selected != null) {
			ArrayList<GalleryItem> topGallery = new ArrayList<>();
			for (int i=0; i<selected.length; i++) {
				// A null entry ends the list of selected paths, so the array may be larger than
				// the number of paths in use.
				if(selected[i] == null)
					break;
				GalleryItem item = new GalleryImage();
				item.sdcardPath = selected[i];
				item.isSelected = true;
				topGallery.add(item);
			}
			// The selected rows and their "Selected Images" header are inserted at index 0 only
			// when date grouping is on. The header goes in last, so it sits above them.
			if(!offDate) {
				gallery.addAll(0,topGallery);
				gallery.add(0, new GalleryHeader("Selected Images"));
			}
		}


		return gallery;
	}

	@Override
	public void onPostExecute(ArrayList<GalleryItem> result) {
		Context context =  contextRef.get();
		if(context == null){
			Log.i(App.Companion.getLOG_I(), "Context is no longer exists");
			return;
		}

		// Throws ClassCastException if the Context given to the constructor does not implement
		// Callback.
		Callback callback = (Callback) context;

		if(result == null)
			callback.onPostRead(false, null);
		else
			callback.onPostRead(true, result);
	}
}

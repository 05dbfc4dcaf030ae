/*
 * Shows a flat list of GalleryItem objects in a RecyclerView, with a separate layout for
 * GalleryHeader rows and for image rows. getItemViewType picks the row type from each item's
 * class, and onCreateViewHolder and onBindViewHolder then fill only the views of that type. addAll
 * replaces the whole list and refreshes the view. Taps on an image row pass its position to the
 * Callback given at construction. getSelected gathers the items whose isSelected flag is set.
 */
package cc.jalralix.trav.gallery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.util.Util;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import world.trav.util.Log;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {


	public static final int ITEM_TYPE_HEADER = 1;
	public static final int ITEM_TYPE_IMAGE = 2;
	/**
	 * Holds the rows in display order, so a list position here is the adapter position
	 * RecyclerView asks about.
	 */
	private ArrayList<GalleryItem> data = new ArrayList<>();
	private boolean isActionMultiplePick;

	public interface Callback{
		void onItemClick(int position);
	}
	private Context context;
	private Callback callback;
	public GalleryAdapter(Context context, Callback callback){
		this.context = context;
		this.callback = callback;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Anything that is not a GalleryHeader, including a plain GalleryItem, is treated as an
		// image row.
		if(data.get(position) instanceof GalleryHeader)
			return ITEM_TYPE_HEADER;
		else
			return ITEM_TYPE_IMAGE;

	}

	/**
	 * A header holder only has header set and an image holder only has imgQueue and
	 * imgQueueCheckbox set, so binding must use the same type test that chose the layout.
	 */
	@Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if(viewType == ITEM_TYPE_HEADER) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.gallery_item_header, parent, false);
			ViewHolder viewHolder = new ViewHolder(view);
			viewHolder.header = (TextView) view.findViewById(R.id.gallery_item_header);
			return viewHolder;
		}
		else{
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.gallery_item, parent, false);
			ViewHolder viewHolder = new ViewHolder(view);
			viewHolder.imgQueue = (ImageView) view.findViewById(R.id.img_queue);
			viewHolder.imgQueueCheckbox = (ImageView) view.findViewById(R.id.img_queue_checkbox);
			return viewHolder;
		}
	}

	@Override public void onBindViewHolder(ViewHolder holder, int position) {

		// A header's date takes priority over its text, and an empty string is set when both are
		// null so a recycled view never keeps old text.
		if(data.get(position) instanceof GalleryHeader){
			Date date = ((GalleryHeader) data.get(position)).date;
			if(date != null)
				holder.header.setText(Util.getPrettyDate(date));
			else if(((GalleryHeader) data.get(position)).text != null)
				holder.header.setText(((GalleryHeader) data.get(position)).text);
			else
				holder.header.setText("");
		}
		if(data.get(position) instanceof GalleryImage){
			try{

				Log.i("onBindViewHolder ");

				String sdcardPath = ((GalleryImage)data.get(position)).sdcardPath;
				File img = new File(sdcardPath);
				// Glide loads only files that still exist on disk. For a missing file, the else
				// branch clears any pending Glide load and the drawable, so a recycled row does
				// not show an earlier image.
				if(img.exists()) {
					try {
						Glide.with(context)
								.load(sdcardPath)
								.centerCrop()
								.crossFade()
								.into(holder.imgQueue);
					}catch (Exception e){
						Log.i("error rendering image " + e.toString());
					}

				}
				else {
					Glide.clear(holder.imgQueue);
					holder.imgQueue.setImageDrawable(null);
				}

				// The checkbox visibility is set in both branches because holders are reused
				// across positions.
				if(data.get(position).isSelected){
					holder.imgQueueCheckbox.setVisibility(View.VISIBLE);
				}
				else{
					holder.imgQueueCheckbox.setVisibility(View.GONE);
				}

				holder.imgQueue.setOnClickListener(v->{
					callback.onItemClick(position);
				});
			}
			catch (Exception e){
				Log.i(e.toString());
			}
		}
	}

	public void setMultiplePick(boolean isActionMultiplePick) {
		this.isActionMultiplePick = isActionMultiplePick;
	}

	@Override public int getItemCount() {
		return data.size();
	}
	public static class ViewHolder extends RecyclerView.ViewHolder {
		ImageView imgQueue;
		ImageView imgQueueCheckbox;
		TextView header;
		public ViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * Replaces rather than appends. If items is null, the exception is caught, the list is left
	 * empty and the view is still refreshed.
	 */
	public void addAll(ArrayList<GalleryItem> items){
		try {
			data.clear();
			data.addAll(items);
		}catch (Exception e){
			e.printStackTrace();
		}

		notifyDataSetChanged();
	}

	/**
	 * Returns the selected items in display order and leaves their flags unchanged.
	 */
	public ArrayList<GalleryItem> getSelected(){
		ArrayList<GalleryItem> selId = new ArrayList<>();
		for(int i=0;i<data.size();i++){
			if(data.get(i).isSelected){
				selId.add(data.get(i));
			}
		}
		return selId;
	}

	public void clear(){
		data.clear();
		notifyDataSetChanged();
	}



}

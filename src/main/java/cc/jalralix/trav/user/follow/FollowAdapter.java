/*
 * Binds a list of rows into a RecyclerView, using each item's viewType, a layout resource id, both
 * as the view type and as the layout to inflate. Only follow_item rows get their image and name
 * views looked up and filled: the picture is loaded with Glide, and clicks are passed to the
 * Callback as the current adapter position. The caller then resolves that position against its own
 * list. The list is stored by reference, so the caller's items and this adapter see the same rows.
 */
package cc.jalralix.trav.user.follow;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.explore.list.model.DiaryJson;
import cc.jalralix.trav.util.AppRecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

class FollowAdapter extends RecyclerView.Adapter<FollowAdapter.ViewHolder> {

    private ArrayList<AppRecyclerView.Item> items;
    private Context context;
    private Callback callback;

    /**
     * Implemented by the hosting screen; it receives only a position and looks up the item itself.
     */
    interface Callback {
        public void onUserClick(int position);
    }

    FollowAdapter(Context context, ArrayList<AppRecyclerView.Item> items, Callback callback) {
        this.context = context;
        this.items = items;
        this.callback = callback;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the layout id lets onCreateViewHolder inflate the view type directly.
        return items.get(position).viewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        final ViewHolder vh = new ViewHolder(v);

        // Other view types get a holder whose image and name fields stay null; onBindViewHolder
        // touches them only for FollowItem rows.
        if (viewType == R.layout.follow_item) {
            vh.profileImage = (ImageView) v.findViewById(R.id.profile_image);
            vh.profileName = (TextView) v.findViewById(R.id.profile_name);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        AppRecyclerView.Item item = items.get(position);

        if (item instanceof FollowItem) {
            FollowItem followItem = (FollowItem) item;
            DiaryJson.User user = followItem.user;

            // A Glide error is swallowed so the name is still set for that row.
            try {
                Glide.with(context)
                        .load(user.picture)
                        .crossFade()
                        .centerCrop()
                        .into(holder.profileImage);
            } catch (Exception ignored) {
            }

            holder.profileName.setText(user.name);
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured at bind time, so it
                    // reflects moves made after binding.
                    callback.onUserClick(holder.getAdapterPosition());
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * v is the row root used for the click listener; the two view fields are set only for the
     * follow_item layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View v;
        public ImageView profileImage;
        public TextView profileName;

        public ViewHolder(View v){
            super(v);
            this.v = v;
        }
    }
}

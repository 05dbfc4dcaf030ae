/*
 * Binds a list of follower items to rows showing a picture and a name, and reports row taps back
 * through Callback. Each item's viewType doubles as the layout resource to inflate.
 */
package cc.jalralix.trav.pageList.follower;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.explore.list.model.DiaryJson;
import cc.jalralix.trav.user.follow.FollowItem;
import cc.jalralix.trav.util.AppRecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

class FollowerAdapter extends RecyclerView.Adapter<FollowerAdapter.ViewHolder> {
    private ArrayList<AppRecyclerView.Item> items;
    private Callback callback;
    private Context context;
    FollowerAdapter(Context context, ArrayList<AppRecyclerView.Item> items, Callback callback){
        this.context=context;
        this.items=items;
        this.callback=callback;
    }
    interface Callback{
        void onUserClick(int position);
    }
    @Override
    public int getItemViewType(int position) {
        // The value is a layout resource id, which onCreateViewHolder inflates directly.
        return items.get(position).viewType;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View v;
        public ImageView profileImage;
        public TextView profileName;
        public ViewHolder(View view){
            super(view);
            v=view;
        }
    }
    @Override
    public FollowerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(viewType, parent,false);
        final ViewHolder holder=new ViewHolder(view);
        // Only the follow_item layout gets its image and name views looked up; holders for other
        // layouts keep them null.
        if(viewType== R.layout.follow_item){
            holder.profileImage=(ImageView)view.findViewById(R.id.profile_image);
            holder.profileName=(TextView)view.findViewById(R.id.profile_name);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if((items.get(position) instanceof FollowItem)){
            FollowItem followItem=(FollowItem)items.get(position);
            DiaryJson.User user=followItem.user;
            // Any exception from loading the picture is swallowed, so the name is still set.
            try {
                Glide
                        .with(context)
                        .load(user.picture)
                        .crossFade()
                        .centerCrop()
                        .into(holder.profileImage);
            }catch (Exception e){
                //do nothing for simple image error
            }
            holder.profileName.setText(user.name);
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the tap happens rather than when the row is bound,
                    // so it stays correct after the list shifts.
                    callback.onUserClick(holder.getAdapterPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

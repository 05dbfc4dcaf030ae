/*
 * Adapter over a fixed array of users, with each cell showing a name and a centre-cropped picture.
 * The array is kept as given and getItemCount reads its length, so it must be non-null. Clicks
 * report only the bound position to Callback, and the owner maps that position back to a user.
 */
package cc.jalralix.trav.explore.diary;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.explore.list.model.DiaryJson;

import com.bumptech.glide.Glide;

public class LoveUserAdapter extends RecyclerView.Adapter<LoveUserAdapter.ViewHolder> {

    /**
     * Receives the adapter position of a tapped user cell.
     */
    interface Callback {
        void onItemClick(int position);
    }

    private Context context;
    private DiaryJson.User[] users;
    private Callback callback;

    public LoveUserAdapter(Context context, DiaryJson.User[] users, Callback callback) {
        this.context = context;
        this.users = users;
        this.callback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.love_user_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        DiaryJson.User user = users[position];

        holder.profileName.setText(user.name);

        try {
            // dontAnimate keeps recycled cells from fading in. Load errors are caught so binding
            // still reaches the click listener.
            Glide.with(context).load(user.picture).centerCrop().dontAnimate().into(holder.profileImage);
        } catch (Exception e) {/// we don't want the app to crash
        }

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time, which is an index into users.
                callback.onItemClick(position);
            }
        });
    }

    @Override
     public int getItemCount() {
        return users.length;
    }


    /**
     * Looks up the picture and name views once per holder, so binding only sets values.
     */
    public  class ViewHolder extends RecyclerView.ViewHolder {
        final View view;
        final ImageView profileImage;
        final TextView profileName;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            profileImage = (ImageView) view.findViewById(R.id.profileImage);
            profileName = (TextView) view.findViewById(R.id.profileName);
        }
    }
}

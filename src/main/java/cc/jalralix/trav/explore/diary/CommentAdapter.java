/*
 * Adapter for a list of comment rows in a RecyclerView, where each item's view type is itself a
 * layout resource id. onCreateViewHolder inflates that layout and looks up the text, image and
 * date views only for comment_item. onBindViewHolder fills them only when the item is a
 * CommentItem, so other item types show their layout as inflated. The list is kept by reference,
 * so the owner adds items to that same list and then calls a notify method.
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
import cc.jalralix.trav.util.AppRecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    private final Context context;
    private ArrayList<AppRecyclerView.Item> items = new ArrayList<>();

    CommentAdapter(Context context, ArrayList<AppRecyclerView.Item> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the item's layout resource id, which onCreateViewHolder inflates
        // directly.
        return items.get(position).viewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);

        ViewHolder holder = new ViewHolder(view);
        if (viewType == R.layout.comment_item) {
            holder.commentText = (TextView) view.findViewById(R.id.commentText);
            holder.commentText.setText("");
            holder.profileImage = (ImageView) view.findViewById(R.id.ivProfile);
            holder.dateText = (TextView) view.findViewById(R.id.commentDate);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (items.get(position) instanceof CommentItem) {
            try {
                // Glide errors are caught so a failing image load does not stop the comment text
                // and date from being bound.
                Glide.with(context).load(((CommentItem) items.get(position)).profileImage).into(holder.profileImage);
            } catch (Exception e) {/// we don't want the app to crash
            }

            holder.commentText.setText(((CommentItem) items.get(position)).comment);
            holder.dateText.setText(((CommentItem) items.get(position)).date);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView commentText;
        ImageView profileImage;
        TextView dateText;

        public ViewHolder(View v) {
            super(v);
        }
    }
}

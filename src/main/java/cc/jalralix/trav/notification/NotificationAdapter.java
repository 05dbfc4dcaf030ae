/*
 * Binds a list of notifications to RecyclerView rows and forwards row taps to a callback. The list
 * passed in is kept as is, so addNotifications prepends to the caller's list, and the caller must
 * then signal the change, as the fragment does with notifyItemInserted(0). Each bound row shows
 * the title, message and date, loads an icon with Glide, and gets a fresh click listener.
 */
package cc.jalralix.trav.notification;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.jalralix.trav.R;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Notification} and makes a call to the
 * specified {@link NotificationAdapter.Callback}.
 */
class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    /**
     * The same list object the fragment received from the loader; getItemCount reads its size, so
     * every change to it needs a matching notify call.
     */
    private final ArrayList<Notification> mValues;
    private final Context context;
    private final Callback callback;

    NotificationAdapter(Context context, ArrayList<Notification> items, Callback callback) {
        this.context = context;
        mValues = items;
        this.callback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mTitleView.setText(mValues.get(position).title);
        holder.mMessageView.setText(mValues.get(position).message);
        holder.mDateView.setText(mValues.get(position).date);

        try {
            // Any non-zero iconId shows the bundled logo whatever its value; the iconImage string
            // is loaded only when iconId is 0, and with neither set Glide is not called.
            if (holder.mItem.iconId != 0) {
                Glide.with(context)
                        .load(R.drawable.ic_trav_logo2)
                        .crossFade()
                        .centerCrop()
                        .into(holder.mIconImageView);
            } else if (holder.mItem.iconImage != null) {
                Glide.with(context)
                        .load(holder.mItem.iconImage)
                        .crossFade()
                        .centerCrop()
                        .into(holder.mIconImageView);
            }
        } catch (Exception ignored){
            // the icon is left empty if it cannot be loaded
        }

        // The listener reads holder.mItem when the tap happens, so it reports the item the holder
        // shows at that moment; with a null callback a tap does nothing.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onItemClick(holder.mItem);
                }
            }
        });
    }

    /**
     * Inserts the batch at index 0 so new arrivals sit on top; for a single item this matches
     * notifyItemInserted(0).
     */
    void addNotifications(ArrayList<Notification> notifications){
        mValues.addAll(0, notifications);
    }
    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mTitleView;
        final TextView mMessageView;
        final ImageView mIconImageView;
        final TextView mDateView;
        /**
         * Reassigned on each bind; this is the item the click listener passes to the callback.
         */
        Notification mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.title);
            mMessageView = view.findViewById(R.id.message);
            mIconImageView = view.findViewById(R.id.icon);
            mDateView = view.findViewById(R.id.date);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mMessageView.getText() + "'";
        }
    }

    /**
     * Implemented by the hosting fragment to react to a tapped row.
     */
    public interface Callback {
        void onItemClick(Notification item);
    }
}

/*
 * Renders the user screen's mixed list of header, label, diary and add-journal rows. Each item's
 * viewType is a layout resource id: onCreateViewHolder inflates it and looks up only that layout's
 * views, then onBindViewHolder checks the item's class to fill them. One ViewHolder type holds
 * fields for every row kind. The item list is shared by reference with the owner, which changes it
 * and then calls a notify method. Clicks go out through Callback, and diary rows pass the holder's
 * current adapter position.
 */
package cc.jalralix.trav.user;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.ImageCacher;
import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.profile.UserProfile;
import cc.jalralix.trav.util.AppRecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.BlurTransformation;

import world.trav.App;
import world.trav.util.Log;

class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {
    private final Context context;
    private final Callback callback;
    /**
     * Starts empty, so getItemCount returns 0 until setItem is called.
     */
    private ArrayList<AppRecyclerView.Item> items = new ArrayList<>();

    UserAdapter(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Keeps the caller's list object rather than a copy and does not notify, so the caller must
     * call a notify method after this and after each later change to the list.
     */
    public void setItem(ArrayList<AppRecyclerView.Item> items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // The value returned is a layout resource id, and RecyclerView passes it unchanged to
        // onCreateViewHolder as the layout to inflate.
        return items.get(position).viewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        Log.i(App.Companion.getLOG_I(), "layout to inflate " + viewType);
        // Only the views of the inflated layout are looked up. The holder's other fields stay
        // null, so binding depends on each item class always using the layout that matches it.
        if (viewType == R.layout.user_head) {
            holder.backdrop = view.findViewById(R.id.backdrop);
            holder.profileImage = view.findViewById(R.id.profileImage);
            holder.profileName = view.findViewById(R.id.profileName);
        }
        if (viewType == R.layout.recycler_view_label) {
            holder.labelView = (TextView) view.findViewById(R.id.list_view_label);
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        if (viewType == R.layout.diary_card) {
            holder.imageView = view.findViewById(R.id.diary_image);
            holder.menuView = view.findViewById(R.id.diary_option);
            // Dims the options icon to 100 out of 255.
            holder.menuView.setImageAlpha(100);
            holder.nameView = view.findViewById(R.id.diary_name);
            holder.idView = view.findViewById(R.id.diary_id);
            holder.dateCountView = view.findViewById(R.id.date_count);
            holder.locationCountView = view.findViewById(R.id.location_count);
            holder.photoCountView = view.findViewById(R.id.photo_count);
            holder.descriptionView = view.findViewById(R.id.diary_description);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // These are independent class checks, and each fills only the fields that its layout's
        // branch in onCreateViewHolder set.
        if (items.get(position) instanceof HeadItem) {
            //fetch user information to display
            final UserProfile profileManager = UserProfile.getInstance(context);
            if (profileManager != null) {
                //set backdrop
                try {
                    // The backdrop is the local profile image, center-cropped and then blurred
                    // with radius 50. Any exception is logged and the rest of the header is still
                    // bound.
                    Glide.with(context)
                            .load(profileManager.getLocalProfileImage())
                            .crossFade()
                            .bitmapTransform(
                                    new CenterCrop(context),
                                    new BlurTransformation(context, Glide.get(context).getBitmapPool(), 50))
                            .into(holder.backdrop);
                } catch (Exception e) {
                    Log.wtf(App.Companion.getLOG_I(), "wtf");
                }
                //set profile image
                try {
                    holder.profileImage.setAlpha(1f);
                    // With no local image, no load is issued, and the view keeps whatever image it
                    // already shows.
                    if (profileManager.getLocalProfileImage() != null) {
                        Glide.with(context).load(profileManager.getLocalProfileImage())
                                .dontAnimate().centerCrop().into(holder.profileImage);
                    }
                } catch (Exception ignored) {
                }
                //set name
                holder.profileName.setText(profileManager.getName());
            }
            // The listener is set even when no profile instance is returned, so the header stays
            // clickable.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onUserClick();
                }
            });
        }
        if (items.get(position) instanceof LabelItem) {
            holder.labelView.setText(((LabelItem) items.get(position)).label);
        }
        if (items.get(position) instanceof DiaryItem) {
            Diary diary = ((DiaryItem) items.get(position)).diary;
            if (diary.getCoverUri() != null) {
                // The cover is loaded from a Uri that ImageCacher resolves from the diary id and
                // the stored cover Uri.
                Uri uri = ImageCacher.fromCache(context, diary.getId(),
                        diary.getCoverUri());
                // Holders are recycled, and the default-cover branch below changes scale type,
                // alpha and background, so all three are restored here.
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.imageView.setImageAlpha(255);
                holder.imageView.setBackgroundColor(Color.TRANSPARENT);
                try {
                    Glide.with(context)
                            .load(uri)
                            .centerCrop()
                            .crossFade()
                            .into(holder.imageView);
                } catch (Exception ignored) {
                }
            } else {
                //no cover image, replace with default one
                holder.imageView.setImageResource(R.drawable.ic_image_white_24dp);
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.imageView.setImageAlpha(150);
                holder.imageView.setBackgroundColor(Color.LTGRAY);
            }
            holder.nameView.setText(diary.getName());
            holder.idView.setText(diary.getId());
            // The id is bound invisible and is revealed only by a long press.
            holder.idView.setAlpha(0);
            holder.idView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The cast truncates, so any alpha below 1 (for example 0.5 becomes 0) counts
                    // as hidden, and the press makes the id fully visible again.
                    if ((int) view.getAlpha() == 0) {
                        view.setAlpha(1);
                    } else {
                        view.setAlpha(0);
                    }
                    // Returning true consumes the long press, so no ordinary click on the card
                    // follows.
                    return true;
                }
            });
            holder.menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, not captured at bind time, so
                    // it stays correct after earlier rows are removed. It is
                    // RecyclerView.NO_POSITION (-1) if the holder is no longer bound to a row.
                    callback.onItemMenuClick(view, holder.getAdapterPosition());
                }
            });
            // The count picks the word form, so 1 gives "1 day" and 3 gives "3 days".
            holder.dateCountView.setText(simpleFormatter(diary.getDateCount(), "day", "days"));
            holder.locationCountView.setText(simpleFormatter(diary.getLocationCount(), "location", "locations"));
            holder.photoCountView.setText(simpleFormatter(diary.getPhotoCount(), "photo", "photos"));
            // A null or empty description shows the placeholder string in italics. The typeface is
            // set in both branches because recycled holders keep the previous one.
            if (diary.getDescription() == null || diary.getDescription().isEmpty()) {
                holder.descriptionView.setText(R.string.no_description_yet);
                holder.descriptionView.setTypeface(null, Typeface.ITALIC);
            } else {
                holder.descriptionView.setText(diary.getDescription());
                holder.descriptionView.setTypeface(null, Typeface.NORMAL);
            }
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onDiaryClick(view, holder.getAdapterPosition());
                }
            });
        }
        if (items.get(position) instanceof AddNewJournalItem) {
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onNewJournalClick();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private String simpleFormatter(int number, String singular, String plural) {
        // Anything under 2 uses the singular, so 0 gives "0 photo", 1 gives "1 photo" and 2 gives
        // "2 photos". Negative numbers also take the singular.
        if (number < 2) {
            return number + " " + singular;
        }
        return number + " " + plural;
    }

    /**
     * Implemented by the list's owner to handle header, add-journal, diary card and diary options
     * clicks.
     */
    public interface Callback {
        void onUserClick();

        void onNewJournalClick();

        void onDiaryClick(View view, int position);

        void onItemMenuClick(View view, int position);
    }

     /**
      * A single holder type for all rows. Only the fields for the layout it was created with are
      * set, and the rest stay null.
      */
     public static class ViewHolder extends RecyclerView.ViewHolder{
        public final View view;

        //user head
        ImageView backdrop;
        ImageView profileImage;
        TextView profileName;

        //label and diary
        TextView labelView;
        ImageView imageView;
        ImageView menuView;
        TextView nameView;
        TextView idView;
        TextView dateCountView;
        TextView locationCountView;
        TextView photoCountView;
        TextView descriptionView;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }
}

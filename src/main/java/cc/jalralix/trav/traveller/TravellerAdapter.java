/*
 * Binds a mixed list of rows to a RecyclerView with three row kinds: a label header, a message row
 * and a diary card. getItemViewType picks the kind from each item's class. onCreateViewHolder
 * inflates the matching layout, and ViewHolder looks up only the child views that kind uses, so
 * the fields for the other kinds stay null. onBindViewHolder fills in diary cards and message
 * rows, loads each thumbnail through Glide, blurred when the diary is not open to the viewer, and
 * passes taps to the Callback. The item list is the caller's own instance, so the caller must
 * notify the adapter after changing it.
 */
package cc.jalralix.trav.traveller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.explore.list.model.DiaryJson;
import cc.jalralix.trav.explore.list.view.DiaryItem;
import cc.jalralix.trav.explore.list.view.DiaryLabelItem;
import cc.jalralix.trav.explore.list.view.RecyclerViewItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.BlurTransformation;

class TravellerAdapter extends RecyclerView.Adapter<TravellerAdapter.ViewHolder> {
    private final Callback callback;
    /**
     * The caller's list is stored by reference, not copied, and positions from RecyclerView index
     * straight into it.
     */
    private final ArrayList<RecyclerViewItem> items;
    private final Context context;
    /**
     * These values only have to differ from each other; any item that is neither a MessageItem nor
     * a DiaryLabelItem is given DIARY_ITEM_TYPE.
     */
    private static final int DIARY_ITEM_TYPE = 5;
    private static final int DIARY_LABEL_ITEM_TYPE = 2;
    private static final int DIARY_MESSAGE_ITEM_TYPE = 6;

    TravellerAdapter(Context context, Callback callback, ArrayList<RecyclerViewItem> items) {
        this.items = items;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public int getItemViewType(int position) {
        // MessageItem is tested before DiaryLabelItem, and everything else falls to the diary card
        // kind.
        if (items.get(position) instanceof MessageItem) {
            return DIARY_MESSAGE_ITEM_TYPE;
        } else if (items.get(position) instanceof DiaryLabelItem) {
            return DIARY_LABEL_ITEM_TYPE;
        } else {
            return DIARY_ITEM_TYPE;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == DIARY_ITEM_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.diary_card4, parent, false);
            return new ViewHolder(view, viewType);
        } else if (viewType == DIARY_LABEL_ITEM_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_label, parent, false);
            // The label text is set once when the holder is created because every label row shows
            // the same string; onBindViewHolder does nothing for labels.
            TextView labelView = view.findViewById(R.id.list_view_label);
            labelView.setText(context.getString(R.string.JOURNAL));
            return new ViewHolder(view, viewType);
        } else if (viewType == DIARY_MESSAGE_ITEM_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_message_view, parent, false);
            return new ViewHolder(view, viewType);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.diary_card4, parent, false);
            return new ViewHolder(view, viewType);
        }
    }

    /**
     * Counts below 2 take the singular form, so 1 gives "1 day", 0 gives "0 day" and 3 gives "3
     * days".
     */
    private String simpleFormatter(int instances, String singular, String plural) {
        if (instances < 2)
            return instances + " " + singular;
        else
            return instances + " " + plural;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (items.get(position) instanceof MessageItem) {
            MessageItem item = (MessageItem) items.get(position);
            // A null message is bound as an empty string so that a recycled holder does not keep
            // the previous row's text.
            if (item.message != null)
                holder.messageView.setText(item.message);
            else
                holder.messageView.setText("");
        }

        if (items.get(position) instanceof DiaryItem) {
            DiaryJson diaryJson = ((DiaryItem) items.get(position)).diaryJson;

            // A recycled holder may have last shown the no-picture placeholder, so scale type,
            // alpha and background are set back before loading. The spinner stays visible until
            // one of Glide's listener callbacks hides it.
            if (diaryJson.picUri != null) {
                holder.spinnerView.setVisibility(View.VISIBLE);
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.imageView.setImageAlpha(255);
                holder.imageView.setBackgroundColor(Color.TRANSPARENT);
                try {
                    // A diary is open to the viewer when its status is "public", or "private" with
                    // invite_follow "true". invite_follow is only read when the status is
                    // "private".
                    if ("public".equals(diaryJson.status) ||
                            ("private".equals(diaryJson.status) && diaryJson.invite_follow.equals("true"))) {
                        // Open diaries load unblurred, center-cropped and with a cross-fade.
                        Glide.with(context)
                                .load(diaryJson.picUri)
                                .centerCrop()
                                .crossFade()
                                .listener(new RequestListener<String, GlideDrawable>() {
                                    @Override
                                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        holder.spinnerView.setVisibility(View.GONE);
                                        // Returning false lets Glide carry on with its default
                                        // handling of the target after the spinner is hidden.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        holder.spinnerView.setVisibility(View.GONE);
                                        return false;
                                    }
                                })
                                .into(holder.imageView);
                    } else {
                        // Diaries that are not open load with a blur of radius 100 and then a
                        // center crop, so only a vague preview shows.
                        Glide.with(context)
                                .load(diaryJson.picUri)
                                .bitmapTransform(new BlurTransformation(context, Glide.get(context).getBitmapPool(), 100), new CenterCrop(context))
                                .listener(new RequestListener<String, GlideDrawable>() {
                                    @Override
                                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        holder.spinnerView.setVisibility(View.GONE);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        holder.spinnerView.setVisibility(View.GONE);
                                        return false;
                                    }
                                })
                                .into(holder.imageView);
                    }
                } catch (Exception ignored) {
                }
            } else {
                // Without a picture, the placeholder icon is centered inside the view at alpha 150
                // of 255 over a light gray background.
                holder.spinnerView.setVisibility(View.GONE);
                holder.imageView.setImageResource(R.drawable.ic_image_white_24dp);
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.imageView.setImageAlpha(150);
                holder.imageView.setBackgroundColor(Color.LTGRAY);
            }

            holder.view.findViewById(R.id.requestToView).setVisibility(View.GONE);

            // This is the same openness rule as the image branch. The private badge is hidden for
            // open diaries and shown otherwise, including when status is null.
            if ((diaryJson.status != null && diaryJson.status.equals("public")) ||
                    ("private".equals(diaryJson.status) && diaryJson.invite_follow.equals("true")))
                holder.view.findViewById(R.id.privateJournal).setVisibility(View.GONE);
            else
                holder.view.findViewById(R.id.privateJournal).setVisibility(View.VISIBLE);

            holder.nameView.setText(diaryJson.name);

            // The listener is replaced on each bind. getAdapterPosition is read at click time, not
            // the bound position, so rows inserted or removed after binding do not make it stale.
            // menuView is hidden in ViewHolder, so this listener only fires if that view is made
            // visible again.
            holder.menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onItemMenuClick(view, holder.getAdapterPosition());
                }
            });

            int day_count = diaryJson.meta_info.day_count;
            int location_count = diaryJson.meta_info.location_count;
            int photo_count = diaryJson.meta_info.photo_count;

            holder.dateCountView.setText(simpleFormatter(day_count, "day", "days"));
            holder.locationCountView.setText(simpleFormatter(location_count, "location", "locations"));
            holder.photoCountView.setText(simpleFormatter(photo_count, "photo", "photos"));

            // The typeface is set on every path, NORMAL or ITALIC, so a recycled holder never
            // keeps the wrong style. Non-open diaries show a private-journal note in place of the
            // description.
            if ("public".equals(diaryJson.status) || ("private".equals(diaryJson.status) && diaryJson.invite_follow.equals("true"))) {
                if (diaryJson.description != null && !diaryJson.description.isEmpty()) {
                    holder.descriptionView.setText(diaryJson.description);
                    holder.descriptionView.setTypeface(null, Typeface.NORMAL);
                } else {
                    holder.descriptionView.setText(context.getString(R.string.no_description_yet));
                    holder.descriptionView.setTypeface(null, Typeface.ITALIC);
                }
            } else {
                holder.descriptionView.setText(R.string.this_is_private_journal);
                holder.descriptionView.setTypeface(null, Typeface.ITALIC);
            }

            //touch event
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onItemClick(view, holder.getAdapterPosition());
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The position passed is the holder's adapter position at the moment of the tap, which
     * RecyclerView reports as NO_POSITION (-1) if the row has already been removed.
     */
    public interface Callback {
        void onItemClick(View view, int position);

        void onItemMenuClick(View view, int position);
    }

    /**
     * Only the fields for the holder's own viewType are looked up. The rest stay null, which is
     * why onBindViewHolder touches them only after checking the item's class.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final View view;
        TextView nameView, dateCountView, locationCountView, photoCountView, descriptionView;
        private TextView messageView;
        private ImageView imageView;
        private ImageView menuView;
        private ProgressBar spinnerView;

        public ViewHolder(View view, int viewType) {
            super(view);
            this.view = view;
            // Label rows get a transparent background and have their label action hidden, since
            // this list offers no action on the header.
            if (viewType == DIARY_LABEL_ITEM_TYPE) {
                view.setBackgroundColor(Color.TRANSPARENT);
                view.findViewById(R.id.label_action).setVisibility(View.GONE);
            }
            if (viewType == DIARY_MESSAGE_ITEM_TYPE) {
                messageView = (TextView) view.findViewById(R.id.message_view);
            }
            if (viewType == DIARY_ITEM_TYPE) {
                spinnerView = (ProgressBar) view.findViewById(R.id.loading_spinner);
                imageView = (ImageView) view.findViewById(R.id.diary_thumbnail);
                menuView = (ImageView) view.findViewById(R.id.diary_option);
                // The menu icon is dimmed to alpha 100 and is then hidden at the end of setup.
                menuView.setImageAlpha(100);
                nameView = (TextView) view.findViewById(R.id.name);
                dateCountView = (TextView) view.findViewById(R.id.date_count);
                locationCountView = (TextView) view.findViewById(R.id.location_count);
                photoCountView = (TextView) view.findViewById(R.id.photo_count);
                descriptionView = (TextView) view.findViewById(R.id.description);

                menuView.setVisibility(View.GONE);
            }
        }
    }
}

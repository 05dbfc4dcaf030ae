/*
 * Shows a journal as rows in a RecyclerView. Row 0 is a cover with the author, the description,
 * and love and follow controls. The last row is an empty bottom cell. Each row between them shows
 * page info, text or up to five photos, chosen by the class of its first item. getItemViewType
 * picks a type from the position, the item class and the photo count; onCreateViewHolder inflates
 * one of two layouts; the ViewHolder constructor hides the parts of the shared layout that the
 * type does not use; onBindViewHolder then fills what is left. Every user action goes to the
 * Callback that the hosting Context must implement.
 */
package cc.jalralix.trav.explore.diary;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.map.Location;
import cc.jalralix.trav.page.ImageItem;
import cc.jalralix.trav.page.PageInfoItem;
import cc.jalralix.trav.page.TextItem;
import cc.jalralix.trav.pageList.CoverItem;
import cc.jalralix.trav.pageList.FollowStatusItem;
import cc.jalralix.trav.pageList.ListItem;
import cc.jalralix.trav.pageList.LoveStatusItem;
import cc.jalralix.trav.util.Util;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import world.trav.App;
import world.trav.util.Log;

/**
 * view journal adapter
 */
class ViewJournalAdapter extends RecyclerView.Adapter<ViewJournalAdapter.ViewHolder> {
    /**
     * The caller's list, stored by reference, so the positions sent to callbacks index this same
     * list. Row 0 is cast to CoverItem when bound. With a single row, position 0 is both the cover
     * and the last row: getItemViewType returns COVER_TYPE, but onBindViewHolder returns early at
     * its last-row check, so the cover is never filled.
     */
    private final List<ListItem> values;
    private static final int BOTTOM_TYPE = 4;
    private static final int COVER_TYPE = 0;
    /**
     * Types 31 to 35 encode a photo count of 1 to 5, so each count gets its own holder with the
     * matching frame already shown. IMAGE_ITEM_TYPE (3) covers an image item with no photos.
     */
    private static final int IMAGE_ITEM_TYPE = 3;
    private static final int IMAGE_ITEM_TYPE1 = 31;
    private static final int IMAGE_ITEM_TYPE2 = 32;
    private static final int IMAGE_ITEM_TYPE3 = 33;
    private static final int IMAGE_ITEM_TYPE4 = 34;
    private static final int IMAGE_ITEM_TYPE5 = 35;
    private static final int PAGE_INFO_TYPE = 1;
    private static final int TEXT_ITEM_TYPE = 2;
    private final Context context;
    static final int NEW_ITEM_TYPE = 6;
    private static final int EDITABLE_TEXT_ITEM_TYPE = 5;
    private static final int NEW_TEXT_ITEM_TYPE = 7;
    private final Callback callback;
    private ViewGroup parent;

    ViewJournalAdapter(Context context, List<ListItem> values) {
        this.context = context;
        this.values = values;
        // The Context must implement Callback, otherwise this cast throws ClassCastException when
        // the adapter is constructed.
        this.callback = (Callback) context;
    }

    /**
     * The checks run in order, and position 0 wins over the last position. For an image row, the
     * photo count picks the type: 1 gives 31 and 4 gives 34; 7 gives 35, since every count of five
     * or more shares one type; 0 gives 3.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return COVER_TYPE;
        }
        else {
            if (position == values.size() - 1) {
                return BOTTOM_TYPE;
            }
            else {
                if (values.get(position).getFirstItem() instanceof PageInfoItem) {
                    return PAGE_INFO_TYPE;
                } else if (values.get(position).getFirstItem() instanceof TextItem) {
                    return TEXT_ITEM_TYPE;
                } else if (values.get(position).getFirstItem() instanceof ImageItem) {
                    if (((ImageItem) values.get(position).getFirstItem()).subItem.size() == 1) {
                        return IMAGE_ITEM_TYPE1;
                    }
                    else if (((ImageItem) values.get(position).getFirstItem()).subItem.size() == 2) {
                        return IMAGE_ITEM_TYPE2;
                    }
                    else if (((ImageItem) values.get(position).getFirstItem()).subItem.size() == 3) {
                        return IMAGE_ITEM_TYPE3;
                    }
                    else if (((ImageItem) values.get(position).getFirstItem()).subItem.size() == 4) {
                        return IMAGE_ITEM_TYPE4;
                    }
                    else if (((ImageItem) values.get(position).getFirstItem()).subItem.size() >= 5) {
                        return IMAGE_ITEM_TYPE5;
                    }
                    else {
                        return IMAGE_ITEM_TYPE;
                    }
                }
            }
        }
        // Reached only when the first item is none of the three classes. The position itself then
        // becomes the view type, so a row at position 2 would be built like a text holder, while
        // most other positions get a holder with no fields set.
        return position;
    }

    /**
     * The cover type gets page_list_cover3. Every other type, including the bottom cell, shares
     * journal_item, and the ViewHolder constructor hides the sections that type does not use.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (this.parent == null) {
            this.parent = parent;
        }
        Log.i(App.Companion.getLOG_I(), "create view holder type: " + viewType);
        View view;
        if (viewType == COVER_TYPE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_list_cover3, parent, false);
            return new ViewHolder(view, viewType);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.journal_item, parent, false);
            return new ViewHolder(view, viewType);
        }
    }

    /**
     * This follows the same branches as getItemViewType but tests the last position before
     * position 0. It must pick the same branch for a row, because each holder has only its own
     * type's fields set and the others stay null.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Log.i(App.Companion.getLOG_I(), "binds view holder on position: " + position);
        ListItem item = values.get(position);
        if (position == values.size() - 1) {
            //Bottom type cell
            return;
        } else if (position == 0) {
            // cover
            fillCover(holder, item);
            return;
        } else if (item.getFirstItem() instanceof PageInfoItem) {
            fillPageInfo(holder, position, item);
            return;
        } else  {
            // A click reports getAdapterPosition at click time rather than the bound position, so
            // the index stays right after rows are inserted or removed. Rows without an id get a
            // null listener, so a recycled holder does not keep an earlier row's click.
            if (item.getFirstItem().id != null) {
                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onItemClick(holder.getAdapterPosition());
                    }
                });
            } else {
                holder.view.setOnClickListener(null);
            }
        }
        // The text row's "more" icon follows the same id rule as the click listener above. A first
        // item that is neither text nor image gets no content filled here.
        if (item.getFirstItem() instanceof TextItem) {
            holder.textView.setText(item.getFirstItem().getText());
            if (item.getFirstItem().id != null) {
                holder.moreView.setVisibility(View.VISIBLE);
            } else {
                holder.moreView.setVisibility(View.GONE);
            }
        } else if (item.getFirstItem() instanceof ImageItem) {
            fillImageItem(holder, item, position);
        }
    }

    /**
     * Location views are shown only for a location whose name is non-empty. Both views open the
     * location on click. A long click reports the position captured at bind time, which, unlike
     * getAdapterPosition, is not updated if rows move.
     */
    private void fillPageInfo(ViewHolder holder, final int position, ListItem item) {
        final Location location = ((PageInfoItem) item.getFirstItem()).getLocation();
        if (location != null && location.name != null && location.name.length() > 0) {
            holder.locationView.setVisibility(View.VISIBLE);
            holder.geoLocationView.setVisibility(View.VISIBLE);
            holder.locationView.setText(((PageInfoItem) item.getFirstItem()).getLocation().name);
            holder.locationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.requestLocationAct(location);
                }
            });
            holder.locationView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    callback.onItemLongClick(position);
                    return true;
                }
            });
            holder.geoLocationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.requestLocationAct(location);
                }
            });
            holder.geoLocationView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    callback.onItemLongClick(position);
                    return true;
                }
            });
        } else {
            holder.locationView.setVisibility(View.GONE);
            holder.geoLocationView.setVisibility(View.GONE);
        }
        // A null text shows the no_time string in italics. The typeface is set in both branches so
        // a recycled holder does not keep the other style.
        String text = item.getFirstItem().getText();
        if (text != null) {
            holder.dateView.setText(text);
            holder.dateView.setTypeface(null, Typeface.NORMAL);
        } else {
            holder.dateView.setText(context.getString(R.string.no_time));
            holder.dateView.setTypeface(null, Typeface.ITALIC);
        }
    }

    /**
     * num caps the photos shown at five. For example, 8 photos give num 5: photoFrame5 is shown
     * and iv1 to iv5 get the first five photos. With 0 photos, num is 0, photoFrame1 is shown and
     * both loops are skipped.
     */
    private void fillImageItem(final ViewHolder holder, ListItem item, int position) {
        final ImageItem firstItem = (ImageItem) item.getFirstItem();
        final int num;
        if (firstItem.subItem.size() >= 5) num = 5;
        else num = firstItem.subItem.size();
        // All five frames are hidden first, so exactly one frame is visible after this method,
        // whatever the holder showed before.
        holder.view.findViewById(R.id.photoFrame1).setVisibility(View.GONE);
        holder.view.findViewById(R.id.photoFrame2).setVisibility(View.GONE);
        holder.view.findViewById(R.id.photoFrame3).setVisibility(View.GONE);
        holder.view.findViewById(R.id.photoFrame4).setVisibility(View.GONE);
        holder.view.findViewById(R.id.photoFrame5).setVisibility(View.GONE);
        View frame;
        if (num == 1) frame = holder.view.findViewById(R.id.photoFrame1);
        else if (num == 2) frame = holder.view.findViewById(R.id.photoFrame2);
        else if (num == 3) frame = holder.view.findViewById(R.id.photoFrame3);
        else if (num == 4) frame = holder.view.findViewById(R.id.photoFrame4);
        else if (num == 5) frame = holder.view.findViewById(R.id.photoFrame5);
        else frame = holder.view.findViewById(R.id.photoFrame1);
        frame.setVisibility(View.VISIBLE);
        int id;
        // Paths of the shown photos only, converted through Util.Uri. The same array is handed to
        // every image's click, so the callback receives the whole set along with the tapped index.
        List<String> paths = new ArrayList<>();
        for (int i=0; i<num; i++) {
            paths.add(getPath(firstItem.subItem.get(i).uri));
        }
        final String[] arr = paths.toArray(new String[paths.size()]);
        // Index i maps to iv1 to iv5. Each id is looked up inside the chosen frame, so it resolves
        // to that frame's own image view.
        for (int i = 0; i < num; i++) {
            id = 0;
            if (i == 0) {
                id = R.id.iv1;
            }
            if (i == 1) {
                id = R.id.iv2;
            }
            if (i == 2) {
                id = R.id.iv3;
            }
            if (i == 3) {
                id = R.id.iv4;
            }
            if (i == 4) {
                id = R.id.iv5;
            }
            fillImageHolder(frame, firstItem.subItem.get(i), id, i, arr);
        }

        ImageView vLocation = (ImageView) holder.view.findViewById(R.id.vLocation);
        final Location location = firstItem.getLocation();
        // tvLocation starts INVISIBLE rather than GONE, which keeps its space. It becomes visible
        // only for a location with a non-empty name.
        holder.view.findViewById(R.id.tvLocation).setVisibility(View.INVISIBLE);
        if (location != null) {
            vLocation.setImageAlpha(255);
            vLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.requestLocationAct(location);
                }
            });
            if (location.name != null && !location.name.equals("")) {
                holder.view.findViewById(R.id.tvLocation).setVisibility(View.VISIBLE);
                ((TextView) holder.view.findViewById(R.id.tvLocation)).setText(location.name);
            }
        } else {
            // Without a location, the pin is made fully transparent rather than GONE, so the row
            // layout does not shift, and its click is cleared.
            vLocation.setImageAlpha(0);
            vLocation.setOnClickListener(null);
        }
        // The menu appears only for items with an id. Its click reports the row's position when
        // tapped.
        if (firstItem.id == null) {
            holder.menuView.setVisibility(View.GONE);
        } else {
            holder.menuView.setVisibility(View.VISIBLE);
            holder.menuView.setAlpha(1.0f);
            // Alpha and tint are set on every bind, so a reused holder shows the menu the same way
            // each time.
            holder.menuView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
            holder.menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onItemClick(holder.getAdapterPosition());
                }
            });
        }
    }

    /**
     * Here position is the photo's index within the item (0 to 4), not the adapter position, and
     * it is what onImageItemHolderClick receives with arr.
     */
    private void fillImageHolder(View holder, ImageItem.SubItem item, int iv, final int position, final String[] arr) {
        ImageView imageView = (ImageView) holder.findViewById(iv);
        Uri uri = item.uri;
        if (isFileExists(uri)) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            try {
                Glide.with(context)
                        .load(uri)
                        .centerCrop()
                        .crossFade()
                        .into(imageView);
            } catch (Exception e) {
            }
        } else {
            // Glide.clear cancels any request still pending on this recycled view, so an earlier
            // load cannot overwrite the broken-image icon set next. CENTER_INSIDE keeps the icon
            // at its own size instead of cropping it.
            Glide.clear(imageView);
            imageView.setImageResource(R.drawable.ic_broken_image_white_48dp);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onImageItemHolderClick(position, arr);
            }
        });
    }

    /**
     * Assumes row 0 is a CoverItem whose profile, name, date and description fields are an
     * ImageItem and TextItems; the casts throw otherwise.
     */
    private void fillCover(ViewHolder holder, ListItem item) {
        CoverItem coverItem = (CoverItem) item;
        ImageItem profileImage = (ImageItem) coverItem.profileImage;
        // The profile image and its author click are set only when the first photo has a uri and
        // the file exists. Otherwise the view is left as it was, while the username below is
        // always clickable.
        if (profileImage.subItem.size() > 0 && profileImage.subItem.get(0).uri != null) {
            Uri uri = profileImage.subItem.get(0).uri;
            if (isFileExists(uri)) {
                // The broken-image drawable is set first, so it remains visible if the Glide load
                // below fails.
                holder.profileView.setImageResource(R.drawable.ic_broken_image_black_24dp);
                try {
                    // Unlike fillImageHolder, this loads the path string from getPath rather than
                    // the Uri, and it uses dontAnimate instead of a cross-fade.
                    Glide.with(context)
                            .load(getPath((uri)))
                            .centerCrop()
                            .dontAnimate()
                            .into(holder.profileView);
                } catch (Exception e) {
                }
                holder.profileView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onAuthorClick();
                    }
                });
            }
        }
        TextItem profileName = (TextItem) coverItem.profileName;
        holder.usernameView.setText(profileName.getText());
        holder.usernameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onAuthorClick();
            }
        });

        TextItem diaryDate = (TextItem) coverItem.diaryDate;
        holder.dateView.setText(diaryDate.getText());
        TextItem diaryDescription = (TextItem) coverItem.diaryDescription;
        holder.descriptionView.setText(diaryDescription.getText());
        // The description is compared with the localized tap_to_edit prompt, so the prompt shows
        // in italics and real text shows upright. A null description is also set upright.
        String tapToEdit = context.getString(R.string.tap_to_edit_diary_description);
        if (diaryDescription.getText() != null) {
            if (diaryDescription.getText().equals(tapToEdit)) {
                holder.descriptionView.setTypeface(null, Typeface.ITALIC);
            } else {
                holder.descriptionView.setTypeface(null, Typeface.NORMAL);
            }
        } else {
            holder.descriptionView.setTypeface(null, Typeface.NORMAL);
        }
        LoveStatusItem loveStatus = coverItem.loveStatus;
        int count = loveStatus.count;
        // The love count is always shown; only its color and click depend on
        // getLoveUsersClickable.
        holder.loveCountView.setText(String.valueOf(count));
        if (coverItem.getLoveUsersClickable()) {
            holder.loveCountView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            holder.loveCountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onLoveUsersClick();
                }
            });
        } else {
            // This restores the color list the view had when the holder was created.
            holder.loveCountView.setTextColor(holder.loveCountColors);
            holder.loveCountView.setOnClickListener(null);
        }
        // The unknown state dims the filled heart to alpha 100 of 255 and removes its click. Any
        // status other than unknown or to-love is treated as loved, so its click sends false.
        if (loveStatus.status == LoveStatusItem.STATUS_UNKNOWN) {
            // only the count is shown
            holder.loveView.setImageAlpha(100);
            holder.loveView.setOnClickListener(null);
            holder.loveView.setImageResource(R.drawable.ic_favorite_black_24dp);
        } else if (loveStatus.status == LoveStatusItem.STATUS_TO_LOVE) {
            // not loved yet
            holder.loveView.setImageAlpha(255);
            holder.loveView.setImageResource(R.drawable.ic_favorite_border_black_24dp);
            holder.loveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onLoveViewClick(true); // love
                }
            });
        } else {
            // Loved
            holder.loveView.setImageAlpha(255);
            holder.loveView.setImageResource(R.drawable.ic_favorite_black_24dp);
            holder.loveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onLoveViewClick(false); // unlove
                }
            });
        }
        FollowStatusItem followStatus = coverItem.followStatus;
        // The follow icon follows the same three-way rule as love, told apart by tint: gray while
        // not followed, accent when followed or unknown. The unknown state is also dimmed to alpha
        // 100 and has no listener.
        if (followStatus.status == FollowStatusItem.STATUS_UNKNOWN) {
            // only the count is shown
            holder.followView.setImageAlpha(100);
            holder.followView.setOnClickListener(null);
            holder.followView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
        } else if (followStatus.status == FollowStatusItem.STATUS_TO_FOLLOW) {
            // not followed yet
            holder.followView.setImageAlpha(255);
            holder.followView.setColorFilter(ContextCompat.getColor(context, R.color.gray));
            holder.followView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onFollowViewClick(true); // follow
                }
            });
        } else {
            // FOLLOWED
            holder.followView.setImageAlpha(255);
            holder.followView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
            holder.followView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onFollowViewClick(false); // unfollow
                }
            });
        }

        // The calendar click is bound on every cover bind, with no condition.
        holder.calendarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCalendarViewClick();
            }
        });
    }

    /**
     * The count includes the cover row and the bottom row, so a journal with n content rows
     * reports n + 2.
     */
    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * Which fields are set depends on the viewType given to the constructor; fields for other
     * types stay null. A holder is only reused for the same type, so its visible sections stay as
     * built here.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        ImageView coverView;
        TextView nameView;
        ImageView profileView;
        TextView usernameView;
        TextView dateView;
        TextView visibilityView;
        TextView descriptionView;
        ImageView loveView;
        TextView loveCountView;
        ColorStateList loveCountColors;
        ImageView uploadView;
        ImageView followView;
        ImageView calendarView;
        ImageView shareDiaryView;
        ImageView menuView;
        TextView locationView;
        ImageView geoLocationView;
        TextView textView;
        ImageView moreView;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            view = itemView;
            // The cover keeps the description, love, follow and calendar views visible and hides
            // the rest. Profile, username and date are found but start GONE.
            if (viewType == COVER_TYPE) {
                coverView = (ImageView) view.findViewById(R.id.coverImage);
                coverView.setVisibility(View.GONE);
                nameView = (TextView) view.findViewById(R.id.diaryName);
                nameView.setVisibility(View.GONE);
                profileView = (ImageView) view.findViewById(R.id.authorProfileImage);
                profileView.setVisibility(View.GONE);
                usernameView = (TextView) view.findViewById(R.id.username);
                usernameView.setVisibility(View.GONE);
                dateView = (TextView) view.findViewById(R.id.diaryDate);
                dateView.setVisibility(View.GONE);
                view.findViewById(R.id.clockView).setVisibility(View.GONE);
                visibilityView = (TextView) view.findViewById(R.id.diaryVisibility);
                visibilityView.setVisibility(View.GONE);
                view.findViewById(R.id.visibilityImage).setVisibility(View.GONE);
                descriptionView = (TextView) view.findViewById(R.id.diaryDescription);
                loveView = (ImageView) view.findViewById(R.id.loveView);
                loveCountView = (TextView) view.findViewById(R.id.loveCountView);
                // The default text colors are taken before any bind changes the count's color.
                loveCountColors = loveCountView.getTextColors();
                uploadView = (ImageView) view.findViewById(R.id.uploadView);
                uploadView.setVisibility(View.GONE);
                followView = (ImageView) view.findViewById(R.id.followView);
                followView.setVisibility(View.VISIBLE);
                calendarView = (ImageView) view.findViewById(R.id.calenderView);
                shareDiaryView = (ImageView) view.findViewById(R.id.shareDiaryView);
                shareDiaryView.setVisibility(View.GONE);
            }

            // Each non-cover type hides the sibling sections of journal_item and emptySpace, so
            // only its own section remains.
            if (viewType == PAGE_INFO_TYPE) {  // page_info_holder
                view.findViewById(R.id.textItemHolder).setVisibility(View.GONE);
                view.findViewById(R.id.imageItemHolder).setVisibility(View.GONE);
                view.findViewById(R.id.emptySpace).setVisibility(View.GONE);
                menuView = (ImageView) view.findViewById(R.id.page_option);
                // The page-info menu icon is dimmed to alpha 100 of 255 and gets no listener here.
                menuView.setImageAlpha(100);
                dateView = (TextView) view.findViewById(R.id.page_date);
                locationView = (TextView) view.findViewById(R.id.entry_date);
                geoLocationView = (ImageView) view.findViewById(R.id.entry_location);
            }

            // text
            if (viewType == TEXT_ITEM_TYPE) { // textItemHolder
                view.findViewById(R.id.page_info_holder).setVisibility(View.GONE);
                view.findViewById(R.id.imageItemHolder).setVisibility(View.GONE);
                view.findViewById(R.id.emptySpace).setVisibility(View.GONE);
                textView = (TextView) view.findViewById(R.id.tv);
                moreView = (ImageView) view.findViewById(R.id.more_menu);
            }

            // image
            if (viewType == IMAGE_ITEM_TYPE || viewType == IMAGE_ITEM_TYPE1 || viewType == IMAGE_ITEM_TYPE2 || viewType == IMAGE_ITEM_TYPE3 || viewType == IMAGE_ITEM_TYPE4 || viewType == IMAGE_ITEM_TYPE5) { // imageItemHolder
                view.findViewById(R.id.page_info_holder).setVisibility(View.GONE);
                view.findViewById(R.id.textItemHolder).setVisibility(View.GONE);
                view.findViewById(R.id.emptySpace).setVisibility(View.GONE);
                view.findViewById(R.id.photoFrame1).setVisibility(View.GONE);
                view.findViewById(R.id.photoFrame2).setVisibility(View.GONE);
                view.findViewById(R.id.photoFrame3).setVisibility(View.GONE);
                view.findViewById(R.id.photoFrame4).setVisibility(View.GONE);
                view.findViewById(R.id.photoFrame5).setVisibility(View.GONE);
                // Shows the frame that matches the photo count fixed by the type. IMAGE_ITEM_TYPE
                // shows none here; fillImageItem later shows photoFrame1 for it.
                if (viewType == IMAGE_ITEM_TYPE1) {
                    view.findViewById(R.id.photoFrame1).setVisibility(View.VISIBLE);
                }
                if (viewType == IMAGE_ITEM_TYPE2) {
                    view.findViewById(R.id.photoFrame2).setVisibility(View.VISIBLE);
                }
                if (viewType == IMAGE_ITEM_TYPE3) {
                    view.findViewById(R.id.photoFrame3).setVisibility(View.VISIBLE);
                }
                if (viewType == IMAGE_ITEM_TYPE4) {
                    view.findViewById(R.id.photoFrame4).setVisibility(View.VISIBLE);
                }
                if (viewType == IMAGE_ITEM_TYPE5) {
                    view.findViewById(R.id.photoFrame5).setVisibility(View.VISIBLE);
                }
                menuView = (ImageView) view.findViewById(R.id.ivMenu);
            }

            // bottom type
            if (viewType == BOTTOM_TYPE) { // bottomType
                // The bottom cell hides all three content sections and keeps emptySpace, which is
                // its only content.
                view.findViewById(R.id.page_info_holder).setVisibility(View.GONE);
                view.findViewById(R.id.textItemHolder).setVisibility(View.GONE);
                view.findViewById(R.id.imageItemHolder).setVisibility(View.GONE);
            }
        }
    }

    /**
     * onItemClick and onItemLongClick receive adapter positions. onImageItemHolderClick receives a
     * photo index from 0 to 4 and the paths of at most five photos. The love and follow calls
     * receive true to add and false to remove.
     */
    public interface Callback {
        void onItemClick(int position);
        void onItemLongClick(int position);
        void onImageItemHolderClick(int position, String[] locations);
        void onAuthorClick();
        void onLoveUsersClick();
        void onLoveViewClick(boolean isLoving);
        void onFollowViewClick(boolean isFollowing);
        void onCalendarViewClick();
        void requestLocationAct(Location location);
    }

    private String getPath(Uri uri) {
        // Used to build the click paths in fillImageItem and the profile image load in fillCover.
        return Util.Uri.getPath(uri);
    }

    private boolean isFileExists(Uri uri) {
        // Decides whether Glide loads a photo or the broken-image icon is shown.
        return Util.Uri.isFileExists(uri);
    }
}

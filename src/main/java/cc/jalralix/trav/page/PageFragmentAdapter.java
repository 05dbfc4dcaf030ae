/*
 * Feeds a page's items to a RecyclerView, turning each item into a row whose layout and controls
 * depend on the item's kind. getItemViewType picks a view type from the position and the item's
 * class, onCreateViewHolder inflates one of three layouts and hides the sections that type does
 * not use, the ViewHolder looks up only the child views that type needs, and onBindViewHolder
 * fills the row and wires its buttons to the Callback. Row 0 is always rendered as the page header
 * with location and date. The caller's list is kept by reference and read on every call, so
 * changes to it need the usual notify calls to show.
 */
package cc.jalralix.trav.page;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.map.Location;
import cc.jalralix.trav.util.Util;

import com.bumptech.glide.Glide;

import java.io.File;
import java.text.ParseException;
import java.util.List;

import world.trav.App;
import world.trav.util.Log;

class PageFragmentAdapter
        extends RecyclerView.Adapter<PageFragmentAdapter.ViewHolder> {

    /**
     * View type ids. pageInfoType is negative so it cannot clash with the item types 0 to 4, and
     * getItemViewType falls back to -1 for an unrecognised item.
     */
    private static final int pageInfoType = -10;
    private static final int textItemType = 0;
    private static final int imageItemType = 1;
    private static final int newTextItemType = 2;
    private static final int editableTextItemType = 3;
    private static final int newItemType = 4;
    /**
     * Index 0 must hold a TextItem, because onBindViewHolder casts it for the header row.
     */
    private List<Item> values;
    private Callback callback;
    private Context context;
    private ViewGroup parent;

    PageFragmentAdapter(Context context, List<Item> items, Callback callback) {
        this.context = context;
        this.values = items;
        this.callback = callback;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return pageInfoType;
        if (values.get(position) instanceof NewTextItem)
            return newTextItemType;
        if (values.get(position) instanceof EditableTextItem)
            return editableTextItemType;
        if (values.get(position) instanceof TextItem)
            return textItemType;
        if (values.get(position) instanceof ImageItem)
            return imageItemType;
        if (values.get(position) instanceof NewItem)
            return newItemType;
        return -1;
    }

    @Override
    public PageFragmentAdapter.ViewHolder onCreateViewHolder(
            final ViewGroup parent, int viewType) {
        if (this.parent == null) this.parent = parent;
        // New-item rows and both text-editing types have their own layouts; every other type
        // shares item_list_item and is trimmed below.
        if (viewType == newItemType){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_item_new_item, parent, false);
            return new PageFragmentAdapter.ViewHolder(view, viewType);
        }
        if ((viewType == newTextItemType) || (viewType == editableTextItemType)) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_item_new_text2, parent, false);
            return new PageFragmentAdapter.ViewHolder(view, viewType);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_item, parent, false);

        // Header rows hide the item part; item rows hide the header part, then text rows drop the
        // image strip and geo button, while image rows drop the text view.
        if (viewType == pageInfoType) {
            view.findViewById(R.id.item_holder).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.page_info_holder).setVisibility(View.GONE);
            if (viewType == textItemType) {
                view.findViewById(R.id.image_holder).setVisibility(View.GONE);
                view.findViewById(R.id.menu_add_geo).setVisibility(View.GONE);
            } else if (viewType == imageItemType) {
                view.findViewById(R.id.text_item_holder).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.image_holder).setVisibility(View.GONE);
                view.findViewById(R.id.text_item_holder).setVisibility(View.GONE);
            }
        }
        return new PageFragmentAdapter.ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final PageFragmentAdapter.ViewHolder holder, final int position) {
        // Holders are recycled within a view type, so each branch resets the visibility and text
        // it relies on instead of trusting layout defaults.
        final Item item = values.get(position);

        // The header row gets no long-click listener and no button listeners.
        if (position == 0) {
            bindPageInfo(holder, (TextItem) item);
            return;
        }

        // Listeners capture the position from this bind, and callbacks receive that value, so rows
        // must be rebound through the notify calls after the list changes for positions to stay
        // correct.
        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                Log.i(App.Companion.getLOG_I(), "on long click");
                callback.onItemLongClick(view, position);
                return true;
            }
        });

        if (item instanceof NewItem) {
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    callback.onNewItemDelete(position);
                }
            });
            holder.addTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onNewTextItemSelected(position);
                }
            });
            holder.addPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onNewImageItemSelected(position);
                }
            });
            return;
        }

        // Existing text being edited: the EditText shows the stored text and the plain TextView is
        // hidden. Delete reports the stored text, while done reports whatever is typed at click
        // time.
        if (item instanceof EditableTextItem) {
            holder.editTextHolder.setVisibility(View.VISIBLE);
            holder.editTextHolder.setText(item.getText());
            holder.textItemHolder.setVisibility(View.GONE);

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    callback.onEditableTextItemDelete(position, item.getText());
                }
            });
            holder.doneButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    callback.onEditableTextItemSave(position, holder.editTextHolder.getText().toString());
                }
            });

            // Called after the listeners are set, handing both views to the host so it can manage
            // focus or visibility.
            callback.onEditableTextItemReady(position, holder.textItemHolder, holder.editTextHolder);
            return;
        }

        // A fresh text item starts the other way round, with an empty, hidden EditText and a
        // visible TextView, and gets the same hand-off to the host.
        if (item instanceof NewTextItem) {
            holder.editTextHolder.setText("");
            holder.editTextHolder.setVisibility(View.GONE);
            holder.textItemHolder.setVisibility(View.VISIBLE);

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    callback.onNewTextItemDelete(position);
                }
            });
            holder.doneButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    callback.onNewTextItemSave(position, holder.editTextHolder.getText().toString());
                }
            });

            callback.onEditableTextItemReady(position, holder.textItemHolder, holder.editTextHolder);
            return;
        }

        // Plain text rows only set their text; no buttons are wired for them here.
        if (item instanceof TextItem) {
            holder.textItemHolder.setText(item.getText());
            return;
        }

        if (item instanceof ImageItem) {
            bindImageItem(holder, position, (ImageItem) item);
        }
    }

    /**
     * Fills the five fixed image slots iv1 to iv5 in order from the item's sub-items and sets up
     * the geo-tag button.
     */
    private void bindImageItem(PageFragmentAdapter.ViewHolder holder, int position, final ImageItem item) {
        /* hiding unused image view */
        for (int i = item.subItem.size() - 1; i < 5; i++){
            switch (i) {
                case 0:
                    holder.imageItemHolder.findViewById(R.id.iv1).setVisibility(View.GONE);
                    break;
                case 1:
                    holder.imageItemHolder.findViewById(R.id.iv2).setVisibility(View.GONE);
                    break;
                case 2:
                    holder.imageItemHolder.findViewById(R.id.iv3).setVisibility(View.GONE);
                    break;
                case 3:
                    holder.imageItemHolder.findViewById(R.id.iv4).setVisibility(View.GONE);
                    break;
                default:
                    holder.imageItemHolder.findViewById(R.id.iv5).setVisibility(View.GONE);
                    break;
            }
        }

        /* loading saved image */
        for (int i = 0; i < item.subItem.size() && i < 5; i++){
            ImageView pic = null;
            switch (i) {
                case 0:
                    pic = (ImageView) holder.imageItemHolder.findViewById(R.id.iv1);
                    break;
                case 1:
                    pic = (ImageView) holder.imageItemHolder.findViewById(R.id.iv2);
                    break;
                case 2:
                    pic = (ImageView) holder.imageItemHolder.findViewById(R.id.iv3);
                    break;
                case 3:
                    pic = (ImageView) holder.imageItemHolder.findViewById(R.id.iv4);
                    break;
                default:
                    pic = (ImageView) holder.imageItemHolder.findViewById(R.id.iv5);
                    break;
            }
            // Re-shows the slot in case a recycled holder had it hidden.
            pic.setVisibility(View.VISIBLE);

            ImageItem.SubItem subItem = item.subItem.get(i);
            // Checks the uri's path on local storage; a missing file gets the broken-image icon
            // centred on a background colour instead of a Glide load.
            if (new File(subItem.uri.getPath()).exists()) {
                pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(context)
                        .load(subItem.uri)
                        .centerCrop()
                        .crossFade()
                        .into(pic);
            } else {
                pic.setBackgroundColor(ContextCompat.getColor(context, R.color.image_holder_background));
                pic.setImageResource(R.drawable.ic_broken_image_white_24dp);
                pic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        }

        // The icon tells whether the item already has a location.
        if (item.getLocation() != null)
            holder.addGeoView.setImageResource(R.drawable.ic_edit_location_white_24dp);
        else
            holder.addGeoView.setImageResource(R.drawable.ic_add_location_white_24dp);
        holder.addGeoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The location is read when the button is clicked, not when the row is bound.
                callback.onItemGeoTagClick(position, item.getLocation());
            }
        });
    }

    /**
     * Shows the location name with a trailing period, or hides that line when there is no location
     * or no name. The item's text is parsed as the page date.
     */
    private void bindPageInfo(ViewHolder holder, TextItem item) {
        if ((item.getLocation() != null) && (item.getLocation().name != null)) {
            holder.locationView.setVisibility(View.VISIBLE);
            holder.locationView.setText(item.getLocation().name + ".");
        } else {
            holder.locationView.setVisibility(View.GONE);
        }
        // A parse failure is swallowed and leaves when null, giving the italic "No time" label;
        // the normal typeface is restored on success because the view may be recycled from an
        // italic one.
        java.util.Date when = null;
        try {
            when = Util.MobileDiaryJson.getStandardDate(item.getText());
        } catch (ParseException ignored) { }
        if (when != null) {
            holder.dateView.setText(Util.getWebPrettyDate(when));
            holder.dateView.setTypeface(null, Typeface.NORMAL);
        } else {
            holder.dateView.setText("No time");
            holder.dateView.setTypeface(null, Typeface.ITALIC);
        }
    }

    /**
     * Swaps a view for the EditText and focuses it. The focus listener is set before requestFocus
     * so that this first focus already opens the keyboard and notifies the callback; losing focus
     * does nothing.
     */
    private void showEditText(final EditText editText, View view) {
        view.setVisibility(View.GONE);
        editText.setVisibility(View.VISIBLE);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean b) {
                if (b) {
                    Util.showKeyboard(editText);
                    callback.onNewTextItemShow();
                }
            }
        });
        editText.requestFocus();
    }

    @Override
    public int getItemCount() {
        // Includes the header row, which is values[0].
        return values.size();
    }

    /**
     * Looks up only the child views its type's layout has; the rest stay null, so binding code
     * must touch just the fields for its type.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final int viewType;
        TextView locationView;
        TextView dateView;
        LinearLayout imageItemHolder;
        public TextView textItemHolder;
        ImageView menuButton;

        ImageView deleteButton;
        ImageView doneButton;

        EditText editTextHolder;
        LinearLayout addTextView;
        LinearLayout addPhotoView;
        ImageView addGeoView;

        public ViewHolder(View view, int viewType) {
            super(view);
            this.view = view;
            this.viewType = viewType;

            // Types built from item_list_item share these ids; the geo button is looked up only
            // for image rows.
            if ((viewType == pageInfoType) ||
                    (viewType == textItemType) ||
                    (viewType == imageItemType)) {
                locationView = (TextView) view.findViewById(R.id.page_info_location);
                dateView = (TextView) view.findViewById(R.id.page_info_date);
                imageItemHolder = (LinearLayout) view.findViewById(R.id.image_holder);
                textItemHolder = (TextView) view.findViewById(R.id.text_item_holder);
                menuButton = (ImageView) view.findViewById(R.id.menu_more);
                deleteButton = (ImageView) view.findViewById(R.id.menu_delete);
                doneButton = (ImageView) view.findViewById(R.id.menu_done);

                if (viewType == imageItemType)
                    addGeoView = (ImageView) view.findViewById(R.id.menu_add_geo);
            }

            // The editing layout has its own ids for delete, done and the two text views.
            if ((viewType == newTextItemType) || (viewType == editableTextItemType)) {
                deleteButton = (ImageView) view.findViewById(R.id.deleteMenu);
                doneButton = (ImageView) view.findViewById(R.id.doneMenu);

                textItemHolder = (TextView) view.findViewById(R.id.textItemHolder);
                editTextHolder = (EditText) view.findViewById(R.id.edittextItemHolder);
            }

            // New-item rows need only the two add choices and delete.
            if (viewType == newItemType) {
                addTextView = (LinearLayout) view.findViewById(R.id.add_text);
                addPhotoView = (LinearLayout) view.findViewById(R.id.add_photo);
                deleteButton = (ImageView) view.findViewById(R.id.menu_delete);
            }
        }
    }

    /**
     * Implemented by the host. Every position passed by the calls made here is an adapter position
     * above 0, since the header row wires no listeners.
     */
    public interface Callback {
        void onItemMenuClick(View view, int position);
        void onItemLongClick(View view, int position);
        void onNewTextItemSave(int position, String text);
        void onNewTextItemDelete(int position);
        void onNewTextItemShow();
        void onEditableTextItemSave(int position, String text);
        void onEditableTextItemDelete(int position, String text);
        void onEditableTextItemReady(int position, TextView textView, EditText editText);
        void onNewTextItemSelected(int position);
        void onNewImageItemSelected(int position);
        void onNewItemDelete(int position);
        void onItemGeoTagClick(int position, Location location);
    }
}

/*
 * Shows a diary entry as RecyclerView rows built from a list of EntryItem subclasses, and sends
 * every tap back through a Callback. getItemViewType turns each item into a view type, which is
 * usually the layout resource id the item carries. onCreateViewHolder inflates that layout and
 * looks up only the views it needs. onBindViewHolder then fills those views and attaches listeners
 * that report the row's position. The adapter keeps the list reference it was given and reads it
 * on each call, so the caller changes rows by editing that list and then notifying the adapter.
 */
package cc.jalralix.trav.entry;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.map.Location;
import cc.jalralix.trav.util.AppRecyclerView;
import cc.jalralix.trav.util.Util;

import java.util.ArrayList;
import java.util.List;

import world.trav.App;
import world.trav.activity.entry.view.PhotoMosaic;
import world.trav.util.Log;

/**
 * The adapter reports taps but does not edit items itself; every change goes through the Callback.
 */
class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.ViewHolder> {

    private Context context;
    private ArrayList<EntryItem> items;
    /**
     * Codes passed to Callback.onOptionClick so that the one method can tell the four option views
     * apart.
     */
    static final int OPTION_CHANGE_DIARY = 1;
    static final int OPTION_CLEAR_SUGGESTION = 2;
    static final int OPTION_FDATE_FILTER = 3;
    static final int OPTION_EDATE_FILTER = 4;
    private Callback callback;
    /**
     * Item types that carry no layout id get small constants instead. Generated app resource ids
     * are far larger, so these values cannot clash with the layout ids used as view types.
     */
    private final static int IMAGES_ITEM_TYPE = 3;
    private final static int EMPTY_ITEM_TYPE = 5;

    /**
     * Set only by disableChangeDiary(); nothing in the adapter clears it again.
     */
    private boolean disableChangeDiary = false;

    /**
     * Extends the mosaic callback so that bindImageItem can pass this same object to
     * PhotoMosaic.Adapter. Each index argument is the adapter position captured when the row was
     * bound.
     */
    public interface Callback extends world.trav.uicomponent.PhotoMosaic.Callback {
        void onItemLongClick(int index, View view);

        void onOptionClick(int option);

        void onDateViewClick(int index);

        void onNewTextClick(int index, View view);

        void onNewImageClick(int index, View view);

        void onLocationViewClick(int index);

        void onLabelActionClick(int index);

        void onNewTextSave(int index, String text);

        void onEditableTextSave(int index, String text);

        void onNewTextCancel(int index);

        void onEditableTextCancel(int index);

        void onItemGeoTagClick(int index, Location location);

        void onPageRemove(int index);

        void onEditableTextItemReady(int index, TextView textView, EditText editText);

        void onUseTemplateClick(int itemIndex);

        void onHelpClick();
    }

    /**
     * Keeps the given list and callback by reference; later edits to the list are seen on the next
     * call.
     */
    EntryAdapter(Context context, ArrayList<EntryItem> items, Callback callback) {
        this.context = context;
        this.items = items;
        this.callback = callback;
    }

    void disableChangeDiary() {
        disableChangeDiary = true;
    }

    /**
     * The first instanceof check that matches decides the type. Most item classes set viewType to
     * a layout id in their constructor (EntryBottomMenu uses R.layout.entry_bottom_menu, for
     * example). ImageItem and EmptyItem map to constants. Any other class gets 0, which
     * onCreateViewHolder sends to the entry_list_item fallback.
     */
    @Override
    public int getItemViewType(final int position) {
        if (items.get(position) instanceof OptionItem) {
            return ((OptionItem) items.get(position)).viewType;
        } else if (items.get(position) instanceof AppRecyclerView.LabelWithActionItem) {
            return ((AppRecyclerView.LabelWithActionItem) items.get(position)).viewType;
        } else if (items.get(position) instanceof LoadingItem) {
            return ((LoadingItem) items.get(position)).viewType;
        } else if (items.get(position) instanceof NewItem) {
            return ((NewItem) items.get(position)).viewType;
        } else if (items.get(position) instanceof NewMiddleItem) {
            return ((NewMiddleItem) items.get(position)).viewType;
        } else if (items.get(position) instanceof NewTextItem) {
            return ((NewTextItem) items.get(position)).viewType;
        } else if (items.get(position) instanceof TextItem) {
            return ((TextItem) items.get(position)).viewType;
        } else if (items.get(position) instanceof EditableTextItem) {
            return ((EditableTextItem) items.get(position)).viewType;
        } else if (items.get(position) instanceof PageInfoItem) {
            return ((PageInfoItem) items.get(position)).viewType;
        } else if (items.get(position) instanceof EntryBottomMenu) {
            return ((EntryBottomMenu) items.get(position)).viewType;
        } else if (items.get(position) instanceof EntryFooter) {
            return ((EntryFooter) items.get(position)).viewType;
        } else if (items.get(position) instanceof ImageItem) {
            return IMAGES_ITEM_TYPE;
        } else if (items.get(position) instanceof EmptyItem) {
            return EMPTY_ITEM_TYPE;
        }
        return 0;
    }

    /**
     * Each branch fills only the holder fields that its layout has, and leaves the rest null.
     * Binding code must therefore touch only the fields that belong to the item's own type.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView;
        if (viewType == R.layout.recycler_view_entry_option) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_entry_option, parent, false);
            final ViewHolder holder = new ViewHolder(itemView, viewType);
            holder.changeDiaryView = itemView.findViewById(R.id.option_change_diary);
            holder.fromDateView = (TextView) itemView.findViewById(R.id.filter_from_date_label);
            holder.toDateView = (TextView) itemView.findViewById(R.id.filter_to_date_label);
            holder.clearSuggestionView = itemView.findViewById(R.id.option_clear_entry_suggestion);
            holder.helpView = (ImageView) itemView.findViewById(R.id.help);
            return holder;
        } else if (viewType == R.layout.recycler_view_label) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_label, parent, false);
            final ViewHolder holder = new ViewHolder(itemView, viewType);
            holder.labelHolderView = itemView.findViewById(R.id.label_holder);
            holder.labelView = (TextView) itemView.findViewById(R.id.list_view_label);
            holder.actionView = (ImageView) itemView.findViewById(R.id.label_action);
            return holder;
        } else if (viewType == R.layout.recycler_view_loading) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_loading, parent, false);
            final ViewHolder holder = new ViewHolder(itemView, viewType);
            holder.loadingTextView = (TextView) itemView.findViewById(R.id.loading_text);
            return holder;
        } else if (viewType == R.layout.item_list_item_new_item) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_item_new_item, parent, false);
            // Hides the delete menu, bottom line and breaker so that only the add-text and
            // add-photo buttons remain.
            itemView.findViewById(R.id.menu_delete).setVisibility(View.GONE);
            itemView.findViewById(R.id.menu_bottom_line).setVisibility(View.GONE);
            itemView.findViewById(R.id.breaker).setVisibility(View.GONE);
            final ViewHolder holder = new ViewHolder(itemView, viewType);
            holder.addTextView = itemView.findViewById(R.id.add_text);
            holder.addImageView = itemView.findViewById(R.id.add_photo);
            return holder;
        } else if (viewType == R.layout.item_list_item_new_middle_item) {
            // Inflates the same layout as the NewItem branch. The separate view type still keeps
            // these holders in their own recycle pool, apart from NewItem rows.
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_item_new_item, parent, false);
            itemView.findViewById(R.id.menu_delete).setVisibility(View.GONE);
            itemView.findViewById(R.id.menu_bottom_line).setVisibility(View.GONE);
            itemView.findViewById(R.id.breaker).setVisibility(View.GONE);
            final ViewHolder holder = new ViewHolder(itemView, viewType);
            holder.addTextView = itemView.findViewById(R.id.add_text);
            holder.addImageView = itemView.findViewById(R.id.add_photo);
            return holder;
        } else if (viewType == R.layout.item_list_item_new_text) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_item_new_text, parent, false);
            final ViewHolder holder = new ViewHolder(itemView, viewType);
            // Only this branch sets editableView, doneMenu and deleteMenu, which the NewTextItem
            // and EditableTextItem binding both use.
            holder.editableView = (EditText) itemView.findViewById(R.id.edittext_item_holder);
            holder.textView = (TextView) itemView.findViewById(R.id.text_item_holder);
            holder.deleteMenu = (ImageView) itemView.findViewById(R.id.menu_delete);
            holder.doneMenu = (ImageView) itemView.findViewById(R.id.menu_done);
            return holder;
        } else if (viewType == R.layout.item_list_item) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_item, parent, false);
            // Turns the general list-item layout into a text-only row by hiding its page-info and
            // image parts.
            itemView.findViewById(R.id.page_info_holder).setVisibility(View.GONE);
            itemView.findViewById(R.id.imageHolder).setVisibility(View.GONE);
            final ViewHolder holder = new ViewHolder(itemView, viewType);
            holder.textView = (TextView) itemView.findViewById(R.id.text_item_holder);
            holder.menuMoreView = (ImageView) itemView.findViewById(R.id.menu_more);
            return holder;
        } else if (viewType == R.layout.recycler_view_entry_page_info) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_entry_page_info, parent, false);
            final ViewHolder holder = new ViewHolder(itemView, viewType);
            holder.locationView = (TextView) itemView.findViewById(R.id.entry_location_label);
            holder.locationTagView = (ImageView) itemView.findViewById(R.id.entry_location);
            holder.dateView = (TextView) itemView.findViewById(R.id.entry_date);
            holder.removeView = (ImageView) itemView.findViewById(R.id.entry_close);
            return holder;
        } else if (viewType == R.layout.entry_bottom_menu) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.entry_bottom_menu, parent, false);
            final ViewHolder holder = new ViewHolder(itemView, viewType);
            holder.useTemplateView = (ImageView) itemView.findViewById(R.id.use_template);
            holder.useTemplateTextView = (TextView) itemView.findViewById(R.id.use_template_text);
            return holder;
        } else if (viewType == R.layout.entry_footer) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.entry_footer, parent, false);
            // The footer needs no view lookups because onBindViewHolder binds nothing for it.
            return new ViewHolder(itemView, viewType);
        } else if (viewType == IMAGES_ITEM_TYPE) {
            // The view lookups for this type happen in the ViewHolder constructor, not here.
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_item2, parent, false);
            return new ViewHolder(itemView, viewType);
        }
        // Fallback for EMPTY_ITEM_TYPE, 0 and any unknown type. For EMPTY_ITEM_TYPE the ViewHolder
        // constructor then hides the option and loading views.
        itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.entry_list_item, parent, false);
        return new ViewHolder(itemView, viewType);
    }

    /**
     * The checks are separate ifs, not an else-if chain, and each handles one item class.
     * Listeners capture the final position argument, so a callback reports the position from the
     * last bind. After rows are inserted or removed, the adapter must be notified so that the
     * affected rows are bound again.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (items.get(position) instanceof AppRecyclerView.LabelWithActionItem) {
            AppRecyclerView.LabelWithActionItem item = (AppRecyclerView.LabelWithActionItem) items.get(position);
            holder.labelView.setText(item.text);
            if (item.isActionOn) {
                holder.actionView.setVisibility(View.VISIBLE);
                holder.actionView.setImageResource(item.actionResourceId);
                holder.actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onLabelActionClick(position);
                    }
                });
            } else {
                // Replaces any listener left on a recycled holder, so a hidden action view cannot
                // fire another row's onLabelActionClick.
                holder.actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                holder.actionView.setVisibility(View.INVISIBLE);
            }
        }
        if (items.get(position) instanceof OptionItem) {
            final OptionItem item = (OptionItem) items.get(position);

            holder.changeDiaryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onOptionClick(OPTION_CHANGE_DIARY);
                }
            });
            // The view is only ever set to GONE here and is never made visible again.
            if (disableChangeDiary) {
                holder.changeDiaryView.setVisibility(View.GONE);
            }

            if (item.fromDate != null) {
                String dateLabel = Util.getPrettyDate(item.fromDate);
                holder.fromDateView.setText(dateLabel);
            } else {
                // Clears any date left on a recycled holder when no filter date is set.
                holder.fromDateView.setText("");
            }
            holder.fromDateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onOptionClick(OPTION_FDATE_FILTER);
                }
            });

            if (item.toDate != null) {
                String dateLabel = Util.getPrettyDate(item.toDate);
                holder.toDateView.setText(dateLabel);
            } else {
                holder.toDateView.setText("");
            }
            holder.toDateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onOptionClick(OPTION_EDATE_FILTER);
                }
            });

            holder.clearSuggestionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onOptionClick(OPTION_CLEAR_SUGGESTION);
                }
            });

            holder.helpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onHelpClick();
                }
            });
        }

        if (items.get(position) instanceof LoadingItem) {
            final LoadingItem item = (LoadingItem) items.get(position);
            holder.loadingTextView.setText(item.loadingText);
        }

        if (items.get(position) instanceof PageInfoItem) {
            bindPageInfo(holder, position, (PageInfoItem) items.get(position));
            // A long press anywhere on the page-info row reports the row position together with
            // the pressed view.
            holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    callback.onItemLongClick(position, v);
                    return true;
                }
            });
        }

        if (items.get(position) instanceof ImageItem) {
            final ImageItem item = (ImageItem) items.get(position);
            holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Log.i(App.Companion.getLOG_I(), "on long click");
                    callback.onItemLongClick(position, v);
                    return true;
                }
            });

            // moreMenuView is the ivMenu view looked up in the ViewHolder constructor. A tap on it
            // goes to the same callback as a long press, so both open the same action.
            holder.moreMenuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onItemLongClick(position, v);
                }
            });

            bindImageItem(holder, position, item.imageItem);
        }

        if (items.get(position) instanceof NewItem) {
            holder.addTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onNewTextClick(position, v);
                }
            });

            holder.addImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onNewImageClick(position, v);
                }
            });
        }

        if (items.get(position) instanceof NewMiddleItem) {
            holder.addTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onNewTextClick(position, v);
                }
            });

            holder.addImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onNewImageClick(position, v);
                }
            });
        }

        // A new text row opens with the plain text view shown and an empty, hidden editor.
        if (items.get(position) instanceof NewTextItem) {
            holder.textView.setVisibility(View.VISIBLE);
            holder.editableView.setVisibility(View.GONE);

            holder.editableView.setText("");

            holder.doneMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = Util.trimEnding(holder.editableView.getText().toString());
                    // If what Util.trimEnding returns is empty, tapping done does nothing and no
                    // save callback fires.
                    if (text.length() > 0) {
                        callback.onNewTextSave(position, text);
                    }
                }
            });

            holder.deleteMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onNewTextCancel(position);
                }
            });

            // Called after the listeners are attached, so the callback gets both views ready to
            // use.
            callback.onEditableTextItemReady(position, holder.textView, holder.editableView);
        }

        // Both a tap and a long press go to onItemLongClick; a null text shows as an empty string.
        if (items.get(position) instanceof TextItem) {
            TextItem item = (TextItem) items.get(position);
            if (item.text != null) {
                holder.textView.setText(((TextItem) items.get(position)).text);
            } else {
                holder.textView.setText("");
            }
            holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    callback.onItemLongClick(position, v);
                    return true;
                }
            });
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onItemLongClick(position, v);
                }
            });
        }

        if (items.get(position) instanceof EditableTextItem) {
            holder.textView.setVisibility(View.VISIBLE);
            holder.editableView.setVisibility(View.GONE);

            // Unlike the new-text case, the editor is preloaded with the item's current text.
            holder.editableView.setText(((EditableTextItem) items.get(position)).text);

            holder.doneMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = Util.trimEnding(holder.editableView.getText().toString());
                    if (text.length() > 0) {
                        callback.onEditableTextSave(position, text);
                    }
                }
            });

            holder.deleteMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onEditableTextCancel(position);
                }
            });

            callback.onEditableTextItemReady(position, holder.textView, holder.editableView);
        }


        // The icon and its label both trigger onUseTemplateClick, which makes the whole control
        // tappable.
        if (items.get(position) instanceof EntryBottomMenu) {
            holder.useTemplateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onUseTemplateClick(position);
                }
            });
            holder.useTemplateTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onUseTemplateClick(position);
                }
            });
        }
    }

    /**
     * The location label shows the place name when it is non-empty. It shows "Set Place" when
     * there is no location, or when the location has coordinates but no name. The label and the
     * location icon both call onLocationViewClick.
     */
    private void bindPageInfo(ViewHolder holder, final int position, PageInfoItem item) {
        if (item.location == null) {
            holder.locationView.setText("Set Place");
        } else {
            if (item.location.name != null && item.location.name.length() > 0) {
                holder.locationView.setText(item.location.name);
            } else if (item.location.latLng() != null) {
                holder.locationView.setText("Set Place");
            }
        }
        holder.locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onLocationViewClick(position);
            }
        });
        holder.locationTagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onLocationViewClick(position);
            }
        });
        // setTypeface with a null family applies the style to the default font: a bold date when
        // one is set, and italic "No time" otherwise.
        if (item.date != null) {
            String dateLabel = Util.getWebPrettyDate(item.date);
            holder.dateView.setText(dateLabel);
            holder.dateView.setTypeface(null, Typeface.BOLD);
        } else {
            holder.dateView.setText("No time");
            holder.dateView.setTypeface(null, Typeface.ITALIC);
        }
        holder.dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onDateViewClick(position);
            }
        });

        // The remove listener is attached only when the button is shown; a hidden button keeps
        // whatever listener it already had.
        if (item.showCloseButton) {
            holder.removeView.setVisibility(View.VISIBLE);
            holder.removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onPageRemove(position);
                }
            });
        } else {
            holder.removeView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the photo mosaic and the geotag area of an image row. It needs the photoMosaic and
     * geoTagView fields that the ViewHolder constructor sets for IMAGES_ITEM_TYPE.
     */
    private void bindImageItem(ViewHolder holder, final int position,
                               final cc.jalralix.trav.page.ImageItem item) {

        List<String> fileNames = new ArrayList<>();

        // the mosaic takes at most five photo paths
        for (int i = 0;
             i < item.subItem.size()
                     && i < 5;
             i++) {
            // With eight sub-items, for example, five paths are collected, yet the adapter below
            // still gets the full subItem list.
            fileNames.add(item.subItem.get(i).uri.getPath());
        }

        String[] fileNamesArray = fileNames.toArray(new String[fileNames.size()]);

        PhotoMosaic.Companion.init(context, holder.photoMosaic,
                new PhotoMosaic.Adapter(context, item.subItem,
                        fileNamesArray, callback));

        // A tagged item shows the icon fully opaque (alpha 255) and the place name, or an empty
        // label if the name is missing. The null listener stops a tap on the label from reusing a
        // listener set when this holder last showed an untagged item.
        if (item.getLocation() != null) {
            holder.geoTagView.setImageAlpha(255);
            holder.view.findViewById(R.id.geoTag).setOnClickListener(null);
            if (item.getLocation().name != null
                    && !item.getLocation().name.equals("")) {
                ((TextView) holder.view.findViewById(R.id.geoTag))
                        .setText(item.getLocation().name);
            } else {
                ((TextView) holder.view.findViewById(R.id.geoTag)).setText("");
            }
        } else {
            // An untagged item shows a faded icon (alpha 50 of 255) and a "Tag a place" label that
            // can be tapped.
            holder.geoTagView.setImageAlpha(50);
            ((TextView) holder.view.findViewById(R.id.geoTag))
                    .setText("Tag a place");
            holder.view.findViewById(R.id.geoTag)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // item.getLocation() is read when the tap happens, not when the row is
                            // bound.
                            callback.onItemGeoTagClick(position, item.getLocation());
                        }
                    });
        }
        // The icon stays tappable whether or not the item has a location.
        holder.geoTagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onItemGeoTagClick(position, item.getLocation());
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count is the current size of the shared list, read on each call.
        return items.size();
    }

    /**
     * One holder class serves every layout. Each field is set only for the view types whose branch
     * in onCreateViewHolder, or whose case in the constructor, looks it up; all other fields stay
     * null. moreMenuView (ivMenu) and menuMoreView (menu_more) are two different views.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        RecyclerView photoMosaic;
        TextView labelView;
        ImageView actionView;
        TextView locationView;
        TextView dateView;
        ImageView menuMoreView;
        ImageView moreMenuView;
        ImageView geoTagView;
        ImageView locationTagView;
        public ImageView deleteMenu;
        View labelHolderView;

        View changeDiaryView;
        TextView fromDateView;
        TextView toDateView;
        View clearSuggestionView;
        ImageView helpView;

        EditText editableView;

        ImageView doneMenu;
        ImageView removeView;

        View addTextView;
        View addImageView;

        TextView loadingTextView;

        ImageView useTemplateView;
        TextView useTemplateTextView;

        public final View view;

        public ViewHolder(View v, int viewType) {
            super(v);
            view = v;
            // An empty row reuses entry_list_item with its option and loading views hidden.
            if (viewType == EMPTY_ITEM_TYPE) {
                view.findViewById(R.id.option).setVisibility(View.GONE);
                view.findViewById(R.id.loading).setVisibility(View.GONE);
            }
            // Turns item_list_item2 into an image row: it hides the page-info and text parts,
            // looks up the mosaic and geotag views, and shows the ivMenu icon.
            if (viewType == IMAGES_ITEM_TYPE) {
                view.findViewById(R.id.page_info_holder).setVisibility(View.GONE);
                view.findViewById(R.id.text_item_holder).setVisibility(View.GONE);
                photoMosaic = (RecyclerView) view.findViewById(R.id.imageHolder);
                geoTagView = (ImageView) view.findViewById(R.id.geoTagIcon);
                moreMenuView = (ImageView) view.findViewById(R.id.ivMenu);
                moreMenuView.setVisibility(View.VISIBLE);
                menuMoreView = (ImageView) view.findViewById(R.id.menu_more);
            }
        }
    }
}

package cc.jalralix.trav.util;

import cc.jalralix.trav.R;
import cc.jalralix.trav.entry.EntryItem;

/**
 * Row types shared by the Java list adapters; each row's viewType is the layout id the adapter inflates.
 */
public class AppRecyclerView {

    /** Base row of the adapters that switch on viewType. */
    public static abstract class Item {
        public int viewType;
    }

    /** Marks a row that carries its own view layout. */
    public interface ViewItem {
    }

    /** Placeholder row shown while a list loads. */
    public static class LoadingItem extends Item {
        public LoadingItem() {
            viewType = R.layout.recycler_view_loading;
        }
    }

    /** Section label of the entry list with an optional action icon (actionResourceId) beside it. */
    public static class LabelWithActionItem extends EntryItem implements ViewItem {
        public String text;
        public int actionResourceId;
        public boolean isActionOn = true;

        public LabelWithActionItem(String text, int actionResourceId) {
            this.text = text;
            this.actionResourceId = actionResourceId;
            viewType = R.layout.recycler_view_label;
        }
    }
}

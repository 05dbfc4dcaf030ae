/*
 * Entry list element carrying a loading message, shown with the loading row layout.
 */
package cc.jalralix.trav.entry;

import cc.jalralix.trav.R;

public class LoadingItem extends EntryItem {

    public String loadingText = "";
    public int viewType = R.layout.recycler_view_loading; //show anytime

    public LoadingItem(String loadingText) {
        this.loadingText = loadingText;
    }
}

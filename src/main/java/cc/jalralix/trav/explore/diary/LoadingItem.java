package cc.jalralix.trav.explore.diary;

import cc.jalralix.trav.R;
import cc.jalralix.trav.util.AppRecyclerView;

/**
 * Placeholder row whose view type is the loading layout. It carries no data.
 */
class LoadingItem extends AppRecyclerView.Item {

    public LoadingItem() {
        viewType = R.layout.loading_item;
    }
}

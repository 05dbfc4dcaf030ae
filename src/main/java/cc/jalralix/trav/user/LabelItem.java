/*
 * Carries the text for a section heading row, shown with the label layout.
 */
package cc.jalralix.trav.user;

import cc.jalralix.trav.R;
import cc.jalralix.trav.util.AppRecyclerView;

public class LabelItem extends AppRecyclerView.Item {
    final String label;

    LabelItem(String label) {
        this.label = label;
        viewType = R.layout.recycler_view_label;
    }
}

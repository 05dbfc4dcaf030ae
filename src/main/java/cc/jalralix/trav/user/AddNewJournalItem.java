/*
 * Marks the list row that offers to start a new journal.
 */
package cc.jalralix.trav.user;

import cc.jalralix.trav.R;
import cc.jalralix.trav.util.AppRecyclerView;

class AddNewJournalItem extends AppRecyclerView.Item {
    AddNewJournalItem() {
        viewType = R.layout.new_journal_item;
    }
}

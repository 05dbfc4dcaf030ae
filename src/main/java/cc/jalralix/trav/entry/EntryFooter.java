/*
 * List row for a page, inflated from entry_footer and not bound by the adapter.
 */
package cc.jalralix.trav.entry;

import cc.jalralix.trav.R;

class EntryFooter extends EntryItem {
    EntryFooter(int pageIndex) {
        super.pageIndex = pageIndex;
        super.viewType = R.layout.entry_footer;
    }
}

/*
 * Entry item that pairs a page index with its location and date and renders with the page-info
 * layout. addressRequestId starts at "-1" and the close button starts shown.
 */
package cc.jalralix.trav.entry;

import cc.jalralix.trav.R;
import cc.jalralix.trav.map.Location;
import cc.jalralix.trav.page.Date;

class PageInfoItem extends EntryItem {
  public Location location;
  public Date date;
  String addressRequestId = "-1";
  boolean showCloseButton = true;

  PageInfoItem(int pageIndex, Location location, Date date) {
    this.location = location;
    this.date = date;
    this.pageIndex = pageIndex;
    this.viewType = R.layout.recycler_view_entry_page_info;
  }
}

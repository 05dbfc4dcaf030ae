/*
 * Entry item that carries diary file paths, an optional from and to date range, and a show flag
 * that starts true. The no-argument constructor leaves the paths null.
 */
package cc.jalralix.trav.entry;

import cc.jalralix.trav.R;
import cc.jalralix.trav.page.Date;
import cc.jalralix.trav.util.AppRecyclerView;

public class OptionItem extends EntryItem implements AppRecyclerView.ViewItem {
  public int viewType = R.layout.recycler_view_entry_option;
  public boolean show = true;
  public String[] diariesPath;
  public Date fromDate;
  public Date toDate;

  public OptionItem(String[] diariesPath) {
    this.diariesPath = diariesPath;
  }

  public OptionItem() {
  }
}

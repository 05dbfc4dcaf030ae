/*
 * Holds what a diary cover shows (date, name, description, profile, cover picture, love and follow
 * status) as public fields. It also keeps a private item list, copied from the constructor
 * argument, for positional access. getFirstItem returns null, and love users are not clickable
 * until set.
 */
package cc.jalralix.trav.pageList;

import cc.jalralix.trav.page.Item;

import java.util.ArrayList;
import java.util.List;

public class CoverItem implements ListItem {
  private List<Item> item = new ArrayList<>();
  public Item diaryDate;
  public Item diaryName;
  public Item diaryDescription;
  public Item profileName, profileImage, coverPicture;
  public LoveStatusItem loveStatus;
  public FollowStatusItem followStatus;
  private boolean loveUsersClickable = false;

  public CoverItem() {
  }

  public CoverItem(List<Item> item) {
    this.item.addAll(item);
  }

  @Override
  public Item getItem(int position) {
    return item.get(position);
  }


  public void setLoveUsersClickable(boolean loveUsersClickable) {
    this.loveUsersClickable = loveUsersClickable;
  }

  public boolean getLoveUsersClickable() {
    return loveUsersClickable;
  }


  @Override
  public Item getFirstItem() {
    return null;
  }
}

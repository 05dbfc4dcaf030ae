/*
 * A list row that carries a single line of text, used for placeholders such as an empty diary
 * list.
 */
package cc.jalralix.trav.traveller;

import cc.jalralix.trav.explore.list.view.RecyclerViewItem;

public class MessageItem extends RecyclerViewItem {

    public String message;

    public MessageItem(String message){
        this.message = message;
    }
}

/*
 * List entry wrapping one DiaryJson; newInstance returns it typed as the shared base.
 */
package cc.jalralix.trav.explore.list.view;

import cc.jalralix.trav.explore.list.model.DiaryJson;

public class DiaryItem extends RecyclerViewItem {


    public DiaryJson diaryJson;

    public static RecyclerViewItem newInstance(DiaryJson diaryJson ) {
        DiaryItem instance = new DiaryItem();
        instance.diaryJson = diaryJson;
        return instance;
    }
}

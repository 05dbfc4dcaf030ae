/*
 * Carries one diary and its index in the loaded diaries list, shown as a diary card row.
 */
package cc.jalralix.trav.user;

import cc.jalralix.trav.R;
import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.util.AppRecyclerView;

class DiaryItem extends AppRecyclerView.Item {
    int index;
    Diary diary;

    DiaryItem(int index, Diary diary) {
        this.index = index;
        this.diary = diary;
        viewType = R.layout.diary_card;
    }
}

/*
 * Wraps one DiaryJson as a list item; newInstance sets diaryJson, since reading it while unset
 * throws.
 */
package world.trav.activity.explore.list.view

import cc.jalralix.trav.explore.list.model.DiaryJson

class DiaryItem : RecyclerViewItem() {
    companion object {
        fun newInstance(item: DiaryJson): RecyclerViewItem {
            val diaryItem = DiaryItem()
            diaryItem.diaryJson = item
            return diaryItem
        }
    }

    lateinit var diaryJson: DiaryJson
}

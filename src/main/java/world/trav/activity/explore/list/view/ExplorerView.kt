/*
 * Callbacks the list fragment implements to receive one journal or a failure.
 */
package world.trav.activity.explore.list.view

import cc.jalralix.trav.explore.list.model.DiaryJson

interface ExplorerView {
    fun addJournal(diaryJson: DiaryJson)
    fun showError(throwable: Throwable)
}

/*
 * Callbacks the presenter uses to add fetched journals and report load errors.
 */
package cc.jalralix.trav.explore.list.view;

import cc.jalralix.trav.explore.list.model.DiaryJson;

public interface ExplorerView {
    public void addJournal(DiaryJson journal);
    public void showError(Throwable error);
}

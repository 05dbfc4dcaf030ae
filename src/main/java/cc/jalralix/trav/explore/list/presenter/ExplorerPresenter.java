/*
 * Connects the journal model to the explorer view. Creating it starts loading at once; each
 * fetched journal goes to view.addJournal and each error goes to view.showError. cancelLoad stops
 * pending requests through the model.
 */
package cc.jalralix.trav.explore.list.presenter;

import cc.jalralix.trav.explore.list.model.DiaryJson;
import cc.jalralix.trav.explore.list.model.JournalModel;
import cc.jalralix.trav.explore.list.view.ExplorerView;

import world.trav.App;
import world.trav.util.Log;

public class ExplorerPresenter {
    private final ExplorerView view;
    private final JournalModel model;

    /**
     * Loading starts inside the constructor, so the view must already accept journals when this
     * object is created.
     */
    public ExplorerPresenter(JournalModel model, ExplorerView view){
        this.model = model;
        this.view = view;
        loadJournals();
    }

    public void loadJournals(){
        model.getJournals(new JournalModel.GetJournalCallback() {
            @Override
            public void onResponse(DiaryJson j) {
                Log.i(App.Companion.getLOG_I(), "jid:"+ j.id + ",j:" + j.toString());
                view.addJournal(j);
            }

            @Override
            public void onErrorResponse(Throwable error) {
                Log.i(App.Companion.getLOG_I(), "error:"+error.getMessage());
                view.showError(error);
            }
        });
    }

    public void cancelLoad(){
        model.cancelLoad();
    }
}

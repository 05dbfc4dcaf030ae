/*
 * Fetches the list of journal ids from the HTTP API, then requests each journal's summary in turn
 * and passes each one to a callback on the main thread. concatMap keeps the requests sequential,
 * so summaries arrive in the order the ids came. A failed summary request becomes an empty
 * DiaryJson with a null id, which is dropped, so one bad journal does not stop the rest. Errors
 * outside the per-journal requests, such as a failed id list, go to onErrorResponse. All loads
 * share one CompositeDisposable, which cancelLoad clears.
 */
package cc.jalralix.trav.explore.list.model;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import world.trav.App;
import world.trav.network.HttpClientInterface;
import world.trav.util.Log;

/**
 * Actions that relate to journals that are not UI related.
 */

public class JournalModel {
    private HttpClientInterface httpClient;

    public JournalModel(HttpClientInterface httpClient) {
        this.httpClient = httpClient;
    }

    public interface GetJournalCallback{
        void onResponse(DiaryJson diaryJson);
        void onErrorResponse(Throwable error);
    }

    /**
     * Shared by every getJournals call; clear() cancels all of them but, unlike dispose(), still
     * accepts work added later.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    public void getJournals(final GetJournalCallback callback) {
        disposable.add(httpClient.getTravAPI()
                .journalIDList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(Observable::fromArray)
                .concatMap(integer -> {
                    Log.i(App.Companion.getLOG_I(), "getting journal of id " + integer);
                    return httpClient.getTravAPI()
                            .getJournalSummary(integer)
                            .subscribeOn(Schedulers.io())
                            .onErrorReturn(new Function<Throwable, DiaryJson>() {
                                @Override
                                public DiaryJson apply(Throwable throwable) {
                                    return new DiaryJson();
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread());
                })
                .subscribe(diaryJson -> {
                    // Skips the placeholder from onErrorReturn, which has a null id.
                    if(diaryJson.id != null) {
                        callback.onResponse(diaryJson);
                    }
                }, error -> {
                    callback.onErrorResponse(error);
                }));
    }

    /**
     * Cancels in-flight requests; callbacks stop arriving, and a later getJournals call can start
     * again.
     */
    public void cancelLoad(){
        disposable.clear();
    }

}

/*
 * Fetches journal ids and journal summaries through httpClient.travAPI, running each request on
 * the io scheduler and handing results to the caller's callback on the Android main thread. Every
 * subscription goes into one CompositeDisposable, so cancelLoad drops all in-flight loads at once.
 */
package world.trav.activity.explore.list.repo.remote

import cc.jalralix.trav.explore.list.model.DiaryJson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.toObservable
import io.reactivex.schedulers.Schedulers
import world.trav.activity.explore.journal.repo.local.Journal
import world.trav.activity.explore.list.repo.JournalDataSource
import world.trav.activity.explore.list.repo.local.JournalSummary
import world.trav.network.HttpClientInterface

class RemoteJournalDataSource(private val httpClient: HttpClientInterface)
    : JournalDataSource {
    /**
     * clear() disposes current subscriptions but, unlike dispose(), still accepts later ones, so
     * this source stays usable after cancelLoad.
     */
    private val disposable = CompositeDisposable()

    override fun getJournalIds(callback: JournalDataSource.GetJournalIdsCallback) {
        disposable.add(
            httpClient.travAPI
                .journalIDList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response -> callback.onResponse(response) },
                    { error -> callback.onErrorResponse(error) }
                )
        )
    }

    /**
     * concatMap starts each summary request only after the previous one finishes, so onResponse
     * fires once per summary that has an id, in the order of ids. An empty array makes no requests
     * and fires no callback.
     */
    override fun getJournals(ids: Array<Int>, callback: JournalDataSource.GetJournalsCallback) {
        disposable.add(
            ids
                .toObservable()
                // A failed summary becomes an empty DiaryJson (no id), which is skipped below
                .concatMap {
                    httpClient.travAPI
                        .getJournalSummary(it)
                        .subscribeOn(Schedulers.io())
                        .onErrorReturn { DiaryJson() }
                        .observeOn(AndroidSchedulers.mainThread())}
                .subscribe(
                    { response -> if (response.id != null) callback.onResponse(response)},
                    { error -> callback.onErrorResponse(error)}
                )
        )
    }

    override fun getJournals(callback: JournalDataSource.GetJournalsCallback) {
    }

    override fun cancelLoad() {
        disposable.clear()
    }

    override fun save(journal: Journal) {
    }

    override fun save(journalSummary: JournalSummary) {
    }
}

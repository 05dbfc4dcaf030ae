/*
 * Fetches journals from the server as Observables of MobileDiaryJson, one method per way of
 * asking: by journal id, as a visitor with a visitor id, or past the privacy check. Each call runs
 * its request on the io scheduler and delivers results on the Android main thread, so subscribers
 * may update views directly. Objects come only through getInstance, which always returns the same
 * lazily built one.
 */
package world.trav.activity.explore.journal.repo.remote

import cc.jalralix.trav.explore.diary.MobileDiaryJson

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import world.trav.App
import world.trav.activity.explore.journal.repo.JournalDataSource
import world.trav.activity.explore.journal.repo.local.Journal
import world.trav.network.HttpClient
import world.trav.network.HttpClientInterface

class RemoteDataSource private constructor(
        // HTTP client for network calls
        private var httpClient: HttpClientInterface
        ) :JournalDataSource {

    override fun save(journal: Journal) {
        TODO("not implemented")
    }

    override fun load(did: String, callback: JournalDataSource.LoadJournalCallback) {
        TODO("not implemented")
    }

    override fun getJournalById(did: String): Observable<MobileDiaryJson> {
        // Goes through HttpClient.getInstance(App.instance) here, the same call the companion uses
        // to build the constructor's httpClient.
        return HttpClient.getInstance(App.instance).travAPI
                .getJournalById(did)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    override fun getJournalAsVisitor(did: String, vid : String):Observable<MobileDiaryJson> {
        return HttpClient.getInstance(App.instance).travAPI
                .getJournalAsVistor(did, vid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    override fun getJournalByPassPrivacyCheck(did: String):Observable<MobileDiaryJson> {
        return HttpClient.getInstance(App.instance).travAPI
                .getJournalByPassPrivacyCheck(did)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }


    // *********************************
    // Static members
    // *********************************

    companion object {
        /**
         * The JvmName keeps the delegated property's generated getter from clashing with the
         * public getInstance() below on the JVM.
         */
        @get:JvmName("lazyInstance") private val instance:RemoteDataSource by lazy {
            RemoteDataSource(HttpClient.getInstance(App.instance))
        }
        fun getInstance(): RemoteDataSource { return instance }
    }
}

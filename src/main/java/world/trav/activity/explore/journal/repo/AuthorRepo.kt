/*
 * Supplies Author records through RepoBase, backed by a local source that reads and writes through
 * JournalDao and a remote source that fetches travellers over HTTP. The remote source stamps each
 * fetched author with the fetch time. Both sources and the repo are singletons. AuthorRepo.init
 * must run before getInstance, or the lateinit access throws UninitializedPropertyAccessException.
 */
package world.trav.activity.explore.journal.repo

import io.reactivex.Single
import io.reactivex.functions.Function

import java.util.Date

import world.trav.App
import world.trav.activity.explore.journal.repo.local.Author
import world.trav.activity.explore.list.repo.local.JournalDao
import world.trav.database.TravDatabase
import world.trav.network.HttpClient
import world.trav.network.HttpClientInterface
import world.trav.util.executor.AppExecutors
import world.trav.util.repo.DataSourceBase
import world.trav.util.repo.RepoBase

class AuthorRepo private constructor (
        local: DataSourceBase<Author>,
        remote: DataSourceBase<Author>
): RepoBase<Author>(local, remote){
    private class LocalDataSource private constructor(
            private var dao: JournalDao,
            private var appExecutors: AppExecutors) : DataSourceBase<Author> {

        companion object {
            /**
             * Built lazily on the first getInstance call, which is also when
             * TravDatabase.getInstance() is first queried for the DAO.
             */
            @get:JvmName("lazyInstance") private val instance: LocalDataSource by lazy {
                LocalDataSource(
                        TravDatabase.getInstance().journalDao(),
                        AppExecutors.getInstance())
            }
            fun getInstance(): LocalDataSource { return instance }
        }

        override fun load(id: String): Single<Author> {
            return dao.loadAuthor(id)
        }

        /**
         * The write is queued on the disk IO executor, so this returns before the author is
         * stored.
         */
        override fun save(data: Author) {
            appExecutors.diskIO().execute(object : Runnable {
                override fun run() {
                    dao.save(data)
                }
            })
        }
    }

    private class RemoteDataSource private constructor(private val httpClient: HttpClientInterface)
        : DataSourceBase<Author>{

        companion object {
            private lateinit var instance: RemoteDataSource
            /**
             * Each call replaces the previous instance; getInstance before any init throws
             * UninitializedPropertyAccessException.
             */
            fun init(httpClient: HttpClientInterface) : RemoteDataSource{
                RemoteDataSource.instance = RemoteDataSource(httpClient)
                return instance
            }
            fun getInstance(): RemoteDataSource { return instance }
        }

        override fun load(id: String): Single<Author> {
            // Every Author emitted by getTraveller passes through process before subscribers see
            // it.
            return  httpClient.travAPI.getTraveller(id).map(object : Function<Author,Author>{
                override fun apply(t: Author): Author {
                    return process(id, t)
                }
            })
        }

        override fun save(data: Author) {

        }

        private fun process(did: String, data: Author): Author {
            // Stores Unix time in whole seconds, truncated by integer division; for example, 5999
            // ms becomes 5.
            data.last_update = (Date().time / 1000)
            return data
        }

    }

    companion object {
        private lateinit var instance: AuthorRepo
        /**
         * Initializes the remote source here as a side effect, using the app's HttpClient.
         */
        fun init(){
            AuthorRepo.instance = AuthorRepo(
                    LocalDataSource.getInstance(),
                    RemoteDataSource.init(HttpClient.getInstance(App.getInstance()))
            )
        }
        fun getInstance(): AuthorRepo { return instance }
    }
}

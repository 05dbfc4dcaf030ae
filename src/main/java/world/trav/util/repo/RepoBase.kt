package world.trav.util.repo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.net.SocketTimeoutException

import world.trav.network.NoNetworkException

/**
 * Repository over a remote source and a local cache: each remote result is saved locally, and the
 * cached copy is served when there is no network or the request times out.
 */
abstract class RepoBase<T>(private val local: DataSourceBase<T>, private val remote: DataSourceBase<T>) {

    fun get(id: String, callback: DataSourceBase.GetDataCallback<T>) {
        remote.load(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    local.save(data)
                    callback.onSuccess(data)
                }, { e ->
                    if (e is NoNetworkException || e is SocketTimeoutException) {
                        local.load(id)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ callback.onSuccess(it) }, { callback.onFailure(it) })
                    } else {
                        callback.onFailure(e)
                    }
                })
    }
}

/*
 * Contract for a source that loads one record by id asynchronously and saves records.
 */
package world.trav.util.repo

import io.reactivex.Single

interface DataSourceBase<T> {

    fun load(id: String): Single<T>
    fun save(data: T)

    interface GetDataCallback<T> {

        fun onSuccess(data: T)

        fun onFailure(throwable: Throwable)
    }
}

/*
 * Holds two LiveData streams for a screen: payload for results of type K and payloadError for
 * errors of type T. load and loadError expose the same objects read-only.
 */
package world.trav.uicomponent.base

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData

abstract class AppViewModel<K, T>(app: Application) : AndroidViewModel(app) {
    val payload: MutableLiveData<K> = MutableLiveData()
        @JvmName("payload") get
    val payloadError: MutableLiveData<T> = MutableLiveData()
        @JvmName("payloadError") get
    fun getPayload() = payload
    fun getPayloadError() = payloadError
    val load: LiveData<K> get() = payload
    val loadError: LiveData<T> get() = payloadError
}

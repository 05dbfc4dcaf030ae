package world.trav.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp interceptor that calls onInternetUnavailable() before a request while there is no
 * network; an implementation that throws there stops the request.
 */
abstract class NetworkConnectionInterceptor : Interceptor {
    abstract fun isInternetAvailable(): Boolean

    abstract fun onInternetUnavailable()

    override fun intercept(chain: Interceptor.Chain): Response {
        if (!isInternetAvailable()) {
            onInternetUnavailable()
        }
        return chain.proceed(chain.request())
    }
}

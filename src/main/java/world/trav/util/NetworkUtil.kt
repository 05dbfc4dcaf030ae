package world.trav.util

import android.content.Context

import cc.jalralix.trav.app.Connectivity

/**
 * Connectivity check used by the Kotlin screens and the HTTP client.
 */
object NetworkUtil {
    /**
     * False without a context, or when no network is connected or connecting.
     */
    fun isNetworkAvailable(context: Context?): Boolean =
            context != null && Connectivity.isInternetConnected(context)
}

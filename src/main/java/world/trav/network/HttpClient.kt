/*
 * Builds Retrofit clients for two hosts that share one OkHttp client, one Gson instance and the
 * RxJava2 call adapter, and keeps one process-wide instance. getInstance creates it on the first
 * call from the configured server URL, and later calls return the same object and ignore their
 * context. The OkHttp client logs full bodies in development builds and adds an interceptor that
 * consults isNetworkAvailable.
 */
package world.trav.network

import android.content.Context

import cc.jalralix.trav.app.ServerRequest

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import world.trav.App
import world.trav.util.NetworkUtil
import world.trav.webService.Travelbook

class HttpClient private constructor(private val context: Context?, private val baseUrl: String): HttpClientBase() {
    /**
     * Lenient mode lets Gson accept slightly malformed JSON in responses.
     */
    private val gson: Gson = GsonBuilder().setLenient().create()

    /**
     * okHttpClient is declared further down, which works only because both properties are lazy and
     * resolved at first access rather than during construction.
     */
    override val client: Retrofit by lazy {
        Retrofit.Builder().baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient).build()
    }

    /**
     * Its base URL comes from Travelbook, read with the application context, rather than from the
     * constructor's baseUrl.
     */
    override val travelbookClient: Retrofit by lazy {
        Retrofit.Builder().baseUrl(Travelbook.getServiceHost(App.instance))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient).build()
    }

    private val okHttpClient: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
        if (App.isDevelopmentFavor) {
            val httpLoggingInterceptor = HttpLoggingInterceptor()
            httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            builder.addInterceptor(httpLoggingInterceptor)
        }
        // Fails requests early with NoNetworkException when offline
        builder.addInterceptor(object: NetworkConnectionInterceptor() {
            override fun isInternetAvailable(): Boolean {
                // The qualified this refers to the outer HttpClient, not the anonymous
                // interceptor.
                return this@HttpClient.isNetworkAvailable()
            }

            override fun onInternetUnavailable() {
                throw NoNetworkException()
            }
        })
        builder.build()
    }

    override fun isNetworkAvailable(): Boolean {
        // Uses the possibly null context passed to the first getInstance call.
        return NetworkUtil.isNetworkAvailable(context)
    }

    companion object {
        private var httpClient: HttpClientInterface? = null

        fun getInstance(context: Context?): HttpClientInterface {
            if (httpClient == null) {
                var serverUrl: String = ServerRequest.getServerURL(context)

                // Retrofit requires a base URL ending in a slash, so a value like x/api becomes
                // x/api/.
                if (serverUrl.endsWith("/").not()) {
                    serverUrl += "/"
                }

                httpClient = HttpClient(context, serverUrl)
            }
            return httpClient as HttpClientInterface
        }
    }
}

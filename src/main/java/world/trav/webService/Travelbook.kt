/*
 * Builds travelbook editor URLs from a host chosen by the app's build flavor. It also declares a
 * Retrofit service that downloads a travelbook from an absolute URL as a streamed response.
 */
package world.trav.webService

import cc.jalralix.trav.R

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

import world.trav.App

class Travelbook {
    companion object {

        /**
         * Joins the host, the editor path and jid with no separator added, so a host ending in a
         * slash yields a double slash.
         */
        fun getServiceEndpoint(app: App, jid: String): String {
            return (getServiceHost(app)
                    + "/api/travelbook/editor/"
                    + jid)

        }

        fun getServiceHost(app: App): String {
            val productFavor = App.PRODUCT_FAVOR
            return if (productFavor == App.PRODUCTION_FAVOR) {
                app.getString(R.string.travelbook_pserver)
            } else if (productFavor == App.STAGING_FAVOR) {
                app.getString(R.string.travelbook_sserver)
            } else {
                app.getString(R.string.travelbook_dserver)
            }
        }
    }

    interface Service {
        @GET
        @Streaming
        fun downloadTravelbook(@Url url: String): Observable<Response<ResponseBody>>
    }
}

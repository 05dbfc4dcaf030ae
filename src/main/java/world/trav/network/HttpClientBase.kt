/*
 * Turns the two Retrofit clients supplied by subclasses into service interfaces, creating each one
 * once on first access.
 */
package world.trav.network

import retrofit2.Retrofit

import world.trav.webService.TravAPI
import world.trav.webService.Travelbook

abstract class HttpClientBase : HttpClientInterface {
    private var api: TravAPI? = null
    abstract val client: Retrofit
    abstract val travelbookClient: Retrofit

    override val travAPI: TravAPI
        get() {
            // The result is cached in api, so later reads return the same TravAPI.
            if (api == null) {
                api = client.create(TravAPI::class.java)
            }
            return api as TravAPI
        }

    override val travelbookService: Travelbook.Service by lazy {
        travelbookClient.create(Travelbook.Service::class.java)
    }
}

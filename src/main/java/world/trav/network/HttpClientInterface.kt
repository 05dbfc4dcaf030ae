/*
 * Exposes the two web service interfaces and a connectivity check to callers.
 */
package world.trav.network

import world.trav.webService.TravAPI
import world.trav.webService.Travelbook

interface HttpClientInterface {
    val travAPI: TravAPI
    val travelbookService: Travelbook.Service
    fun isNetworkAvailable(): Boolean
}

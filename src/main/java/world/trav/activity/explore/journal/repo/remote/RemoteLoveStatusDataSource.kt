/*
 * Fetches from the server the current user's love status for a journal and marks the reply with
 * the journal id and the time it arrived. init must run before instance is read, or reading it
 * throws UninitializedPropertyAccessException; calling init again swaps in a new object.
 */
package world.trav.activity.explore.journal.repo.remote

import cc.jalralix.trav.profile.UserProfile

import io.reactivex.Single

import java.util.Date

import world.trav.activity.explore.journal.repo.local.LoveStatus
import world.trav.network.HttpClientInterface
import world.trav.util.repo.DataSourceBase

class RemoteLoveStatusDataSource private constructor(private var httpClient: HttpClientInterface, private var userProfile: UserProfile) :DataSourceBase<LoveStatus> {

    override fun load(id: String): Single<LoveStatus> {
        // Pairs the profile's user id with the requested journal id in one call.
        return httpClient.travAPI
                .getLoveStatus(userProfile.getId(), id)
                .map { this.process(id, it) }
    }


    private fun process(id: String, follow: LoveStatus): LoveStatus {
        // The requested id replaces whatever id the reply carried, matching the LoveStatus primary
        // key.
        follow.id = id
        // Whole seconds since the epoch, e.g. 98765432 ms gives 98765.
        follow.last_update = Date().time / 1000
        return follow
    }

    override fun save(data: LoveStatus) {
    }


    // *********************************
    // Static members
    // *********************************

    companion object {
        lateinit var instance:RemoteLoveStatusDataSource
            private set


        // Creates and stores the shared instance
        fun init(userProfile: UserProfile, httpClient: HttpClientInterface): RemoteLoveStatusDataSource {
            instance =RemoteLoveStatusDataSource(httpClient, userProfile)
            return instance
        }
    }
}

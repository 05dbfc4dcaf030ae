/*
 * Asks the server whether the current user follows a given id, then stamps the reply with that id
 * and the fetch time before passing it on. The shared instance exists only after init has run, so
 * reading instance earlier throws UninitializedPropertyAccessException, and each later init call
 * replaces it.
 */
package world.trav.activity.explore.journal.repo.remote

import cc.jalralix.trav.profile.UserProfile

import io.reactivex.Single

import java.util.Date

import world.trav.activity.explore.journal.repo.local.FollowStatus
import world.trav.network.HttpClientInterface
import world.trav.util.repo.DataSourceBase

class RemoteFollowStatusDataSource private constructor(private var httpClient: HttpClientInterface, private var userProfile: UserProfile) :DataSourceBase<FollowStatus> {

    override fun load(id: String): Single<FollowStatus> {
        // The request needs the logged-in user's id from the profile given to init, plus the
        // target id.
        return httpClient.travAPI
                .getFollowStatus(userProfile.getId(), id)
                .map { this.process(id, it) }
    }

    private fun process(id: String, follow: FollowStatus): FollowStatus {
        // The reply's own id is overwritten so the result is keyed by the id that was asked for.
        follow.id = id
        // Epoch seconds, truncated: 12345678 ms becomes 12345.
        follow.last_update = Date().time / 1000
        return follow
    }

    override fun save(data: FollowStatus) {
    }

    // *********************************
    // Static members
    // *********************************

    companion object {
        lateinit var instance:RemoteFollowStatusDataSource
            private set


        // Creates and stores the shared instance
        fun init(userProfile: UserProfile, httpClient: HttpClientInterface): RemoteFollowStatusDataSource {
            instance =RemoteFollowStatusDataSource(httpClient, userProfile)
            return instance
        }
    }
}

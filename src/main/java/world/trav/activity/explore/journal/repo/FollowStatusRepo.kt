/*
 * Exposes FollowStatus data through RepoBase as a singleton that pairs a local source with a
 * remote source.
 */
package world.trav.activity.explore.journal.repo

import cc.jalralix.trav.profile.UserProfile

import world.trav.App
import world.trav.activity.explore.journal.repo.local.FollowStatus
import world.trav.activity.explore.journal.repo.local.LocalFollowStatusDataSource
import world.trav.activity.explore.journal.repo.remote.RemoteFollowStatusDataSource
import world.trav.network.HttpClient
import world.trav.util.repo.DataSourceBase
import world.trav.util.repo.RepoBase

class FollowStatusRepo private constructor (
        local: DataSourceBase<FollowStatus>,
        remote: DataSourceBase<FollowStatus>
): RepoBase<FollowStatus>(local, remote){

    companion object {
        private lateinit var instance: FollowStatusRepo
        /**
         * The remote source is initialized with the given profile, and init must run before
         * getInstance; a later call replaces the instance.
         */
        fun init(userProfile: UserProfile){
            instance = FollowStatusRepo(
                    LocalFollowStatusDataSource.getInstance(),
                    RemoteFollowStatusDataSource.init(userProfile, HttpClient.getInstance(App.getInstance()))
            )
        }

        fun getInstance(): FollowStatusRepo { return instance }
    }
}

/*
 * Holds a single LoveStatusRepo that pairs the shared local love-status source with a remote
 * source built from a user profile and the app's HTTP client.
 */
package world.trav.activity.explore.journal.repo

import cc.jalralix.trav.profile.UserProfile
import world.trav.App
import world.trav.activity.explore.journal.repo.local.LocalLoveStatusDataSource
import world.trav.activity.explore.journal.repo.local.LoveStatus
import world.trav.activity.explore.journal.repo.remote.RemoteLoveStatusDataSource
import world.trav.network.HttpClient
import world.trav.util.repo.DataSourceBase
import world.trav.util.repo.RepoBase

class LoveStatusRepo private constructor(local: DataSourceBase<LoveStatus>, remote: DataSourceBase<LoveStatus>) : RepoBase<LoveStatus>(local, remote) {
    companion object {
        private lateinit var instance: LoveStatusRepo

        /**
         * This must run before getInstance, which otherwise fails reading the uninitialized
         * lateinit. Calling it again replaces the instance, and callers holding the old one keep
         * the old remote source.
         */
        fun init(userProfile: UserProfile) {
            instance = LoveStatusRepo(LocalLoveStatusDataSource.instance, RemoteLoveStatusDataSource.init(userProfile, HttpClient.getInstance(App.instance)))
        }

        fun getInstance(): LoveStatusRepo { return instance }
    }
}

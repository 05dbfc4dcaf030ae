/*
 * Gives the app menu the app version, read from App on each access, and the user's login method,
 * worked out from the profile once and then cached.
 */
package world.trav.activity.appMenu.viewModel

import android.app.Application

import cc.jalralix.trav.profile.UserProfile

import world.trav.App
import world.trav.uicomponent.base.AppViewModel

class AppMenuViewModel(app: Application) : AppViewModel<String, String>(app) {
    enum class LoginMethod {
        FB, GOOGLE, EMAIL
    }

    val version: String
        get() = App.versionName

    private var cachedLoginMethod: LoginMethod? = null

    /**
     * Posts an empty string to payload; no data is fetched here.
     */
    fun load() {
        payload.postValue("")
    }

    /**
     * Profile value "google" maps to GOOGLE, "email" to EMAIL, and anything else, null included,
     * to FB. The result is stored on first read, so later changes to the profile's login method
     * are not seen by this instance.
     */
    val loginMethod: LoginMethod
        get() {
            if (cachedLoginMethod == null) {
                cachedLoginMethod = LoginMethod.FB
                if (UserProfile.getInstance().loginMethod == "google") {
                    cachedLoginMethod = LoginMethod.GOOGLE
                } else if (UserProfile.getInstance().loginMethod == "email") {
                    cachedLoginMethod = LoginMethod.EMAIL
                }
            }
            return cachedLoginMethod!!
        }

}

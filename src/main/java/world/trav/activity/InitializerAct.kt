/*
 * Acts as a launch gate that starts one destination and finishes in both cases, so it does not
 * remain in the back stack. Its loggedIn check is also used by DeepLinkRouter.
 */
package world.trav.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import cc.jalralix.trav.profile.UserProfile
import com.facebook.AccessToken
import world.trav.activity.main.view.AppMainAct
import world.trav.util.AppGenSwitcher

/**
 * Redirects to the main screen when logged in, otherwise to the pre-login screen chosen by AppGenSwitcher
 */
class InitializerAct : AppCompatActivity() {
    companion object {
        /**
         * With a login method of fb, being logged in means Facebook holds a current access token;
         * with any other method, it means the stored profile has an id.
         */
        fun loggedIn(context: Context): Boolean {
            val profile = UserProfile.getInstance(context)
            return if (profile.loginMethod == "fb")
                AccessToken.getCurrentAccessToken() != null
            else
                profile.id != null
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when(loggedIn(this)){
            true -> {
                startActivity(Intent(this, AppMainAct::class.java))
                finish()
            }
            false -> {
                startActivity(AppGenSwitcher.createPreLoginIntent(this))
                finish()
            }
        }
    }
}

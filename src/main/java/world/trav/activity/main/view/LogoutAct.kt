package world.trav.activity.main.view

import android.content.Intent
import android.os.Bundle

import cc.jalralix.trav.app.CloudMessaging
import cc.jalralix.trav.notification.NotificationFile
import cc.jalralix.trav.profile.UserProfile

import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.google.firebase.messaging.FirebaseMessaging

import world.trav.activity.preLogin.PreLoginAct
import world.trav.uicomponent.base.AppActivity
import world.trav.util.Log

/**
 * Base activity for which the logout activity is or allow the access of the logout behavior.
 * It handles facebook logout at the background when the facebook token expires.
 */
abstract class LogoutAct : AppActivity() {
    //On activity destroy need to stop tracking.
    private lateinit var accessTokenTracker: AccessTokenTracker
    private lateinit var mGoogleApiClient: GoogleApiClient
    private lateinit var callbackManager: CallbackManager

    /**
     * Set the facebook logout callback at this step. In the case of FB token expiration,
     * logout will log out the user.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Receives activity results forwarded from onActivityResult.
        callbackManager = CallbackManager.Factory.create()
        // The tracker starts tracking when constructed. Any change of the token to null, including
        // an expiry, triggers logout.
        accessTokenTracker = object : AccessTokenTracker() {
            override fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?, currentAccessToken: AccessToken?) {
                //set up the logging
                if (oldAccessToken != null) {
                    Log.i("oldAccessToken=***")
                } else {
                    Log.i("oldAccessToken=null")
                }
                if (currentAccessToken != null) {
                    Log.i("currentAccessToken=***")
                } else {
                    Log.i("currentAccessToken=null")
                    logout()
                }
            }
        }

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()

        // enableAutoManage ties the client to this activity's lifecycle.
        mGoogleApiClient = GoogleApiClient.Builder(this)
                .enableAutoManage(this) {
                    //An unresolvable error has occurred and connection to Google APIs could not be established.
                    // Display an error message, or handle the failure silently
                    Log.wtf("google client connect failed:")
                }
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build()

        mGoogleApiClient.connect()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the tracker from calling logout on a destroyed activity.
        accessTokenTracker.stopTracking()
    }

    /**
     * When not connected, the Google sign-out is skipped and only the local logout runs.
     */
    fun logoutViaGoogle() {
        if (mGoogleApiClient.isConnected) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback {
                logout()
            }
        } else {
            logout()
        }
    }

    /**
     * The topic is unsubscribed before the profile is deleted, because the id is read from the
     * profile.
     */
    fun logout() {
        Log.d("trav_info", "logging out")

        //clean up user token
        if (UserProfile.getInstance() == null)
            // The no-argument getInstance may return null until this call loads the profile.
            UserProfile.getInstance(this)
        val id = UserProfile.getInstance().id
        // Without an id there is no user topic to unsubscribe.
        id?.run {
            val userTopic = CloudMessaging.Topic.getUserTopic(id)
            FirebaseMessaging.getInstance().unsubscribeFromTopic(userTopic)
        }
        UserProfile.getInstance().delete()

        //clean up notifications
        val files = NotificationFile.getNotificationFolder(this).listFiles()
        // listFiles returns null if the folder is missing or cannot be read.
        if (files != null)
            for (file in files) {
                file.delete()
            }

        //start pre-login act
        startActivity(Intent(this, PreLoginAct::class.java))
        // Finished so Back cannot return to a logged-in screen.
        finish()
    }

}

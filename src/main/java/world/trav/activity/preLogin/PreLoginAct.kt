/*
 * Entry activity shown before login. It copies routing and context extras from the launching
 * Intent into a LoginFragment's arguments, then attaches that fragment. It also relays every
 * activity result to all fragments currently in its fragment manager.
 */
package world.trav.activity.preLogin

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable

import cc.jalralix.trav.traveller.TravellerAct

import world.trav.App
import world.trav.activity.explore.journal.view.ViewJournalAct
import world.trav.activity.preLogin.view.LoginFragment
import world.trav.uicomponent.base.AppActivity

class PreLoginAct : AppActivity() {

    companion object {
        /**
         * Key and values for routing after login; only ROUTE_ACTIVITY is read in this class.
         */
        val ROUTE_ACTIVITY = "route_activity"
        val ROUTE_TRAVELLER = "traveller"
        val ROUTE_JOURNAL = "journal"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing route becomes an empty string; it is stored for the fragment under the key
        // routeActivity, not route_activity.
        val routeActivity = intent.getStringExtra(ROUTE_ACTIVITY) ?: ""
        // user and diary may be null and are stored as such; the two flags default to false when
        // absent.
        val user = intent.getParcelableExtra<Parcelable>("user")
        val followUser = intent.getBooleanExtra(TravellerAct.FOLLOW_USER, false)
        val diary = intent.getParcelableExtra<Parcelable>(App.DIARY)
        val inviteFollow = intent.getBooleanExtra(ViewJournalAct.INVITE_FOLLOW, false)
        val loginFragment = LoginFragment()
        val bundle = Bundle()
        bundle.putString("routeActivity", routeActivity)
        bundle.putParcelable("user", user)
        bundle.putBoolean(TravellerAct.FOLLOW_USER, followUser)
        bundle.putParcelable(App.DIARY, diary)
        bundle.putBoolean(ViewJournalAct.INVITE_FOLLOW, inviteFollow)
        loginFragment.arguments = bundle
        attach(loginFragment)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded to every fragment regardless of request code, so each fragment
        // must ignore codes it does not own.
        supportFragmentManager.fragments.forEach {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }
}

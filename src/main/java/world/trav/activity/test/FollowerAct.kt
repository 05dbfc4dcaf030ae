/*
 * Hosts the follower fragment for one fixed diary, passing its id and status as fragment arguments
 * before handing the fragment to the base activity's attach.
 */
package world.trav.activity.test

import android.os.Bundle

import world.trav.activity.follow.view.FollowerFragment
import world.trav.uicomponent.base.AppActivity

class FollowerAct: AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fragment = FollowerFragment()
        val bundle = Bundle()
        bundle.putString(FollowerFragment.DIARY_ID, "123")
        bundle.putString(FollowerFragment.DIARY_STATUS, "public")
        fragment.arguments = bundle
        attach(fragment)
    }
}

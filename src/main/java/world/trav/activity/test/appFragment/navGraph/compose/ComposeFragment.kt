package world.trav.activity.test.appFragment.navGraph.compose

import world.trav.uicomponent.base.AppFragment

/**
 * Playground compose screen that JournalListFragment navigates to.
 */
class ComposeFragment : AppFragment() {
    override fun getTAG(): String = "ComposeFragment"
}

package world.trav.activity.test.navigationIcon

import world.trav.uicomponent.base.AppFragment

/**
 * Test if can remove navigation icon (arrow blank and listener)
 */
class TestNoNavigationFragment: AppFragment() {

    override fun getTAG() = "TestNoNavigationFragment"

    /**
     * Returning false is the case under test: no up arrow and no navigation listener.
     */
    override fun displayNavigationAsUp() = false


}

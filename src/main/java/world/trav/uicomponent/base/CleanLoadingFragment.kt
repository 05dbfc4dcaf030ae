/*
 * LoadingFragment variant that skips setting up the toolbar's up-navigation icon.
 */
package world.trav.uicomponent.base

class CleanLoadingFragment : LoadingFragment() {
    override fun displayNavigationAsUp(): Boolean {
        return false
    }
}

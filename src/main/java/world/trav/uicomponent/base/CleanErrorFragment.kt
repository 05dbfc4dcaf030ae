/*
 * ErrorFragment variant that skips setting up the toolbar's up-navigation icon.
 */
package world.trav.uicomponent.base

open class CleanErrorFragment : ErrorFragment() {
    override fun displayNavigationAsUp(): Boolean {
        return false
    }
}

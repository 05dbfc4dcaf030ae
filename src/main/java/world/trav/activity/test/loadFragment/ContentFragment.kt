/*
 * Minimal fragment that only supplies a tag string to its base class.
 */
package world.trav.activity.test.loadFragment

import world.trav.uicomponent.base.AppFragment

class ContentFragment: AppFragment() {

    override fun getTAG(): String = "ContentFragment"


}

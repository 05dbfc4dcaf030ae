/*
 * Empty view model holding no state for the menu test fragment.
 */
package world.trav.activity.test.menu.ui.activitymenu

import android.arch.lifecycle.ViewModel

class ActivityMenuViewModel : ViewModel() {
}

package world.trav.activity.test.statusBar

import android.support.v4.app.Fragment

/**
 * Plain fragment that NoStatusBarAct places in its container below the toolbar.
 */
class StatusBarFragment : Fragment()

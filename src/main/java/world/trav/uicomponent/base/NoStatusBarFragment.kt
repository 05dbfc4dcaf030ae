package world.trav.uicomponent.base

import android.os.Build
import android.view.View

/**
 * AppFragment laid out from the top of the screen, under the status bar, whose icons are not
 * switched to the light style.
 */
abstract class NoStatusBarFragment : AppFragment() {

    override fun getStatusBarHeight(): Int = 0

    override fun setupAppStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity?.window?.decorView?.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

/*
 * Measures system bar heights in pixels from the context's resources and theme, giving 0 when a
 * value cannot be found.
 */
package world.trav.util.repo

import android.content.Context
import android.util.TypedValue

import com.karumi.dexter.R

object WindowUtils {

    /**
     * The platform status bar dimen is looked up only on API 23 and later; older versions always
     * get 0.
     */
    fun getStatusBarHeight(context: Context): Int = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            context.resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    } else {
        0
    }

    fun getActionBarHeight(context: Context): Int {
        val tv = TypedValue()
        // resolveAttribute returns false when the theme lacks the attribute, and then 0 is
        // returned.
        return if (context.theme.resolveAttribute(R.attr.actionBarSize, tv, true)) {
            TypedValue.complexToDimensionPixelSize(
                    tv.data,
                    context.resources.getDisplayMetrics())
        } else {
            0
        }
    }
}

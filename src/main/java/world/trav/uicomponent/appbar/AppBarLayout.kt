/*
 * Replaces the design-library app bar with one that, when created, drops its outline-based
 * elevation shadow and takes a transparent drawable as its background.
 */
package world.trav.uicomponent.appbar

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.util.AttributeSet

import cc.jalralix.trav.R

class AppBarLayout(context: Context, attr: AttributeSet) : android.support.design.widget.AppBarLayout(context, attr) {
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Outline providers exist only from Lollipop, hence the version check.
            outlineProvider = null
        }
        background = ContextCompat.getDrawable(context, R.drawable.transparent)
    }
}

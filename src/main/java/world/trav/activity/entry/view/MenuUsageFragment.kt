package world.trav.activity.entry.view

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cc.jalralix.trav.R

/**
 * First page of the entry bottom menu: tells how to use the buttons above it.
 */
class MenuUsageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val padding = resources.getDimensionPixelSize(R.dimen.dim16dp)
        return TextView(context).apply {
            setPadding(padding, padding, padding, padding)
            setText(R.string.tap_to_add_entry)
        }
    }
}

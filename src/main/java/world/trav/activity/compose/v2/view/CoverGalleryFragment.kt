/*
 * Turns the shared gallery picker into a single-image cover chooser. The constructor limits
 * selection to one item, and the created view hides the delete button and shows the cover-photo
 * label.
 */
package world.trav.activity.compose.v2.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import cc.jalralix.trav.R

import world.trav.activity.gallery.view.GalleryBaseFragment

class CoverGalleryFragment: GalleryBaseFragment() {

    init {
        arguments = Bundle().apply {
            putInt(MAX_ITEM, 1)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        // Safe calls leave the view unchanged when a lookup finds nothing.
        v?.findViewById<ImageView>(R.id.btnDelete)?.visibility = View.GONE
        v?.findViewById<TextView>(R.id.label)?.text = context?.getString(R.string.cover_photo)
        return v
    }
}

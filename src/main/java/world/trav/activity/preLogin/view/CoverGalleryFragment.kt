/*
 * Turns the base gallery fragment into a single-cover-photo picker: the constructor supplies a
 * one-item limit and the OFF_DATE flag as arguments, and onCreateView hides the delete button and
 * relabels the screen with the cover-photo string.
 */
package world.trav.activity.preLogin.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import cc.jalralix.trav.R

import world.trav.activity.gallery.view.GalleryBaseFragment

class CoverGalleryFragment : GalleryBaseFragment() {

    /**
     * Runs per instance, so a caller setting arguments afterwards would replace both values.
     */
    init {
        val b= Bundle()
        b.putInt(MAX_ITEM, 1)
        b.putBoolean(OFF_DATE, true)
        this.arguments = b
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        v?.findViewById<ImageView>(R.id.btnDelete)?.visibility = View.GONE
        v?.findViewById<TextView>(R.id.label)?.text = context?.getString(R.string.cover_photo)
        return v
    }

}

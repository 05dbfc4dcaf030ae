/*
 * Wraps a subclass's content in a shared titled layout: onCreateView inflates the frame, asks the
 * subclass for its content view and adds it to the content container, then onViewCreated shows or
 * hides the floating action button and writes the app bar title into the layout's title text.
 */
package world.trav.uicomponent.base

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import cc.jalralix.trav.R

abstract class TitleFragment : AppFragment() {

    /**
     * Root of the titled layout; null until onCreateView runs, which setTitle checks before
     * looking up the title view.
     */
    private var v: View? = null

    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        v = inflater.inflate(R.layout.titled_fragment, container, false)

        // A subclass must return a view here, because the result is cast to a non-null View before
        // it is added.
        val contentView = onCreateContentView(inflater, v!!.findViewById<FrameLayout>(R.id.contentView)!!, savedInstanceState) as View

        v!!.findViewById<FrameLayout>(R.id.contentView)!!.addView(contentView)

        onContentViewCreated(contentView, savedInstanceState)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (toShowFab()) {
            view.findViewById<FloatingActionButton>(R.id.fab).setImageResource(getFabImageResource())
        } else {
            view.findViewById<FloatingActionButton>(R.id.fab).visibility = View.GONE
        }

        setTitle(getAppBarTitle())
    }

    open fun setTitle(title: String) {
        if (v != null) {
            val titleView = v!!.findViewById<TextView?>(R.id.title)
            titleView?.text = title
        }
    }

    override fun onResume() {
        super.onResume()
        // The toolbar's own title is blanked on each resume; the visible title lives in the
        // layout's title view, set by setTitle.
        toolbar?.title = ""
    }

    /**
     * Called after the content view has been created
     */
    open fun onContentViewCreated(contentView: View, savedInstanceState: Bundle?) {}

    open fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return null
    }

}

/*
 * Fragment for an empty state. It shows a text view whose message can come from the
 * DEFAULT_MESSAGE argument, and it reports taps on that text through an optional Callback.
 */
package world.trav.uicomponent.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cc.jalralix.trav.R

open class EmptyFragment : AppFragment() {
    companion object {
        const val DEFAULT_MESSAGE = "defaultMessage"
    }

    private lateinit var v: View
    private var callback: Callback? = null

    interface Callback {
        fun onStartClick()
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Replaces the layout's own text only when the argument is present. A tap with no callback
        // set does nothing.
        v = inflater.inflate(R.layout.fragment_empty, container, false)
        arguments?.apply {
            getString(DEFAULT_MESSAGE)?.also {
                v.findViewById<TextView>(R.id.text).text = it
            }
        }
        v.findViewById<TextView>(R.id.text).setOnClickListener {
            callback?.onStartClick()
        }
        return v
    }

    /**
     * Uses the TITLE argument and falls back to the activity title.
     */
    override fun getAppBarTitle(): String {
        return arguments?.getString(TITLE) ?: super.getAppBarTitle()
    }

    override fun toShowLoading(): Boolean {
        return false
    }

    override fun getTAG() = "EmptyFragment"
}

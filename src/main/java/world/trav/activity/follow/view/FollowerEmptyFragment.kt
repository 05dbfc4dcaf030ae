/*
 * Shows the empty state for a journal with no followers. It inflates its own layout, fills the
 * title and message with capitalized strings, and passes a tap on the message to the Callback that
 * was set, if any.
 */
package world.trav.activity.follow.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cc.jalralix.trav.R

import world.trav.uicomponent.base.EmptyFragment

class FollowerEmptyFragment: EmptyFragment() {
    private var v: View? = null
    private var callback: Callback? = null

    /**
     * Set this before the view can be tapped; with no callback the tap is silently ignored.
     */
    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_empty_follower, container, false)
    }

    override fun getTAG(): String = "EmptyFragment"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.text).text = getString(R.string.invite_friends_to_follow).capitalize()
        view.findViewById<TextView>(R.id.title).text = getString(R.string.followers).capitalize()
        // The message text itself is the tap target; the title does not react to taps.
        view.findViewById<TextView>(R.id.text).setOnClickListener {
            callback?.onStartClick()
        }
    }

    override fun getAppBarTitle(): String = ""

    /**
     * FollowerFragment implements this to start the invite flow, the same action as its floating
     * button.
     */
    interface Callback {
        fun onStartClick(): Unit
    }

    override fun toShowLoading(): Boolean = false
}

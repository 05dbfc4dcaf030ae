/*
 * Shows a placeholder view whose whole surface, when tapped, asks the parent fragment to start a
 * new entry.
 */
package world.trav.activity.entry.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cc.jalralix.trav.R

import world.trav.uicomponent.base.AppFragment

class EntryEmptyFragment : AppFragment() {
    override fun getTAG(): String = "EntryEmptyFragment"

    private lateinit var callback: Callback

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_entry_empty, container, false)

        v.setOnClickListener{
            callback.onCreateNewClick()
        }
        return v
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The cast throws if the parent fragment is missing or does not implement Callback, so
        // this fragment must be hosted by one that does.
        callback = parentFragment as Callback
    }

    interface Callback {
        fun onCreateNewClick()
    }
}

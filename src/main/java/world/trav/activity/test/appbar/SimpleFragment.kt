/*
 * Shows the first screen of the app-bar sample. It inflates a long-text layout, and a tap on its
 * text logs the step and asks the host activity to transit to Simple2Fragment.
 */
package world.trav.activity.test.appbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cc.jalralix.trav.R

import world.trav.uicomponent.base.AppFragment
import world.trav.util.Log

class SimpleFragment: AppFragment(){


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.sample_long_text,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.text).setOnClickListener {
            Log.i("appFragment","transit to simple 2")
            // The safe call makes the tap a no-op when pActivity is null.
            pActivity?.transit(Simple2Fragment())

        }

    }

    override fun getTAG() = "SimpleFragment"


}

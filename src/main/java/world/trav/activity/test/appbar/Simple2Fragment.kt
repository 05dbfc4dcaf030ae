/*
 * Shows the second screen of the app-bar sample: a TitleFragment titled "Feedback" that supplies
 * only its content view, a long-text layout. Tapping that text asks the host activity to transit
 * to a LoadingFragment.
 */
package world.trav.activity.test.appbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cc.jalralix.trav.R

import world.trav.uicomponent.base.LoadingFragment
import world.trav.uicomponent.base.TitleFragment

class Simple2Fragment: TitleFragment(){
    override fun getAppBarTitle(): String {
        return "Feedback"
    }

    override fun getTAG() = "Simple2Fragment"
    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.sample_long_text2,container,false)
    }

    override fun onContentViewCreated(contentView: View, savedInstanceState: Bundle?) {
        contentView.findViewById<TextView>(R.id.text).setOnClickListener {
            // When pActivity is null, the tap does nothing.
            pActivity?.transit(LoadingFragment())
        }
    }
}

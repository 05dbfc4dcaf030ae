/*
 * Fragment for a load failure. It inflates a layout with a retry button and forwards its clicks to
 * an optional Callback, taking the app bar title from the TITLE argument when one is given.
 */
package world.trav.uicomponent.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import cc.jalralix.trav.R

open class ErrorFragment : AppFragment() {
    private lateinit var v: View
    var callback: Callback? = null
        /**
         * Gives the JVM setter a different name so it does not clash with the explicit setCallback
         * below; both assign the same field.
         */
        @JvmName("assignCallback") set

    interface Callback {
        fun onRetryClick()
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.fragment_loaderror, container, false)
        // Clicks made before a callback is set are ignored.
        v.findViewById<Button>(R.id.retry).setOnClickListener {
            callback?.onRetryClick()
        }
        return v
    }

    override fun getAppBarTitle(): String {
        return arguments?.getString(TITLE) ?: super.getAppBarTitle()
    }

    override fun toShowLoading(): Boolean {
        return false
    }

    override fun getTAG() = "ErrorFragment"
}

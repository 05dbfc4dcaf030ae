/*
 * Shows the load-error layout with its retry button hidden. It takes the app bar title from the
 * "title" argument that LoadFragment sets and, like other fragments, is tagged for Nav by
 * getTAG().
 */
package world.trav.uicomponent.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import cc.jalralix.trav.R

class SimpleErrorFragment : ErrorFragment() {

  private lateinit var v: View

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    v = inflater.inflate(R.layout.fragment_loaderror, container, false)
    // Hidden at creation, so this error page offers no retry action.
    v.findViewById<Button>(R.id.retry).visibility = View.GONE
    return v
  }

  override fun getAppBarTitle() = arguments?.getString("title") ?: super.getAppBarTitle()

  override fun getTAG() = "SimpleErrorFragment"

  override fun toShowLoading() = false
}

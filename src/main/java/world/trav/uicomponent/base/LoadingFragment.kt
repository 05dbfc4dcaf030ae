/*
 * Shows the loading_page layout and takes its app bar title from the "title" argument that
 * LoadFragment supplies, using the inherited title when that argument is absent.
 */
package world.trav.uicomponent.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cc.jalralix.trav.R

open class LoadingFragment : AppFragment() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.loading_page, container, false)
  }

  override fun getAppBarTitle() = arguments?.getString("title") ?: super.getAppBarTitle()

  override fun getTAG() = "LoadingFragment"

  override fun toShowLoading() = false
}

/*
 * Third test level, reached from the fab on FragmentLevel2. It opts into the options menu and
 * shows only the level22 item. It keeps the base class's defaults for app bar and fab and logs its
 * create and destroy.
 */
package world.trav.activity.test.fragmentManager

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater

import cc.jalralix.trav.R

import timber.log.Timber

import world.trav.uicomponent.base.AppFragment

class FragmentLevel22 : AppFragment() {

    override fun getTAG(): String {
        return "FragmentLevel22"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("oncreate")
        // Required for onCreateOptionsMenu below to be called for this fragment.
        setHasOptionsMenu(true)
    }



    override fun onDestroy() {
        super.onDestroy()
        Timber.d("ondestory")
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        val level1 = menu?.findItem(R.id.level1)
        level1?.isVisible = false
        val level2 = menu?.findItem(R.id.level2)
        level2?.isVisible = false
        val level22 = menu?.findItem(R.id.level22)
        level22?.isVisible = true
        val level3=menu?.findItem(R.id.level3)
        level3?.isVisible=false
    }


}

/*
 * Test level that shows only the level3 menu item and keeps a string across recreation through the
 * saved instance state bundle. Each save stores "state" plus a counter shared by all instances.
 * onCreate reads that string back, or falls back to a fixed initial value, and logs the result.
 */
package world.trav.activity.test.fragmentManager

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater

import cc.jalralix.trav.R

import timber.log.Timber

import world.trav.uicomponent.base.AppFragment

class FragmentLevel3 : AppFragment() {

    override fun getTAG(): String {
        return "FragmentLevel3"
    }

    /**
     * Holds the restored or initial value; it is only logged and is not itself put into the
     * bundle.
     */
    private  var state=""

    override fun hasAppBar()=true

    override fun toShowFab()=false
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The counter advances on every save, so the first save stores "state0" and the next
        // "state1", whatever value was restored.
        outState.putString("state","state"+getStateCount())

    }

    companion object {
        /**
         * Lives in the companion, so it is shared by every FragmentLevel3 and outlives a single
         * fragment instance within the process.
         */
        var count=0
        fun getStateCount(): Int {
            // Post-increment returns the current count, then adds one.
            return count++
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        Timber.d("oncreate")
        // A fresh start has a null bundle and gets "iniState"; after recreation the saved string,
        // for example "state0", is used.
        state = savedInstanceState?.getString("state")?:initState()

      Timber.d(state)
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
        level22?.isVisible = false

        val level3=menu?.findItem(R.id.level3)
        level3?.isVisible=true
    }

    private fun initState():String{
        var state="iniState"
        return state
    }




}

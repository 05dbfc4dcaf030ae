package world.trav.activity.test.viewModel.nestedFragment

import android.support.v4.app.Fragment

/**
 * Second level-1 fragment: FragmentLevel2A replaces the activity's FragmentLevel1 with it on the back stack.
 */
class FragmentLevel1B : Fragment()

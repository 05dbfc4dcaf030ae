/*
 * Navigates between AppFragments and mirrors each successful navigation in a BackStack. `go`
 * replaces the `R.id.content` container, using the parent fragment's child manager when there is a
 * parent and otherwise the activity's manager, and pushes the destination only when `transit`
 * commits. `back` asks the top fragment first and pops both the fragment manager and BackStack
 * only when it declines. `getInstance` always returns one lazily built Nav.
 */
package world.trav.uicomponent.base

import android.support.v4.app.FragmentManager
import cc.jalralix.trav.R
import timber.log.Timber
import world.trav.uicomponent.base.recyclerview.BackStack
import world.trav.util.Log

class Nav(private val backStack: BackStack){

  /**
   * Throws when the current fragment has neither a parent fragment nor an activity; otherwise the
   * nav stack is logged whether or not the transition happened.
   */
  fun go(curFragment: AppFragment, destFragment: AppFragment, addToBackStack: Boolean = true){
    if (curFragment.parentFragment != null){
      if (transit(curFragment.parentFragment!!.childFragmentManager, destFragment, addToBackStack))
        backStack.push(destFragment)
    }else if (curFragment.activity != null){
      if (transit(curFragment.activity!!.supportFragmentManager, destFragment, addToBackStack))
        backStack.push(destFragment)
    }else{
      throw Throwable(IllegalStateException("fragment ${curFragment.getTAG()} has no parent fragment and activity to perform navigation"))
    }
    printNavStack()
  }

  /**
   * Returns false when BackStack is empty or its top fragment is not added, and true in every
   * other case that returns, even when no pop was possible. The host activity must be an
   * AppActivity, since it is cast to one.
   */
  fun back(): Boolean {
    if (backStack.size > 0) {
      val fragment = backStack.peek()
      Log.i("fragment $fragment onBackPressed")
      if (!fragment.isAdded){
        Timber.d("$fragment is not added")
        return false
      }else{
        Timber.d("$fragment is added")
      }
      // The fragment's own handling takes priority; if it consumes the press, neither stack
      // changes.
      if (fragment.onBackPressed()){
        Timber.i("fragment $fragment onBackPressed consumed")
        return true
      }
      if (fragment.parentFragment != null){
        fragment.parentFragment?.let {
          // The pop happens only while the manager has back-stack entries and the activity is
          // visible; BackStack is popped together with it so the two stay aligned.
          if (it.childFragmentManager.backStackEntryCount > 0
              && fragment.activity != null
              && (fragment.activity as AppActivity).isActivityVisible){
            it.childFragmentManager.popBackStack()
            Timber.i("fragment $fragment popped")
            backStack.pop()
            printNavStack()
          }
        }
      }else if (fragment.activity != null){
        fragment.activity?.let {
          if (it.supportFragmentManager.backStackEntryCount > 0
              && fragment.activity != null
              && (fragment.activity as AppActivity).isActivityVisible){
            it.supportFragmentManager.popBackStack()
            Timber.i("fragment $fragment popped")
            backStack.pop()
            printNavStack()
          }
        }
      }else{
        throw IllegalStateException("fragment ${fragment.getTAG()} has no parent fragment and activity to perform navigation")
      }
      return true
    }
    return false
  }

  /**
   * For a stack holding tags "A" then "B" this logs "nav stack: A>B>".
   */
  private fun printNavStack(){
    var s = ""
    backStack.get().forEach {
      s += it.getTAG() + ">"
    }
    Timber.i("nav stack: $s")
  }

  companion object {

    @get:JvmName("lazyInstance") private val instance: Nav by lazy { Nav(BackStack)}

    fun getInstance() = instance

    /**
     * getTAG() is both the fragment tag and the back-stack entry name. If a fragment with the same
     * tag is already in the manager, nothing is committed and false is returned, so two
     * destinations sharing a tag cannot both be shown.
     */
    fun transit(fragmentManager: FragmentManager,
                fragment: AppFragment,
                addToBackStack: Boolean = true): Boolean {

      if (fragmentManager.findFragmentByTag(fragment.getTAG()) == null){

        val tx = fragmentManager.beginTransaction()
                .replace(R.id.content, fragment, fragment.getTAG())

        if (addToBackStack){
          tx.addToBackStack(fragment.getTAG())
        }

        tx.commit()

        return true
      }else{
        Timber.e("fragment with tag ${fragment.getTAG()} is already exists ")
        return false
      }

    }

  }

}

/*
 * Base fragment that inflates a shared layout. Once its view exists, it hooks into the host
 * activity's toolbar, app bar and floating action button, guided by open hooks such as hasAppBar,
 * displayNavigationAsUp and toShowFab. onCreateView must run before onViewCreated, because
 * onViewCreated reads the stored root view. onResume then re-applies the title and status bar
 * flags. Helper methods wrap childFragmentManager to nest child fragments and look them up by tag.
 */
package world.trav.uicomponent.base

import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import cc.jalralix.trav.R

import timber.log.Timber

import world.trav.util.Log
import world.trav.util.repo.WindowUtils

abstract class AppFragment : Fragment() {
    companion object {
        const val TITLE = "title"
    }

    abstract fun getTAG(): String
    private var appActivity: AppCompatActivity? = null
    var pActivity: AppActivity? = null
    var pFragment: Fragment? = null
    var toolbar: Toolbar? = null
    var appBarLayout: AppBarLayout? = null
    private var v: View? = null
    /**
     * Read lazily and cached. The first read needs an attached activity, since activity!! throws
     * otherwise, and it gives -1 if the theme does not resolve actionBarSize.
     */
    val appBarHeight: Int by lazy {
        val styledAttributes = activity!!.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
        val appBarSize = styledAttributes.getDimensionPixelSize(0, -1)
        styledAttributes.recycle()
        return@lazy appBarSize
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.fragment, container, false)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appActivity = activity as AppCompatActivity
        // Null when the host is not an AppActivity. The hard cast to appActivity above fails on
        // any host that is not an AppCompatActivity.
        pActivity = activity as? AppActivity
        pFragment = parentFragment
        // The toolbar and appBarLayout fields are filled only when hasAppBar() is true. Otherwise
        // the toolbar is found locally just to hide it, so later toolbar?. calls, including the
        // one in onResume, do nothing.
        if (hasAppBar()) {
            toolbar = appActivity?.findViewById(R.id.toolbar)
            appBarLayout = appActivity?.findViewById(R.id.appbar)
        } else {
            val toolbar: Toolbar? = appActivity?.findViewById(R.id.toolbar)
            if (toolbar != null) {
                toolbar.visibility = View.GONE
            }
        }
        // Runs after the toolbar lookup, because setupNavigationAsUp works on the toolbar field
        // and does nothing while it is null.
        if (displayNavigationAsUp()) {
            setupNavigationAsUp()
        }
        if (v != null) {
            if (toShowFab()) {
                v!!.findViewById<FloatingActionButton>(R.id.fab).setImageResource(getFabImageResource())
            } else {
                v!!.findViewById<FloatingActionButton>(R.id.fab).visibility = View.GONE
            }
        }

        // On API 23+, pushes the root view down by the status bar height. This matches the
        // LAYOUT_FULLSCREEN flag set in setupAppStatusBar, which lets the layout extend under the
        // status bar. Only FrameLayout params are adjusted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null)
            (view.layoutParams as? FrameLayout.LayoutParams)?.setMargins(0, getStatusBarHeight(), 0, 0)
    }

    /**
     * Returns 0 when the fragment has no context.
     */
    open fun getStatusBarHeight(): Int {
        context?.also {
            return WindowUtils.getStatusBarHeight(it)
        }
        return 0
    }

    open fun getAppBarTitle(): String {
        return appActivity?.title.toString()
    }

    /** getAppBarTitle() read as a property; override getAppBarTitle() instead. */
    val appBarTitle: String
        @JvmName("appBarTitle") get() = getAppBarTitle()

    fun attach(fragment: AppFragment) {
        Nav.transit(childFragmentManager, fragment, false)
    }

    fun attachOnce(fragment: AppFragment) {
        // Uses the fragment's getTAG() as the tag. If a child with that tag already exists,
        // nothing is attached and an error is logged.
        if (childFragmentManager.findFragmentByTag(fragment.getTAG()) == null) {
            Nav.transit(childFragmentManager, fragment, false)
            return
        }
        Timber.e("fragment " + fragment.getTAG() + " is already exist")
    }

    fun getAttached(tag: String): AppFragment? {
        // Returns null when no child has the tag. A child that is not an AppFragment makes the
        // cast throw.
        return childFragmentManager.findFragmentByTag(tag) as AppFragment?
    }

    @Deprecated(
            "use navigate()",
            ReplaceWith("navigate")
    )
    fun transit(fragment: AppFragment, addToBackStack: Boolean = true) {
        AppActivity.transit(childFragmentManager, fragment, addToBackStack)
    }

    open fun navigate(fragment: AppFragment, addToBackStack: Boolean = true) {
        Nav.getInstance().go(this, fragment, addToBackStack)
    }

    open fun hasAppBar(): Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()
        Log.i("appFragment", "onResume")
        val title = getAppBarTitle()
        // Sets the title only when it differs and onViewCreated has run, since appActivity stays
        // null before then.
        if (appActivity != null && toolbar?.title?.toString() != title)
            toolbar?.title = title
        toolbar?.visibility = View.VISIBLE
        setupAppStatusBar()
    }

    open fun setupAppStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            appActivity?.window?.decorView?.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    private fun setupNavigationAsUp() {
        toolbar?.apply {
            setNavigationIcon(getNavigationUpIcon())
            setNavigationOnClickListener { appActivity?.onBackPressed() }
        }
    }

    fun clearNavigationIcon() {
        toolbar?.navigationIcon = null
    }

    /**
     * Removes each child in its own transaction, and each one is committed asynchronously.
     */
    fun removeFragments() {
        childFragmentManager.fragments.forEach {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    open fun onBackPressed(): Boolean {
        return false
    }

    /**
     * Delegates to the host activity's back handling and does nothing when the fragment is
     * detached.
     */
    fun back() {
        activity?.onBackPressed()
    }

    open fun toShowFab(): Boolean {
        return true
    }

    open fun toShowLoading(): Boolean {
        return true
    }

    open fun displayNavigationAsUp(): Boolean {
        return true
    }

    open fun getFabImageResource(): Int {
        return R.drawable.ic_add_white_24dp
    }

    open fun getNavigationUpIcon(): Int {
        return R.drawable.ic_baseline_arrow_24px
    }
}

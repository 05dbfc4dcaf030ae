/*
 * Hosts a view model's results and swaps status fragments (loading, error, empty) in through
 * attach. onCreate reads whether state was restored, and onViewCreated may attach a loading
 * fragment. It then builds the view model through the subclass and observes its load and loadError
 * streams, routing non-null values to handleLoad and handleLoadError; onDestroyView detaches both
 * observers. The loading, error and callback-built empty fragments receive the app bar title in
 * their arguments under "title".
 */
package world.trav.uicomponent.base.container

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.os.Bundle
import android.view.View

import kotlin.ReplaceWith

import timber.log.Timber

import world.trav.uicomponent.base.AppFragment
import world.trav.uicomponent.base.AppViewModel
import world.trav.uicomponent.base.EmptyFragment
import world.trav.uicomponent.base.ErrorFragment
import world.trav.uicomponent.base.LoadingFragment

abstract class ContainerFragment<K, T>: AppFragment() {

    /**
     * True when the fragment is recreated from saved state, since onSaveInstanceState always
     * stores true under "restored".
     */
    protected var restored = false
    /**
     * Only read in onViewCreated, so setToShowLoading must run before that; a restored instance
     * forces it to false in onCreate.
     */
    private var showLoading = true

    private lateinit var viewModel: AppViewModel<K,T>

    /**
     * Null values are ignored, so a null posted to loadError never reaches handleLoadError; the
     * load observer below does the same for handleLoad.
     */
    private val loadErrorObserver = Observer<T> {
        e: T? -> if (e != null) {
            handleLoadError(e)
        }
    }

    private val loadObserver = Observer<K> {
        data: K? -> if (data != null) {
            handleLoad(data)
        }
    }

    /**
     * true by default. Used to override default behaviour of showing loading fragment when data first starts loading
     */
    fun setToShowLoading(value: Boolean) {
        showLoading = value
    }

    open fun getLoadingFragment(): LoadingFragment {
        val loadingFragment = LoadingFragment()
        // Each call returns a new LoadingFragment whose arguments carry the app bar title.
        loadingFragment.arguments = Bundle().apply { putString("title", getAppBarTitle()) }
        return loadingFragment
    }

    /**
     * Shows a progress view
     */
    @Deprecated(replaceWith = ReplaceWith("showLoading(loadingFragment: LoadingFragment)", "world.trav.uicomponent.base.LoadingFragment", "android.os.Bundle", "world.trav.uicomponent.base.AppFragment.Companion.TITLE"), message = "use showLoading")
    fun showLoading() {
        attach(LoadingFragment().apply {
            arguments = Bundle().apply {
                putString("title", getAppBarTitle())
            }
        })
    }

    open fun showLoading(loadingFragment: LoadingFragment) {
        loadingFragment.arguments = Bundle().apply {
            putString("title", getAppBarTitle())
        }
        attach(loadingFragment)
    }

    /**
     * Shows an error view
     */
    fun showLoadError(callback: ErrorFragment.Callback) {
        attach(ErrorFragment().apply {
            arguments = Bundle().apply {
                putString("title", getAppBarTitle())
            }
            setCallback(callback)
        })
    }

    fun showLoadError(errorFragment: ErrorFragment) {
        errorFragment.arguments = Bundle().apply {
            putString("title", getAppBarTitle())
        }
        attach(errorFragment)
    }

    /**
     * Shows a view to indicate there is no data yet
     */
    fun showEmpty(callback: EmptyFragment.Callback, defaultMessage: String = "Let's get started") {
        attach(EmptyFragment().apply {
            arguments = Bundle().apply {
                putString("defaultMessage", defaultMessage)
                putString("title", getAppBarTitle())
            }
            setCallback(callback)
        })
    }

    /**
     * Attached as given; unlike the callback overload, no title or default message arguments are
     * added.
     */
    fun showEmpty(fragment: EmptyFragment) {
        attach(fragment)
    }

    override fun displayNavigationAsUp(): Boolean {
        return false
    }

    override fun getStatusBarHeight(): Int {
        return 0
    }

    override fun toShowFab(): Boolean {
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Timber.d("onViewCreated showLoading = " + showLoading)
        // Both this flag and the subclass's toShowLoading must be true; for example, a first
        // creation with defaults shows loading, while a restored one skips it.
        if (showLoading && toShowLoading()) {
            showLoading(getLoadingFragment())
        }

        // Must run before onViewModelCreated and onDestroyView, which both use the lateinit view
        // model.
        viewModel = onCreateViewModel(view, savedInstanceState)
        viewModel.load.observe(this as LifecycleOwner, loadObserver)
        viewModel.loadError.observe(this as LifecycleOwner, loadErrorObserver)

        onViewModelCreated(viewModel)
    }

    open fun onViewModelCreated(viewModel: AppViewModel<K,T>) {}

    /**
     * Asks subclass to create a viewmodel with the provided view and savedInstanceState
     */
    abstract fun onCreateViewModel(view: View, savedInstanceState: Bundle?): AppViewModel<K,T>

    override fun onDestroyView() {
        super.onDestroyView()
        // Observers were registered against the fragment, not its view, so they are removed here
        // to stop delivery while no view exists.
        viewModel.load.removeObserver(loadObserver)
        viewModel.loadError.removeObserver(loadErrorObserver)
    }

    /**
     * Called when new data has loaded. Override this method to provide desired behaviour.
     */
    abstract fun handleLoad(data : K)

    /**
     * Called when data failed to load. Override this method to provide desired behaviour.
     */
    abstract fun handleLoadError(e: T)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        restored = savedInstanceState?.getBoolean("restored") ?: false
        Timber.d("restored " + restored)
        if (restored) {
            showLoading = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Marks any saved state, so the next onCreate sees restored as true and skips the loading
        // fragment.
        outState.putBoolean("restored", true)
        super.onSaveInstanceState(outState)
    }

}

/*
 * Bases a screen on an AppViewModel: when the view is created it may attach a loading page, then
 * asks the subclass for the view model and sends each non-null `load` or `loadError` value to
 * `handleLoad` or `handleLoadError`. The loading, error and empty helpers each hand `attach` a
 * fragment, and most first give it a Bundle whose "title" is this fragment's app bar title. The
 * observers added in `onViewCreated` are removed again in `onDestroyView`.
 */
package world.trav.uicomponent.base

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.view.View

@Deprecated("use ContainerFragment")
abstract class LoadFragment<K, T> : AppFragment() {

  /**
   * Set only in onViewCreated and read in onDestroyView, so onDestroyView relies on onViewCreated
   * having run first.
   */
  private lateinit var viewModel: AppViewModel<K, T>
  /**
   * Read only in onViewCreated, so setToShowLoading takes effect only if it is called before the
   * view is created.
   */
  private var showLoading: Boolean = true

  /**
   * Null emissions are skipped, so handleLoad and handleLoadError never receive null.
   */
  private val loadObserver = Observer<K>{
    it?.let { handleLoad(it) }
  }
  private val loadErrorObserver = Observer<T>{
    it?.let { handleLoadError(it) }
  }

  abstract fun onCreateViewModel(view: View, savedInstanceState: Bundle?): AppViewModel<K, T>

  open fun onViewModelCreated(viewModel: AppViewModel<K, T>){

  }

  abstract fun handleLoad(data: K)

  abstract fun handleLoadError(e: T)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Both this flag and toShowLoading() must be true, and the loading page is attached before the
    // view model exists, so it is shown before any data can arrive.
    if (showLoading && toShowLoading())
      showLoading(getLoadingFragment())

    viewModel = onCreateViewModel(view, savedInstanceState)
    viewModel.load.observe(this, loadObserver)
    viewModel.loadError.observe(this, loadErrorObserver)
    // Runs after both observers are registered, so the subclass hook sees a fully wired view
    // model.
    onViewModelCreated(viewModel)
  }

  fun setToShowLoading(value: Boolean) {
    showLoading = value
  }

  /**
   * The title set here is replaced when showLoading(LoadingFragment) gives the fragment a fresh
   * Bundle, so overrides can rely only on the title reaching it.
   */
  open fun getLoadingFragment(): LoadingFragment {
    val f = LoadingFragment()
    val b = Bundle()
    b.putString("title", appBarTitle)
    f.arguments = b
    return f
  }

  @Deprecated("use showLoading", ReplaceWith("showLoading(loadingFragment: LoadingFragment)", "world.trav.uicomponent.base.LoadingFragment", "android.os.Bundle", "world.trav.uicomponent.base.AppFragment.Companion.TITLE"))
  fun showLoading() {
    val f = LoadingFragment()
    val b = Bundle()
    b.putString("title", appBarTitle)
    f.arguments = b
    attach(f)
  }

  /**
   * A new Bundle replaces any arguments the passed fragment already had, so only "title" survives.
   */
  open fun showLoading(loadingFragment: LoadingFragment) {
    val b = Bundle()
    b.putString("title", appBarTitle)
    loadingFragment.arguments = b
    attach(loadingFragment)
  }

  fun showLoadError(callback: ErrorFragment.Callback) {
    val f = ErrorFragment()
    val b = Bundle()
    b.putString("title", appBarTitle)
    f.arguments = b
    f.setCallback(callback)
    attach(f)
  }

  fun showLoadError(errorFragment: ErrorFragment){
    val b = Bundle()
    b.putString("title", appBarTitle)
    errorFragment.arguments = b
    attach(errorFragment)
  }

  fun showEmpty(callback: EmptyFragment.Callback, defaultMessage: String = "Let's get started") {
    val f = EmptyFragment()
    val b = Bundle()
    b.putString("defaultMessage", defaultMessage)
    b.putString("title", appBarTitle)
    f.arguments = b
    f.setCallback(callback)
    attach(f)
  }

  /**
   * Unlike the other helpers, this attaches the fragment unchanged and adds no title argument.
   */
  fun showEmpty(fragment: EmptyFragment) {
    attach(fragment)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    viewModel.load.removeObserver(loadObserver)
    viewModel.loadError.removeObserver(loadErrorObserver)
  }

  override fun getStatusBarHeight(): Int = 0
  override fun toShowFab() = false
  override fun displayNavigationAsUp() = false
}

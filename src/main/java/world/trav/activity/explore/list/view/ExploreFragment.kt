/*
 * Shows a pull-to-refresh list of journals. The fragment builds the list and an ExplorerPresenter
 * over JournalRepo, and passes itself in as the ExplorerView. Loaded journals and load failures
 * arrive through addJournal and showError, and both go on to the adapter. A refresh, or a tap on
 * an error row, shows loading again and asks the presenter to reload. Tapping a journal opens
 * ViewJournalAct.
 */
package world.trav.activity.explore.list.view

import android.content.Intent
import android.databinding.DataBindingUtil
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cc.jalralix.trav.R
import cc.jalralix.trav.databinding.ExploreBinding
import cc.jalralix.trav.explore.list.model.DiaryJson

import world.trav.App
import world.trav.activity.explore.journal.view.ViewJournalAct
import world.trav.activity.explore.list.presenter.ExplorerPresenter
import world.trav.activity.explore.list.repo.JournalRepo
import world.trav.util.Log

class ExploreFragment : Fragment(), ExploreAdapter.Callback,SwipeRefreshLayout.OnRefreshListener,ExplorerView {

    /**
     * binding, adapter and presenter stay null until onCreateView runs. Every other method
     * dereferences them with !!, so none may run before the view exists.
     */
    private var binding:ExploreBinding? = null
    private var adapter:ExploreAdapter? = null
    private var presenter: ExplorerPresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate<ExploreBinding>(inflater, R.layout.explore,container,false)
        binding!!.swipeRefresh.setOnRefreshListener(this)
        adapter = ExploreAdapter(this)
        val manager = LinearLayoutManager(activity)
        binding!!.exploreContent.diaryRecyclerView.layoutManager = manager
        binding!!.exploreContent.diaryRecyclerView.adapter = adapter
        // The presenter is created after the adapter and list are wired, and it receives this
        // fragment as its ExplorerView.
        presenter = ExplorerPresenter(JournalRepo.provide(activity), this)
        return binding!!.root
    }


    /**
     * Nothing happens once the fragment is no longer added. Otherwise the adapter shows an error
     * row whose click shows loading and reloads, and the refresh spinner stops.
     */
    override fun showError(throwable: Throwable) {
        if(isAdded) {
            val item = LoadingErrorItem("Oops! Unable to load journal.", View.OnClickListener { _ ->
                adapter!!.showLoading()
                presenter!!.loadJournals()
            })
            adapter!!.showError(item)
            binding!!.swipeRefresh.isRefreshing = false
        }
    }

    /**
     * The loading row is cleared before the journal is added, so the spinner row does not stay
     * above the results. Results that arrive after the fragment is detached are dropped.
     */
    override fun addJournal(diaryJson: DiaryJson) {
        if(isAdded) {
            adapter!!.clearLoading()
            adapter!!.addJournal(diaryJson)
            binding!!.swipeRefresh.isRefreshing = false
        }
    }

    /**
     * The tapped entry's DiaryJson travels to ViewJournalAct under the App.DIARY key.
     */
    override fun onItemClick(v: View, diaryItem: DiaryItem) {
        val intent= Intent(activity, ViewJournalAct::class.java)
        intent.putExtra(App.DIARY, diaryItem.diaryJson)
        startActivity(intent)
    }

    /**
     * The loading row shows first, then cancelLoad runs before loadJournals, so a new load never
     * starts while the old one is still asked to run.
     */
    override fun onRefresh() {
        adapter!!.showLoading()
        presenter!!.cancelLoad()
        presenter!!.loadJournals()
    }

    /**
     * Only logs the return and does not look at the result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i(App.LOG_I,"return at home")
    }
}

/*
 * Shows the loaded followers as a list. It starts no load itself. Instead it uses the parent
 * fragment set through setLifeCycleOwner as both the view-model scope and the lifecycle, and
 * observes that FollowerViewModel's load result. Each user becomes a follow_item row that binds
 * the avatar through Glide and the name. The rows go to FollowerRecyclerVIew. The floating button
 * sends the invite request back to the parent.
 */
package world.trav.activity.follow.view

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cc.jalralix.trav.R
import cc.jalralix.trav.explore.list.model.DiaryJson

import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import world.trav.activity.follow.viewModel.FollowerViewModel
import world.trav.uicomponent.base.AppFragment
import world.trav.uicomponent.base.recyclerview.AppRecyclerView

class FollowerListFragment : AppFragment() {
    private var v: View? = null
    private lateinit var followerViewModel: FollowerViewModel

    override fun getAppBarTitle(): String = getString(R.string.followers).capitalize()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_follower, container, false)
    }

    private var lifeCycleOwner: Fragment? = null

    /**
     * Must be called before the view is created. Otherwise onViewCreated returns early and nothing
     * is observed.
     */
    fun setLifeCycleOwner(lifeCycleOwner: Fragment) {
        this.lifeCycleOwner = lifeCycleOwner
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        v = view
        val lifeCycleOwner = lifeCycleOwner ?: return
        // The view model is scoped to the owner, not to this fragment, so both fragments share one
        // instance.
        followerViewModel = ViewModelProviders.of(lifeCycleOwner).get(FollowerViewModel::class.java)
        // If load already holds the array, LiveData delivers it at once on registration, which
        // fills the list right away.
        followerViewModel.load.observe(lifeCycleOwner as LifecycleOwner, followersObserver)

        v?.findViewById<FloatingActionButton>(R.id.fab)?.setOnClickListener {
            (lifeCycleOwner as FollowerFragment).loadSharedContent()
        }
    }

    private val followersObserver = Observer<Array<DiaryJson.User>> {
        if (it != null) {
            showList(it)
        }
    }

    private fun showList(data: Array<DiaryJson.User>) {
        // The view is captured so the bind callbacks can reach its context; without a view,
        // nothing is shown.
        val v = v ?: return
        val items: Array<AppRecyclerView.ContentItem> = data.map {
            AppRecyclerView.ContentItem(
                    R.layout.follow_item,
                    FollowerDataHolder(it),
                    object : AppRecyclerView.DataBindingCallback {
                        override fun onBindView(data: AppRecyclerView.DataHolder, view: View, position: Int, actionCallback: AppRecyclerView.AdapterActionCallback?) {
                            val follower = (data as FollowerDataHolder).user
                            // A failure while starting the image load is swallowed, so the name
                            // below is still bound.
                            try {
                                Glide.with(v.context)
                                        .load(follower.picture)
                                        .crossFade()
                                        .centerCrop()
                                        .into(view.findViewById<CircleImageView>(R.id.ivIcon))

                            } catch (e: Exception) {}
                            view.findViewById<TextView>(R.id.profileName).text = follower.name
                        }
        })
        }.toTypedArray()
        // appBarTitle here is the capitalized followers string from getAppBarTitle.
        v.findViewById<FollowerRecyclerVIew>(R.id.recyclerView).init(appBarTitle, items)
    }

    override fun getTAG(): String = "FollowerListFragment"

    /**
     * Wraps a user so onBindView can cast the generic holder back and read it.
     */
    internal class FollowerDataHolder(val user: DiaryJson.User): AppRecyclerView.DataHolder()

    override fun onDestroyView() {
        super.onDestroyView()
        /**
         * followerViewModel stays unassigned when no owner was set, so it is checked before the
         * observer is removed.
         */
        if (::followerViewModel.isInitialized) {
            followerViewModel.load.removeObserver(followersObserver)
        }
    }

    override fun toShowLoading(): Boolean = false
}

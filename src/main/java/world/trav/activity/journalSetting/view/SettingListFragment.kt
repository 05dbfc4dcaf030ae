/*
 * Shows a settings list (audience, invite, delete) for one journal and acts on the user's choices
 * through a ComposeViewModel that is shared with another fragment. The view model is fetched only
 * if setLifeCycleOwner was called before onViewCreated. Each Diary emitted by the view model's
 * load builds the rows. Audience and delete clicks go through one adapter callback. Invite runs
 * its own publish-then-navigate flow, in which the loading dialog links the click to the later
 * publish, web-journal and error observers.
 */
package world.trav.activity.journalSetting.view

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import cc.jalralix.trav.R
import cc.jalralix.trav.diary.Diary
import cc.jalralix.trav.pageList.WebDiary
import cc.jalralix.trav.util.LoadingDialog

import world.trav.activity.compose.v2.viewModel.ComposeViewModel
import world.trav.activity.follow.view.FollowerFragment
import world.trav.uicomponent.base.AppFragment
import world.trav.uicomponent.base.recyclerview.AppRecyclerView
import world.trav.util.Log

class SettingListFragment : AppFragment() {

    companion object {
        const val TAG = "SettingListFragment"
    }

    /**
     * Fetched from the owner fragment's scope, so this fragment and that owner see the same
     * instance. Every observer and click handler reads it.
     */
    lateinit var composeViewModel: ComposeViewModel
    /**
     * Root view kept from onViewCreated. It is used to find the recycler view and to anchor the
     * delete snackbar.
     */
    var v : View? = null
    /**
     * Delete-confirmation snackbar, kept so onBackPressed can close it.
     */
    var snackbar : Snackbar? = null
    /**
     * Journal from the latest load emission. showFollowerFragment passes its status on.
     */
    private var journal : Diary? = null
    /**
     * Scope used for ViewModelProviders. It must be set before onViewCreated runs.
     */
    private var lifeCycleOwner : Fragment? = null
    /**
     * Shown only by the invite row. The observers check isShowing to tell whether a publish result
     * comes from an invite that is still pending.
     */
    val loadingDialog = LoadingDialog()

    /**
     * Call this before the fragment's view is created, or no view model is fetched and no
     * observers are registered.
     */
    fun setLifeCycleOwner(fragment : Fragment) {
        this.lifeCycleOwner = fragment
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.journal_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are tied to this fragment's lifecycle, while the view model lives in the
        // owner's scope.
        this.lifeCycleOwner?.let { lifeCycleOwner ->
            composeViewModel = ViewModelProviders.of(lifeCycleOwner).get(ComposeViewModel::class.java)
            composeViewModel.load.observe(this, journalObserver)
            composeViewModel.publishForInvite.observe(this, publishObserver)
            composeViewModel.webJournalForInvite.observe(this, webJournalObserver)
            composeViewModel.webJournalForInviteError.observe(this, webJournalErrorObserver)
        }
        v = view

    }

    /**
     * Removes the four observers added in onViewCreated, so the longer-lived view model stops
     * calling into this view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        composeViewModel.load.removeObserver(journalObserver)
        composeViewModel.publishForInvite.removeObserver(publishObserver)
        composeViewModel.webJournalForInvite.removeObserver(webJournalObserver)
        composeViewModel.webJournalForInviteError.removeObserver(webJournalErrorObserver)
    }

    /**
     * Runs on every load emission and rebuilds all three rows. All three holders wrap the same
     * Diary object, so a status change made through one row is seen by the others.
     */
    private fun showSettings(d : Diary) {
        journal = d
        // audience
        val audienceItem = AppRecyclerView.ContentItem(R.layout.journalsetting_item,
                AudienceDataHolder(d), object: AppRecyclerView.DataBindingCallback{
            override fun onBindView(data: AppRecyclerView.DataHolder, view: View, position: Int, actionCallback: AppRecyclerView.AdapterActionCallback?) {
                data as AudienceDataHolder
                val journal = data.journal

                view.findViewById<TextView>(R.id.setting_label).text = getString(R.string.audience)
                // Any status other than "public", including "private" or "removed", shows the lock
                // icon.
                if(journal.status == "public") {
                    view.findViewById<ImageView>(R.id.setting_icon).setImageResource(R.drawable.ic_public_24px)
                } else {
                    view.findViewById<ImageView>(R.id.setting_icon).setImageResource(R.drawable.ic_lock_24px)
                }

                view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        actionCallback?.onItemClick(position, data)
                    }
                })
            }

        })

        //invite
        val inviteItem = AppRecyclerView.ContentItem(R.layout.journalsetting_item,
                InviteDataHolder(d), object: AppRecyclerView.DataBindingCallback{
            override fun onBindView(data: AppRecyclerView.DataHolder, view: View, position: Int, actionCallback: AppRecyclerView.AdapterActionCallback?) {
                view.findViewById<TextView>(R.id.setting_label).text = getString(R.string.invite)
                view.findViewById<ImageView>(R.id.setting_icon).setImageResource(R.drawable.ic_baseline_arrow_forward_ios_24px)

                view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // publish first if the journal has no web copy yet
                        if(composeViewModel.readWebJournal.value == null){
                            loadingDialog.show(this@SettingListFragment.childFragmentManager, "")

                            composeViewModel.publishForInvite()
                            Log.i("invite publish")
                        }else {
                            showFollowerFragment()
                        }

                    }


                })
            }

        })

        //delete
        val deleteItem = AppRecyclerView.ContentItem(R.layout.journalsetting_item,
                DeleteDataHolder(d), object: AppRecyclerView.DataBindingCallback{
            override fun onBindView(data: AppRecyclerView.DataHolder, view: View, position: Int, actionCallback: AppRecyclerView.AdapterActionCallback?) {
                view.findViewById<TextView>(R.id.setting_label).text = getString(R.string.delete_journal_normal)
                // Assumes the fragment is still attached when a row binds.
                view.findViewById<TextView>(R.id.setting_label).setTextColor(ContextCompat.getColor(this@SettingListFragment.context!!,
                        android.R.color.holo_red_dark))
                view.findViewById<ImageView>(R.id.setting_icon).setImageResource(R.drawable.ic_delete_black_24dp)
                view.findViewById<ImageView>(R.id.setting_icon).setColorFilter(ContextCompat.getColor(this@SettingListFragment.context!!,
                        android.R.color.holo_red_dark))
                view.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        actionCallback?.onItemClick(position, data)
                    }

                })
            }

        })

        // Chooses the action by holder type. The invite row sets its own click listener and never
        // calls this callback, so only audience and delete arrive here.
        val cb = object : AppRecyclerView.AdapterActionCallback {
            override fun onItemClick(position: Int, dataHolder: AppRecyclerView.DataHolder) {
                if( dataHolder is AudienceDataHolder ){
                    // change audience
                    val journal = dataHolder.journal
                    this@SettingListFragment.context?.let { c ->
                        if(journal.status == "public") {
                            journal.status = "private"
                            val toast = Toast.makeText(c, c.getString(R.string.private_journal), Toast.LENGTH_SHORT)
                            toast.show()
                        }else {
                            journal.status = "public"
                            val toast = Toast.makeText(c, c.getString(R.string.public_journal), Toast.LENGTH_SHORT)
                            toast.show()
                        }
                        // Saves first, then redraws only the clicked row so its icon follows the
                        // new status.
                        composeViewModel.saveJournal(journal)
                        v?.let {
                            val rv = it.findViewById<JournalSettingRecyclerView>(R.id.journalSettingRV).adapter
                            rv!!.notifyItemChanged(position)
                        }
                    }
                }
                if(dataHolder is DeleteDataHolder) {
                    // Nothing is deleted until Yes is tapped. The indefinite snackbar stays until
                    // it is answered or dismissed by back.
                    snackbar = Snackbar.make(v!!, this@SettingListFragment.context!!.getString(
                            R.string.delete_journal), Snackbar.LENGTH_INDEFINITE).setAction(
                            R.string.yes, object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            val journal = dataHolder.journal
                            this@SettingListFragment.context?.let {
                                // The status is set to "removed" before the journal is passed to
                                // deleteJournal. The fragment then leaves the screen at once.
                                journal.status = "removed"
                                composeViewModel.deleteJournal(journal)
                                this@SettingListFragment.back()
                            }
                        }

                    })
                    snackbar!!.show()
                }
            }
        }


        this@SettingListFragment.v?.let {
            it.findViewById<JournalSettingRecyclerView>(R.id.journalSettingRV)
                    .init( getString(R.string.journal_setting),
                            arrayOf(audienceItem, inviteItem, deleteItem),
                            null, null, cb)
        }
    }

    /**
     * A null emission is ignored, and each non-null Diary redraws the whole list.
     */
    private val journalObserver = object : Observer<Diary> {
        override fun onChanged(t: Diary?) {
            t?.let { d ->
                showSettings(d)
            }
        }
    }

    /**
     * Reacts only to false, and only while the dialog is showing, meaning an invite publish is
     * pending. A true value is ignored here, because navigation follows from webJournalObserver.
     */
    private val publishObserver = object : Observer<Boolean> {
        override fun onChanged(t: Boolean?) {
            if( t != null && !t ) {
                if(loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                    this@SettingListFragment.context?.let {
                        val toast = Toast.makeText(it, it.getString(R.string.error_publish_journal), Toast.LENGTH_LONG)
                        toast.show()
                    }
                    // Resets the failed state in the view model once it has been reported, so it
                    // is not handled again.
                    composeViewModel.clearPublishForInviteState()
                }
            }
        }
    }

    /**
     * Closes the dialog if it is open, opens the follower screen, then clears the value. LiveData
     * replays its latest value to new observers, so clearing keeps a later observe from reopening
     * the screen.
     */
    private val webJournalObserver = object : Observer<WebDiary>{
        override fun onChanged(t: WebDiary?) {
            t?.let {
                if( loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }
                // open invite fragment
                this@SettingListFragment.showFollowerFragment()
                composeViewModel.clearWebJournalForInvite()
            }
        }
    }

    /**
     * Reports an error only while an invite publish is pending. Unlike publishObserver, it leaves
     * the error value in place.
     */
    private val webJournalErrorObserver = object : Observer<String> {
        override fun onChanged(t: String?) {
            if (loadingDialog.isShowing) {
                loadingDialog.dismiss()
                this@SettingListFragment.context?.let {
                    Toast.makeText(it, it.getString(R.string.error_publish_journal), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Does nothing unless both composeViewModel.webJournal and journal are non-null. It passes the
     * web copy's diaryId together with the local journal's status.
     */
    fun showFollowerFragment() {
        val webJournal = composeViewModel.webJournal
        webJournal?.let {
            Log.i("show follow fragment")
            journal?.let { journal ->
                val fragment = FollowerFragment()
                val bundle = Bundle()
                bundle.putString(FollowerFragment.DIARY_ID, webJournal.diaryId)
                bundle.putString(FollowerFragment.DIARY_STATUS, journal.status)
                fragment.arguments = bundle
                navigate(fragment)

            }

        }
    }


    /**
     * Closes an open delete confirmation before the default back handling runs.
     */
    override fun onBackPressed() : Boolean{
        this.snackbar?.let {
            if( it.isShown )
                it.dismiss()
        }

        return super.onBackPressed()
    }

    /**
     * These holders only carry the journal. The adapter callback tells rows apart by holder class.
     */
    class AudienceDataHolder(val journal : Diary) : AppRecyclerView.DataHolder()
    class DeleteDataHolder(val journal: Diary) : AppRecyclerView.DataHolder()
    class InviteDataHolder(val journal: Diary) : AppRecyclerView.DataHolder()
    /**
     * Returns the constant TAG defined in the companion object.
     */
    override fun getTAG(): String {
        return TAG
    }

}

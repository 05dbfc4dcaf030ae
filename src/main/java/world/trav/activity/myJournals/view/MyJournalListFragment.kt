/*
 * Shows the user's journals as a scrolling list headed by a profile row, fed by LiveData from a
 * MyJournalViewModel that is scoped to the parent fragment. onViewCreated registers three
 * observers: the load observer rebuilds the whole list through showMyJournals, the new-journal
 * observer opens ComposeFragment for a journal that was just created, and the profile observer
 * rebinds row 0. Callbacks handed to the fragments this one navigates to (create, back, delete,
 * change) call loadMyJournals, which makes load emit again and rebuild the list. The view model
 * also holds the scroll state across view recreation: onDestroyView saves the layout manager
 * state, and showMyJournals either restores it or scrolls to the last row after a journal is
 * added.
 */
package world.trav.activity.myJournals.view

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import cc.jalralix.trav.R
import cc.jalralix.trav.diary.Diary
import cc.jalralix.trav.profile.UserProfile

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

import timber.log.Timber

import world.trav.App
import world.trav.activity.appMenu.view.AppMenuFragment
import world.trav.activity.compose.v2.view.ComposeFragment
import world.trav.activity.myJournals.viewModel.MyJournalViewModel
import world.trav.activity.newJournal.view.NewJournalFragment
import world.trav.uicomponent.base.AppFragment
import world.trav.uicomponent.base.recyclerview.AppRecyclerView
import world.trav.util.ImageUtils
import world.trav.util.Log

class MyJournalListFragment : AppFragment() {
    /**
     * Assigned only inside the parentFragment block of onViewCreated, so this fragment must be
     * hosted in a parent fragment. Being scoped to the parent lets the view model and its saved
     * scroll state outlive this fragment's view.
     */
    private lateinit var myJournalViewModel: MyJournalViewModel
    /**
     * True only when onCreate gets a bundle written by onSaveInstanceState. onViewCreated then
     * asks for a fresh load.
     */
    private var restored = false
    /**
     * Root view used by showMyJournals and onDestroyView. While it is null, showMyJournals does
     * nothing.
     */
    private var v: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.my_journals, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The observers use the fragment itself as lifecycle owner, not the view's lifecycle, so
        // they stay registered after the view is destroyed. For that reason onDestroyView removes
        // the load and new-journal observers by hand.
        parentFragment?.let { parent ->
            myJournalViewModel = ViewModelProviders.of(parent).get(MyJournalViewModel::class.java)
            Log.i("add observer")
            myJournalViewModel.load.observe(this, myJournalsObserver)
            myJournalViewModel.newAddedJournal.observe(this, newJournalObserver)
            myJournalViewModel.userProfile.observe(this, userProfileObserver)
        }
        if (restored) {
            myJournalViewModel.loadMyJournals()
        }
        v = view
    }

    /**
     * Null arrays are ignored. Each non-null array replaces the whole adapter content rather than
     * updating items one by one.
     */
    private val myJournalsObserver = object : android.arch.lifecycle.Observer<Array<Diary>> {
        override fun onChanged(diarys: Array<Diary>?) {
            diarys?.let {
                Log.i("show journal...")
                showMyJournals(it)
            }
        }
    }

    /**
     * The pending journal is cleared before navigating, and only non-null values lead to
     * navigation. This keeps the same journal from opening the composer again when the value is
     * delivered once more.
     */
    private val newJournalObserver = object : android.arch.lifecycle.Observer<Diary> {
        override fun onChanged(diary: Diary?) {
            diary?.let { diary ->
                myJournalViewModel.clearNewAddedJournal()
                navigate(ComposeFragment().also {
                    it.arguments = Bundle()
                    it.arguments!!.putParcelable(App.DIARY, diary)
                    // On return from the composer, the scroll-to-bottom flag is set before the
                    // reload. That way the list rebuilt by the resulting load emission scrolls to
                    // its last row instead of restoring the saved position.
                    it.setBackCallback(object : ComposeFragment.BackCallback {
                        override fun onBack() {
                            Timber.d("onBack")
                            Toast.makeText(it.context, it.getString(R.string.added_journal), Toast.LENGTH_SHORT).show()
                            myJournalViewModel.setScrollToBottom()
                            myJournalViewModel.loadMyJournals()
                        }
                    })
                })
            }
        }
    }

    /**
     * Only position 0, the profile header, is refreshed when the profile changes. The journal rows
     * are left as they are.
     */
    private val userProfileObserver = object : android.arch.lifecycle.Observer<UserProfile> {
        override fun onChanged(profile: UserProfile?) {
            profile?.let {
                view!!.findViewById<JournalRecyclerView>(R.id.journals)?.let {
                    it.adapter?.notifyItemChanged(0)
                }
            }
        }
    }

    /**
     * Data holders carry the header and journal payloads into AppRecyclerView. Each bind callback
     * casts its holder back to the matching class.
     */
    class ProfileData(val userProfile: UserProfile?) : AppRecyclerView.DataHolder()
    class JournalData(val journal: Diary) : AppRecyclerView.DataHolder()

    /**
     * Builds one header item from the view model's current profile and one item per diary in array
     * order. It passes them to JournalRecyclerView.init and then sets the scroll position. An
     * empty array produces a list with only the header.
     */
    private fun  showMyJournals(d: Array<Diary>) {
        v?.let { v ->
            val profileData = ProfileData(myJournalViewModel.profile)
            val profileItem = AppRecyclerView.ContentItem(
                    R.layout.journal_item_profile,
                    profileData,
                    object: AppRecyclerView.DataBindingCallback {
                        override fun onBindView(data: AppRecyclerView.DataHolder, view: View, position: Int, actionCallback: AppRecyclerView.AdapterActionCallback?) {
                            (data as ProfileData).userProfile?.let { userProfile ->
                                File(userProfile.localProfileImage?:"").let {
                                    // The profile image is loaded only when the local image file
                                    // exists. Otherwise the image view is left untouched.
                                    if (it.exists()) {
                                        ImageUtils.glideShow(
                                            v.context,
                                            view.findViewById<CircleImageView>(R.id.profileImage),
                                            it
                                        )
                                    }
                                }
                                view.findViewById<TextView>(R.id.profileName).let {
                                    it.text = userProfile.name
                                }

                                // This listener is attached only when a profile is present. The
                                // header's position reaches actionCallback, where position 0 opens
                                // the app menu.
                                view.findViewById<CircleImageView>(R.id.profileImage).setOnClickListener(object: View.OnClickListener{
                                    override fun onClick(p0: View?) {
                                        actionCallback?.let {
                                            it.onItemClick(position, data)
                                        }
                                    }
                                })
                            }
                        }
                    })


            val items = mutableListOf<AppRecyclerView.ContentItem>()


            for (diary in d) {
                val journalData = JournalData(diary)
                val journalItem = AppRecyclerView.ContentItem(
                        R.layout.journal_item3,
                        journalData,
                        object: AppRecyclerView.DataBindingCallback {
                            override fun onBindView(data: AppRecyclerView.DataHolder, view: View, position: Int, actionCallback: AppRecyclerView.AdapterActionCallback?) {
                                (data as JournalData).journal.let {diary ->
                                    v.context?.let {
                                        ImageUtils.glideShow(
                                            it,
                                            view.findViewById<ImageView>(R.id.diary_image),
                                            diary.coverUri
                                        )
                                    }
                                    view.findViewById<TextView>(R.id.diary_name).let {
                                        it.text = diary.name
                                    }
                                    view.findViewById<TextView>(R.id.diary_date_count).let {
                                        // The count is passed twice: once to pick the plural form
                                        // and once as the format argument for the text.
                                        it.text = v.resources.getQuantityString(R.plurals.day, diary.dateCount, diary.dateCount)
                                    }
                                    view.findViewById<TextView>(R.id.diary_location_count).let {
                                        it.text = v.resources.getQuantityString(R.plurals.place, diary.locationCount, diary.locationCount)
                                    }
                                    view.findViewById<TextView>(R.id.diary_photo_count).let {
                                        it.text = v.resources.getQuantityString(R.plurals.photo, diary.photoCount, diary.photoCount)
                                    }
                                    view.findViewById<TextView>(R.id.diary_desc).let {
                                        it.text = diary.description
                                    }
                                    // The position captured at bind time is reported, so the click
                                    // handler receives the header-offset position of this row.
                                    view.setOnClickListener(object: View.OnClickListener{
                                        override fun onClick(p0: View?) {
                                            actionCallback?.let {
                                                it.onItemClick(position, data)
                                            }
                                        }
                                    })
                                }
                            }
                        })
                items.add(journalItem)
            }

            // The header goes in separately from the journal items. With three diaries the adapter
            // holds four rows: the header at 0 and the journals at 1 to 3.
            v.findViewById<JournalRecyclerView>(R.id.journals).init(
                    getString(R.string.my_journals),
                    profileItem,
                    items.toTypedArray(),
                    object : AppRecyclerView.BindingCallback {
                        // Binds the add button. Creating a journal in NewJournalFragment sets
                        // newAddedJournal, which fires newJournalObserver, and that observer then
                        // opens the composer for the new journal.
                        override fun onBindView(view: View) {
                            view.findViewById<ImageView>(R.id.addJournal).let {
                                it.setOnClickListener(object: View.OnClickListener {
                                    override fun onClick(p0: View?) {
                                        navigate(NewJournalFragment().also {
                                            it.setCallback(object : NewJournalFragment.Callback {
                                                override fun onJournalCreated(journal: Diary) {
                                                    myJournalViewModel.setNewAddedJournal(journal)
                                                }
                                            })
                                        })
                                    }
                                })
                            }
                        }
                    },
                    actionCallback = object: AppRecyclerView.AdapterActionCallback {
                        override fun onItemClick(position: Int, dataHolder: AppRecyclerView.DataHolder) {
                            // position 0 is the profile header
                            if (position == 0) {
                                navigate(AppMenuFragment())
                            } else {
                                (dataHolder as JournalData).journal.let {
                                    navigate(ComposeFragment().also {composeFragment ->
                                        composeFragment.arguments = Bundle()
                                        composeFragment.arguments!!.putParcelable(App.DIARY, it)
                                        composeFragment.setDeletionCallback(object: ComposeFragment.DeletionCallback {
                                            override fun onJournalDeleted() {
                                                Log.i("MyJournalListFragment on journal deleted, reload")
                                                myJournalViewModel.loadMyJournals()
                                            }
                                        })
                                        composeFragment.setChangeCallback(object: ComposeFragment.ChangeCallback {
                                            override fun onJournalChanged() {
                                                Log.i("MyJournalListFragment on journal changed, reload")
                                                myJournalViewModel.loadMyJournals()
                                            }
                                        })
                                    })
                                }
                            }
                        }
                    })


            // The scroll is posted so it runs after the new items are laid out. For example, a
            // header plus three journals gives itemCount 4, which scrolls to position 3. The flag
            // is cleared at once, so later loads restore the saved state instead.
            if (myJournalViewModel.scrollToBottom()) {
                v.findViewById<JournalRecyclerView>(R.id.journals).post(object: Runnable {
                    override fun run() {
                        v.findViewById<JournalRecyclerView>(R.id.journals)?.let { recyclerView ->
                            recyclerView.adapter?.let {
                                val layoutManager = recyclerView.layoutManager
                                it.itemCount.let {
                                    layoutManager?.scrollToPosition(it-1)
                                }
                            }
                        }
                    }
                })
                myJournalViewModel.clearScrollToBottom()
            } else {
                // Restores the layout manager state that onDestroyView stored in the view model,
                // so returning to this screen keeps the earlier scroll position.
                v.findViewById<JournalRecyclerView>(R.id.journals).layoutManager!!.onRestoreInstanceState(myJournalViewModel.recyclerViewState)
            }
        }
    }

    override fun getTAG(): String {
        return "MyJournalListFragment"
    }

    override fun getAppBarTitle(): String {
        return getString(R.string.my_journals)
    }

    /**
     * The state is saved only when the layout manager exists and returns a non-null state. At this
     * point v still refers to the view being destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        Log.i("remove observer " + this.toString())
        myJournalViewModel.load.removeObserver(myJournalsObserver)
        myJournalViewModel.newAddedJournal.removeObserver(newJournalObserver)

        v?.let {
            if (it.findViewById<JournalRecyclerView>(R.id.journals).layoutManager != null) {
                it.findViewById<JournalRecyclerView>(R.id.journals).layoutManager!!.onSaveInstanceState().let {
                    if (it != null) {
                        myJournalViewModel.saveRecyclerViewState(it)
                    }
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // restored becomes true only when a bundle with the key written in onSaveInstanceState is
        // present. A first launch leaves it false.
        setHasOptionsMenu(true)

        restored = savedInstanceState?.getBoolean("restored", false) ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Marks the bundle so the next onCreate knows the fragment is being restored and
        // onViewCreated reloads the journals.
        outState?.putBoolean("restored", true)
        super.onSaveInstanceState(outState)
    }

    override fun displayNavigationAsUp(): Boolean {
        return false
    }
}

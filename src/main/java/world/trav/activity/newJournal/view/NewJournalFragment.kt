/*
 * Shows a form for creating a journal. The user can pick a cover from a gallery dialog, toggle the
 * audience, and enter a title and description. The floating button copies the fields into
 * NewJournalViewModel, validates them, shows a loading dialog and calls create with the current
 * UserProfile. The outcome returns through two LiveData observers. On success the observer
 * dismisses the dialog, hands the Diary to the host's Callback and calls back(). On error it
 * dismisses the dialog and shows a toast. Both observers are registered in onViewCreated and
 * removed in onDestroyView.
 */
package world.trav.activity.newJournal.view

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.AppCompatTextView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import cc.jalralix.trav.R
import cc.jalralix.trav.diary.Diary
import cc.jalralix.trav.profile.UserProfile
import cc.jalralix.trav.util.LoadingDialog
import cc.jalralix.trav.util.Util

import world.trav.activity.compose.v2.view.CoverGalleryFragment
import world.trav.activity.gallery.view.GalleryBaseFragment
import world.trav.activity.newJournal.viewModel.NewJournalViewModel
import world.trav.uicomponent.base.NoStatusBarFragment
import world.trav.util.Log
import world.trav.util.repo.WindowUtils

class NewJournalFragment: NoStatusBarFragment() {

    /**
     * Stays null until the host calls setCallback. If it is still null when creation finishes, the
     * journal is only logged before back() runs.
     */
    private var callback: Callback? = null

    private lateinit var newJournalViewModel: NewJournalViewModel

    private val journalObserver = object : Observer<Diary> {

        override fun onChanged(diary: Diary?) {

            // Null values are ignored, so a cleared LiveData neither notifies the host nor calls
            // back().
            diary?.let {

                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }

                Log.i(it.toString())

                // The host is notified before back() is called.
                callback?.onJournalCreated(it)

                back()
            }
        }
    }

    private val journalErrorObserver = object : Observer<String> {

        override fun onChanged(error: String?) {

            error?.let {

                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }

                // Here `it` is the Context, not the error string. The error text is never shown; a
                // fixed message is used instead.
                context?.let {
                    Toast.makeText(context, it.getString(R.string.cannot_create_journal), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Declared after the observers, but they read it only when they fire, after construction has
     * finished.
     */
    private val loadingDialog = LoadingDialog()

    interface Callback {
        fun onJournalCreated(journal: Diary)
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.new_journal_v2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to this fragment, so the view model survives view recreation but is not shared
        // with the host.
        newJournalViewModel = ViewModelProviders.of(this).get(NewJournalViewModel::class.java)

        // Observing with the fragment itself as owner outlives the view. The explicit removal in
        // onDestroyView keeps a recreated view from adding duplicate observers.
        newJournalViewModel.getCreatedJournal().observe(this, journalObserver)
        newJournalViewModel.getJournalError().observe(this, journalErrorObserver)

        // Both indicators start hidden. The cover indicator appears only after a cover is picked,
        // and the audience indicator on the first audience tap.
        view.findViewById<View>(R.id.coverIndicator).visibility = View.GONE

        view.findViewById<View>(R.id.audienceIndicator).visibility = View.GONE

        val coverView = view.findViewById<AppCompatTextView>(R.id.cover)
        coverView.setOnClickListener {

            val coverGalleryFragment = CoverGalleryFragment()

            coverGalleryFragment.setOnDoneClick(object : GalleryBaseFragment.OnDoneCallback {

                override fun onClick(media: Array<String>) {

                    // Only the first selected item becomes the cover. An empty selection leaves
                    // the cover and its indicator unchanged.
                    if (media.isNotEmpty()) {

                        val uri = Util.Uri.getUri((media)[0])

                        newJournalViewModel.setCover(uri)

                        view.findViewById<View>(R.id.coverIndicator).visibility = View.VISIBLE
                    }
                }
            })

            coverGalleryFragment.show(childFragmentManager, "coverGalleryFragment")
        }

        val audienceView = view.findViewById<AppCompatTextView>(R.id.audience)
        audienceView.setOnClickListener {

            view.findViewById<View>(R.id.audienceIndicator).visibility = View.VISIBLE

            // Cycles the audience. For example, tap 1 sets null to "public" with the icon
            // unchanged, tap 2 sets "private" with the lock icon, and tap 3 sets "public" again
            // with the public icon. Any other value matches no branch, but the indicator is still
            // shown.
            when {
                newJournalViewModel.audience == null -> {
                    newJournalViewModel.audience = "public"

                    showToast(getString(R.string.public_journal))
                }
                newJournalViewModel.audience == "public" -> {
                    newJournalViewModel.audience = "private"

                    audienceView.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        0,
                        R.drawable.ic_baseline_lock_24px
                    )

                    showToast(getString(R.string.private_journal))
                }
                newJournalViewModel.audience == "private" -> {
                    newJournalViewModel.audience = "public"

                    audienceView.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        0,
                        R.drawable.ic_baseline_public_24px
                    )

                    showToast(getString(R.string.public_journal))
                }
            }
        }

        view.findViewById<FloatingActionButton>(R.id.fab)
            .setOnClickListener {

                // editText!! throws if the layout holds no EditText. Both values are trimmed
                // before they reach the view model.
                newJournalViewModel.setTitle(
                    view.findViewById<TextInputLayout>(R.id.journalTitle)
                        .editText!!.text.toString().trim()
                )

                newJournalViewModel.setDescription(
                    view.findViewById<TextInputLayout>(R.id.journalDescription)
                        .editText!!.text.toString().trim()
                )

                // On failure the user gets a toast and no loading dialog is shown.
                if (!newJournalViewModel.validate()) {
                    showToast(getString(R.string.fill_in_all_to_proceed))
                    return@setOnClickListener
                }

                // If no profile is cached, the tap does nothing: no dialog, no toast, no create
                // call.
                UserProfile.getInstance(context)?.let { profile ->
                    loadingDialog.show(childFragmentManager, "")

                    newJournalViewModel.create(profile)
                }
            }

        context?.let {
            // Pushes the title down by the status bar height.
            view.findViewById<TextView>(R.id.title).setPadding(0, WindowUtils.getStatusBarHeight(it), 0, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Pairs with the observe calls in onViewCreated. Both use the same observer instances, so
        // each removal matches its registration.
        newJournalViewModel.getCreatedJournal().removeObserver(journalObserver)
        newJournalViewModel.getJournalError().removeObserver(journalErrorObserver)
    }

    override fun getTAG(): String {
        return "NewJournalFragment"
    }

    private fun showToast(msg: String) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    override fun getNavigationUpIcon(): Int {
        return R.drawable.ic_baseline_arrow_white_24px
    }

    override fun getAppBarTitle(): String {
        return getString(R.string.title_activity_new_journal)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {

        menu?.let {
            // This fragment inflates no menu itself. It only hides menu_explore if another menu
            // has added that item.
            it.findItem(R.id.menu_explore)?.let {
                it.isVisible = false
            }
        }
    }
}

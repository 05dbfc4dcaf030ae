/*
 * Runs the screen for composing one journal page. Buttons in a bottom sheet open child dialogs for
 * location, date, text and gallery, and each dialog's result is passed into EntryViewModel.
 * Observers on the model swap the visible content fragment and react to the save result. The model
 * is fetched in onCreateView after the click listeners are set but before any of them can run, and
 * onViewCreated then loads the journal named by the DIARY_ID argument. A two-page ViewPager under
 * the sheet switches menu pages and resizes its two indicator dots.
 */
package world.trav.activity.entry.view

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import cc.jalralix.trav.R
import cc.jalralix.trav.map.Location
import cc.jalralix.trav.util.LoadingDialog

import kotlinx.android.synthetic.main.fragment_entry_page.view.*

import world.trav.activity.entry.viewModel.EntryViewModel
import world.trav.activity.gallery.view.GalleryFragment
import world.trav.activity.map.location.view.EditLocationFragment
import world.trav.activity.map.location.view.LocationFragment
import world.trav.activity.map.location.view.NewLocationFragment
import world.trav.activity.textEditor.view.NewTextEditorFragment
import world.trav.uicomponent.base.AppFragment
import world.trav.uicomponent.datetimePicker.view.DatePickerFragment
import world.trav.util.Log

import java.util.Calendar

/**
 * Implements EntryEmptyFragment.Callback so the empty-page placeholder can start the photo flow
 * through onCreateNewClick.
 */
class EntryFragment: AppFragment(), EntryEmptyFragment.Callback {
    interface Callback {
        fun onDoneClick()
    }

    /**
     * Stays null unless setCallback is called, and then a finished save notifies nobody.
     */
    private var callback: Callback? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    //========================================================================================
    //BOTTOM SHEET MENU

    private lateinit var bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>

    /**
     * The listeners below read entryViewModel, which is lateinit; this works because it is
     * assigned further down, before the view is returned and any click can happen.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_entry_page, container, false)

        // BottomSheetBehavior.from throws if entryBottomSheet has no bottom sheet behavior in its
        // CoordinatorLayout parent.
        bottomSheetBehavior = BottomSheetBehavior.from(rootView.entryBottomSheet)

        rootView.toggle.setOnClickListener {
            // Every state other than expanded, including dragging or settling, leads to expanding,
            // so the toggle never collapses a sheet that is still moving.
            if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            } else {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        rootView.btnLocation.setOnClickListener {
            Log.i("button location on click")
            // If the page already has a location, the edit dialog opens and can also clear it; if
            // the location is null, the creation dialog opens instead.
            val pageLocation = entryViewModel.getPageLocation()
            if (pageLocation != null) {
                val editLocationFragment = EditLocationFragment()
                editLocationFragment.setLocation(pageLocation)
                editLocationFragment.setOnDeleteListener(object : LocationFragment.OnDeleteListener {
                    override fun onClick() {
                        // Deleting stores null, so the next tap opens NewLocationFragment rather
                        // than the editor.
                        entryViewModel.setPageLocation(null)
                    }
                })
                editLocationFragment.setOnDoneListener(object : LocationFragment.OnDoneListener {
                    override fun onClick(location: Location) {
                        entryViewModel.setPageLocation(location)
                    }
                })
                editLocationFragment.show(childFragmentManager, "location")
            } else {
                val newLocationFragment = NewLocationFragment()
                newLocationFragment.setOnDoneListener(object : LocationFragment.OnDoneListener {
                    override fun onClick(location: Location) {
                        entryViewModel.setPageLocation(location)
                    }
                })
                newLocationFragment.show(childFragmentManager, "location")
            }
        }

        rootView.btnCalendar.setOnClickListener {
            val date = entryViewModel.getPageDate()
            val fragment = DatePickerFragment()
            val args = Bundle()
            // The picker receives the page's current date as its starting value through the DATE
            // argument.
            args.putParcelable(DatePickerFragment.DATE, date)
            fragment.setArguments(args)
            fragment.setCallback(object : DatePickerFragment.Callback {
                override fun onDatePicked(c: Calendar, data: Bundle?) {
                    // Only the picked Calendar is stored; the extra data bundle is ignored.
                    entryViewModel.setPageDate(c)
                }
            })
            fragment.show(childFragmentManager, "datepicker")
        }

        rootView.btnText.setOnClickListener {
            //let's create some text entry item
            val textEditorFragment = NewTextEditorFragment()
            textEditorFragment.setCallback(object : NewTextEditorFragment.Callback {
                override fun onDone(text: String) {
                    Log.i("add new text " + text)
                    // Each confirmed text is passed to the model as a new text item.
                    entryViewModel.addTextItem(text)
                }
            })

            textEditorFragment.show(childFragmentManager, "textEditor")

        }

        rootView.btnImage.setOnClickListener {
            val fragment = GalleryFragment()
            fragment.setCallback(object: GalleryFragment.Callback {
                // The gallery is dismissed here in both outcomes, and on done only after the
                // selected strings have been handed to the model.
                override fun onDone(data: Array<String>) {
                    entryViewModel.addPhotoItem(data)
                    fragment.dismiss()
                }

                override fun onDelete() {
                    fragment.dismiss()
                }
            })
            fragment.show(childFragmentManager, "photoGallery")
        }

        rootView.btnDone.setOnClickListener {

            val page = entryViewModel.page.value
            // A page that is not loaded yet (null) or has zero items shows a toast and returns
            // early, so no loading dialog appears and nothing is written.
            if (page == null || page.itemsCount == 0) {
                Toast.makeText(context, getString(R.string.entry_is_empty), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // Without a loaded journal writeJournal posts ERROR, which dismisses the dialog.
            loadingDialog.show(childFragmentManager, "")
            // The loading dialog stays open until writeStateObserver receives DONE or ERROR.
            entryViewModel.writeJournal()
        }

        // ViewModelProviders.of(this) scopes the model to this fragment, and both observers use
        // the fragment, not its view, as lifecycle owner.
        entryViewModel = ViewModelProviders.of(this).get(EntryViewModel::class.java)
        entryViewModel.pageState.observe(this, pageStateObserver)
        entryViewModel.writeJournalState.observe(this, writeStateObserver)

        childFragmentManager?.let {
            // The adapter receives this fragment so that the advanced menu page can observe with
            // the host's lifecycle.
            rootView.menuPager.adapter = MenuPagerAdapter(it, this)
            rootView.menuPager.addOnPageChangeListener(object:ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                // Page 0 makes tab1 the big dot with a 4dp top margin; any other page makes it the
                // small dot with a 6dp margin and enlarges tab2.
                override fun onPageSelected(position: Int) {
                    if (position == 0) {
                        rootView.tab1.setImageResource(R.drawable.circle_big)
                        (rootView.tab1.layoutParams as ConstraintLayout.LayoutParams).setMargins(0, this@EntryFragment.context!!.resources.getDimension(R.dimen.dim4dp).toInt(), 0,0)
                        rootView.tab2.setImageResource(R.drawable.circle)
                    } else {
                        rootView.tab1.setImageResource(R.drawable.circle)
                        (rootView.tab1.layoutParams as ConstraintLayout.LayoutParams).setMargins(0, this@EntryFragment.context!!.resources.getDimension(R.dimen.dim6dp).toInt(), 0,0)
                        rootView.tab2.setImageResource(R.drawable.circle_big)
                    }
                }

            })
        }
        return rootView
    }

    /**
     * Called by EntryEmptyFragment; it simulates a tap on the image button to open the gallery,
     * and view!! throws if the view has already been destroyed.
     */
    override fun onCreateNewClick() {
        view!!.btnImage.performClick()
    }

    //========================================================================================
    //==== LOADING DIALOG
    private var loadingDialog: LoadingDialog = LoadingDialog()

    //========================================================================================
    //==== MODEL
    private lateinit var entryViewModel : EntryViewModel
    /**
     * Null emissions are skipped; every non-null state rebuilds the content area.
     */
    private val pageStateObserver = Observer<EntryViewModel.PageState> { pageState ->
        Log.i("page state on change $pageState")
        pageState?.let { updateEntryUI(it) }
    }

    /**
     * Each call attaches a fresh instance: EMPTY shows the placeholder, and any other state shows
     * the composer.
     */
    private fun updateEntryUI(pageState: EntryViewModel.PageState) {
        if (pageState == EntryViewModel.PageState.EMPTY) {
            attach(EntryEmptyFragment())
        } else {
            attach(EntryComposeFragment())
        }
    }

    /**
     * DONE closes the dialog, notifies the callback and goes back; ERROR closes the dialog and
     * shows a toast so the user can retry. Other states are ignored.
     */
    private var writeStateObserver = Observer<EntryViewModel.WriteState> { state ->
        state?.apply{
            if (state == EntryViewModel.WriteState.DONE) {
                loadingDialog.dismiss()
                callback?.onDoneClick()
                back()
            }
            if(state == EntryViewModel.WriteState.ERROR) {
                loadingDialog.dismiss()
                showToastMessage(getString(R.string.error_saving_entry))
            }
        }
    }

    private fun showToastMessage(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }

    //========================================================================================
    //==== LIFECYCLE

    override fun getTAG() = "EntryFragment"

    /**
     * The read happens here, after onCreateView has assigned entryViewModel; missing arguments and
     * a missing id both show the same toast and load nothing.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.apply {
            getString(DIARY_ID)?.apply {
                // Inside apply on the String, this is the journal id.
                entryViewModel.readJournal(this)
            } ?: showToastMessage(getString(R.string.journal_id_is_undefined))
        } ?: showToastMessage(getString(R.string.journal_id_is_undefined))
    }

    /**
     * The observers are bound to the fragment's lifecycle, which outlives its view, so they are
     * removed here; the next onCreateView registers them again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        entryViewModel.pageState.removeObserver(pageStateObserver)
        entryViewModel.writeJournalState.removeObserver(writeStateObserver)
    }

    companion object {
        /**
         * Argument key for the journal id that onViewCreated reads.
         */
        const val DIARY_ID = "diaryId"
    }
    //========================================================================================
    //==== MENU PAGE ADAPTER
    class MenuPagerAdapter(fm: FragmentManager, val fragment: AppFragment): FragmentPagerAdapter(fm) {
        /**
         * FragmentPagerAdapter calls getItem only for a position it has no cached fragment for;
         * position 0 is the usage menu and every other position is the advanced menu.
         */
        override fun getItem(position: Int): Fragment {
            return if (position == 0) {
                MenuUsageFragment()
            } else {
                val fragment = MenuAdvancedFragment()
                fragment.setLifeCycleOwner(this.fragment)
                fragment
            }
        }
        override fun getCount(): Int {
            // Fixed at two pages, matching the two indicator dots handled in onPageSelected.
            return 2
        }
    }
}

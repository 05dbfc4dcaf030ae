/*
 * Shows the device gallery in a full-height bottom sheet and returns the chosen image paths
 * through Callback. onCreateView reads the limits and preselected paths from the arguments into
 * GalleryViewModel, starts observing its LiveData and shows a LoadingFragment. It asks for
 * READ_EXTERNAL_STORAGE, and a granted permission starts the load. Each gallery emission swaps a
 * new GridFragment into the same container, and selection counts refresh the remaining-items text.
 * Done, or a cancel with a non-empty selection, sends the selected paths to onDone.
 */
package world.trav.activity.gallery.view

import android.Manifest
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.FragmentTransaction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import cc.jalralix.trav.R
import cc.jalralix.trav.gallery.GalleryImage
import cc.jalralix.trav.gallery.GalleryItem

import com.karumi.dexter.listener.PermissionGrantedResponse

import world.trav.activity.gallery.viewModel.GalleryViewModel
import world.trav.uicomponent.base.LoadingFragment
import world.trav.uicomponent.bottomsheet.FullBottomSheetDialogFragment
import world.trav.util.Log
import world.trav.util.Permission

class GalleryFragment : FullBottomSheetDialogFragment() {
    private var gridFragment: GridFragment? = null
    private lateinit var v: View
    private var callback: Callback? = null
    private lateinit var galleryViewModel: GalleryViewModel
    private var offDate = false
    private var hideSelectMessage = false

    /**
     * Null emissions are ignored, so the loading view stays until a real list arrives.
     */
    private val galleryObserver = Observer<ArrayList<GalleryItem>> { pGallery ->
        Log.i("read gallery return items count " + pGallery?.size)
        if (pGallery != null) {
            showGallery()
        }
    }

    /**
     * Any emission shows the snackbar, whatever its value.
     */
    private val errorObserver = Observer<Exception?> { error ->
        Log.i("observe error")
        showError()
    }

    private val selectedCountObserver = Observer<Int?> { selectedCount ->
        Log.i("observe selected count")
        if (selectedCount != null) {
            updateRemainingMessage(selectedCount)
        }
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /**
     * onDone receives sdcard paths in the order the grid returns them, and onDelete can only fire
     * when paths were preselected.
     */
    interface Callback {
        fun onDone(data: Array<String>)
        fun onDelete()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.i("onCreateView")
        v = inflater.inflate(R.layout.photo_gallery, container, false)
        galleryViewModel = ViewModelProviders.of(this).get(GalleryViewModel::class.java)
        if (arguments != null) {
            // When the key is absent the limit falls back to MAX_ITEM_COUNT (5).
            galleryViewModel.maxItemCount = arguments!!.getInt(MAX_ITEM, MAX_ITEM_COUNT)
            val selectedPaths: Array<String>? = arguments?.getStringArray(SELECTED)
            galleryViewModel.selectedImage = selectedPaths ?: arrayOf()
            offDate = arguments!!.getBoolean(OFF_DATE, false)
            hideSelectMessage = arguments!!.getBoolean(HIDE_SELECT_MESSAGE, false)
        }
        // The activity is the lifecycle owner here, so these observers would outlive this view
        // unless onDestroyView removes them.
        galleryViewModel.gallery.observe(activity!!, galleryObserver)
        galleryViewModel.error.observe(activity!!, errorObserver)
        galleryViewModel.selectedCount.observe(activity!!, selectedCountObserver)
        // This seeds the count from the preselected paths, so with the default limit of 5 and 2
        // paths the remaining text shows "3".
        galleryViewModel.setSelectedCount(galleryViewModel.selectedImage.size)

        // The delete button only makes sense when something was preselected, so it is hidden
        // otherwise.
        if (galleryViewModel.selectedImage.isEmpty()) {
            v.findViewById<ImageView>(R.id.btnDelete).visibility = View.GONE
        } else {
            v.findViewById<ImageView>(R.id.btnDelete).setOnClickListener {
                callback?.onDelete()
            }
        }

        v.findViewById<ImageView>(R.id.btnDone).setOnClickListener {
            val selectedPaths: ArrayList<String> = arrayListOf()
            val selected = gridFragment?.getSelected() ?: arrayListOf()
            for (item in selected) {
                // The cast throws ClassCastException if the grid returns anything other than a
                // GalleryImage.
                val image = item as GalleryImage
                selectedPaths.add(image.sdcardPath)
            }
            callback?.onDone(selectedPaths.toTypedArray())
        }

        // The loading view fills the same container that showGallery later replaces with the grid.
        childFragmentManager
            .beginTransaction()
            .replace(R.id.fragment, LoadingFragment())
            .commit()


        // Loading starts only from the granted callback.
        Permission.check(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            object : Permission.Callback {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    Log.i("read gallery")
                    readGallery()
                }
            })

        return v
    }

    private fun readGallery() {
        galleryViewModel.loadGallery(false)
    }

    private fun showGallery() {
        // Each emission builds a fresh grid, and the field always points to the latest one for the
        // done and cancel handlers.
        gridFragment = GridFragment()
        val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment, gridFragment!!)
            .commit()
    }

    private fun updateRemainingMessage(selected: Int) {
        val textView = v.findViewById<TextView>(R.id.remaining)
        // No clamping is applied: a limit of 5 with 2 selected gives "3".
        textView.text = getString(
            R.string.remaining,
            (galleryViewModel.maxItemCount - selected).toString()
        )
    }

    private fun showError() {
        Snackbar.make(v.findViewById(R.id.btnDone), "Error reading gallery", Snackbar.LENGTH_LONG)
            .show()
    }

    companion object {
        const val MAX_ITEM_COUNT = 5
        const val MAX_ITEM = "maxItem"
        const val SELECTED = "selected"
        const val OFF_DATE = "offDate"
        const val HIDE_SELECT_MESSAGE = "hideSelectMessage"
    }

    /**
     * Dismissing the sheet with a selection goes through the done button's listener, so onDone
     * gets the same paths as a tap would give. With no grid yet or nothing selected, the sheet
     * just cancels.
     */
    override fun onCancel(dialog: DialogInterface?) {
        if(gridFragment != null && gridFragment!!.getSelected().isNotEmpty()){
            v.findViewById<ImageView>(R.id.btnDone).performClick()
        }
        super.onCancel(dialog)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.i("onDestroyView")
        galleryViewModel.gallery.removeObserver(galleryObserver)
        galleryViewModel.error.removeObserver(errorObserver)
        galleryViewModel.selectedCount.removeObserver(selectedCountObserver)
    }

}

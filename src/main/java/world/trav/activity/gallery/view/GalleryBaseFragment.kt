/*
 * Abstract bottom-sheet fragment for picking device images. onCreateView copies its arguments into
 * GalleryViewModel (the maximum count and preselected paths), subscribes three observers and shows
 * a loading child fragment. Once READ_EXTERNAL_STORAGE is granted, it asks the view model to load,
 * and a non-null gallery result replaces the loader with a GridFragment. The Done button passes
 * the selected sdcard paths to OnDoneCallback, the Delete button calls OnDeleteCallback, and both
 * then dismiss the sheet.
 */
package world.trav.activity.gallery.view

import android.Manifest
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.Snackbar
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

abstract class GalleryBaseFragment : FullBottomSheetDialogFragment() {
    private lateinit var galleryViewModel: GalleryViewModel
    private lateinit var v: View
    private var gridFragment: GridFragment? = null
    private var onDoneCallback: OnDoneCallback? = null
    private var onDeleteCallback: OnDeleteCallback? = null
    private var offDate = false
    private var hideSelectMessage = false

    companion object {
        const val MAX_ITEM = "maxItem"
        const val SELECTED = "selected"
        const val OFF_DATE = "offDate"
        const val HIDE_SELECT_MESSAGE = "hideSelectMessage"
        const val MAX_ITEM_COUNT = 5
    }

    interface OnDoneCallback {
        fun onClick(data: Array<String>)
    }

    interface OnDeleteCallback {
        fun onClick()
    }

    fun setOnDoneClick(callback: OnDoneCallback) {
        onDoneCallback = callback
    }

    fun setOnDeleteClick(callback: OnDeleteCallback) {
        onDeleteCallback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i("onCreateView")
        val v = inflater.inflate(R.layout.photo_gallery, container, false)
        this.v = v
        //初始化某个范围内的某种 ViewModel 实例
        galleryViewModel = ViewModelProviders.of(this).get(GalleryViewModel::class.java)
        if (arguments != null) {
            val b = arguments
            // Falls back to MAX_ITEM_COUNT (5) when MAX_ITEM is absent; a missing SELECTED array
            // becomes empty, so the count below starts at 0.
            galleryViewModel.maxItemCount = b!!.getInt(MAX_ITEM, MAX_ITEM_COUNT)
            galleryViewModel.selectedImage = b.getStringArray(SELECTED) ?: arrayOf()
            offDate = b.getBoolean(OFF_DATE, false)
            hideSelectMessage = b.getBoolean(HIDE_SELECT_MESSAGE, false)
        }
        galleryViewModel.gallery.observe(activity!!, galleryObserver)
        galleryViewModel.error.observe(activity!!, errorObserver)
        galleryViewModel.selectedCount.observe(activity!!, selectedCountObserver)

        // Seeds the selected count from the preselected paths so the remaining text shows before
        // any tap, e.g. maxItem 5 with 2 preselected shows 3.
        galleryViewModel.setSelectedCount(galleryViewModel.selectedImage.size)

        //initial view
        v.findViewById<ImageView>(R.id.btnDelete).setOnClickListener {
            onDeleteCallback?.onClick()
            dismiss()
        }
        v.findViewById<ImageView>(R.id.btnDone).setOnClickListener {
            onDoneCallback?.onClick(getSelected())
            dismiss()
        }
        // The loading placeholder fills the child container until galleryObserver swaps in the
        // grid.
        childFragmentManager.beginTransaction()
                .replace(R.id.fragment, LoadingFragment())
                .commit()

        //checkPermission and read gallery
        Permission.check(this, Manifest.permission.READ_EXTERNAL_STORAGE, object : Permission.Callback {
            override fun onPermissionGranted(response: PermissionGrantedResponse) {
                Log.i("read gallery")
                readGallery()
            }
        })
        return v
    }

    /**
     * Returns an empty array before the grid exists; each selected item is cast to GalleryImage,
     * so a selected item of another GalleryItem type throws ClassCastException.
     */
    fun getSelected(): Array<String> {
        val paths = ArrayList<String>()
        gridFragment?.let {
            for (i in it.getSelected()) {
                paths.add((i as GalleryImage).sdcardPath)
            }
        }
        return paths.toTypedArray()
    }

    private val galleryObserver = object : Observer<ArrayList<GalleryItem>> {
        //android.arch.lifecycle.LiveData.observe(), add或是change data都会call此event
        override fun onChanged(items: ArrayList<GalleryItem>?) {
            Log.i("read gallery return items count " + items?.size)
            // A null list is ignored, while any non-null list, even an empty one, creates a new
            // GridFragment that replaces whatever is in the container.
            items?.let {
                showGallery()
            }
        }
    }
    private val errorObserver = object : Observer<Exception> {
        //android.arch.lifecycle.LiveData.observe()
        override fun onChanged(t: Exception?) {
            Log.i("observe error")
            showError()
        }
    }
    private val selectedCountObserver = object : Observer<Int> {
        override fun onChanged(t: Int?) {
            Log.i("observe selected count")
            t?.let {
                updateRemainingMessage(it)
            }
        }
    }

    fun readGallery() {
        galleryViewModel.loadGallery(false)
    }

    private fun showGallery() {
        gridFragment = GridFragment()
        childFragmentManager.beginTransaction()
                .replace(R.id.fragment, gridFragment!!)
                .commit()
    }

    private fun updateRemainingMessage(selectedCount: Int) {
        // Remaining is maxItemCount minus selectedCount, formatted into R.string.remaining; e.g. 5
        // and 2 gives "3".
        v.findViewById<TextView>(R.id.remaining).text = getString(R.string.remaining, (galleryViewModel.maxItemCount - selectedCount).toString())
    }

    private fun showError() {
        Snackbar.make(v.findViewById(R.id.btnDone), "Error reading gallery", Snackbar.LENGTH_LONG).show()
    }

    /**
     * Cancelling with a non-empty grid selection acts like pressing Done, so the selection still
     * reaches OnDoneCallback; with no grid or nothing selected, it only cancels.
     */
    override fun onCancel(dialog: DialogInterface?) {
        when (gridFragment) {
            null -> {
            }
            else -> {
                if (gridFragment!!.getSelected().size != 0)
                    v.findViewById<ImageView>(R.id.btnDone).performClick()
            }
        }
        super.onCancel(dialog)
    }

    /**
     * The observers are registered against the activity, which outlives this view, so they are
     * removed here; otherwise they would keep calling into a fragment whose view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        Log.i("onDestroyView")
        galleryViewModel.gallery.removeObserver(galleryObserver)
        galleryViewModel.error.removeObserver(errorObserver)
        galleryViewModel.selectedCount.removeObserver(selectedCountObserver)
    }
}

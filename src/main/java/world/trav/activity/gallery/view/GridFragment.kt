/*
 * Shows the gallery list held by a shared GalleryViewModel as a three-column grid and toggles
 * image selection on tap. onCreate gets the view model from the parent fragment. onCreateView
 * builds the grid only if the gallery is already loaded. onItemClick flips an image's flag and
 * keeps the view model's count in step.
 */
package world.trav.activity.gallery.view

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cc.jalralix.trav.R
import cc.jalralix.trav.gallery.GalleryAct
import cc.jalralix.trav.gallery.GalleryImage
import cc.jalralix.trav.gallery.GalleryItem
import world.trav.activity.gallery.viewModel.GalleryViewModel
import world.trav.util.Log

class GridFragment : Fragment(), GridAdapter.Callback {
    private var adapter: GridAdapter? = null
    private var galleryViewModel: GalleryViewModel? = null
    /**
     * Once onCreateView runs, this is the same list instance as the view model's gallery value.
     * onItemClick indexes it by adapter position, so it relies on the adapter holding items in
     * this order.
     */
    private var galleryItems: ArrayList<GalleryItem> = ArrayList()

    override fun onItemClick(position: Int) {
        Log.i("onItemClick")

        val item = galleryItems[position]
        // Only images react to taps; header entries are ignored.
        if (item is GalleryImage)
            if(item.isSelected) {
                item.isSelected = false
                adapter?.notifyItemChanged(position)
                galleryViewModel?.decreaseSelectedCount()
                Log.i("deselect")
            } else {
                // A null count or a missing view model reads as 0. With maxItemCount 5 and a count
                // of 5 the tap is ignored, and with no view model the limit of 0 blocks every
                // selection.
                if ((galleryViewModel?.selectedCount?.value ?: 0) >= (galleryViewModel?.maxItemCount ?: 0)) {
                    Log.i("hit max");
                    return
                }
                item.isSelected = true
                adapter?.notifyItemChanged(position)
                galleryViewModel?.increaseSelectedCount()
                Log.i("select")
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("child onCreate")

        if (activity == null) throw IllegalStateException("activity not exist")

        // The view model is scoped to the parent fragment, so this fragment must be hosted as a
        // child fragment or the !! throws. Fragments under the same parent share this instance.
        galleryViewModel = ViewModelProviders.of(getParentFragment()!!).get(GalleryViewModel::class.java)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.photo_gallery_recycler_view, container, false)

        Log.i("child onCreateView")


        // If no gallery has been posted yet, nothing is attached and the adapter stays null. Taps
        // then never arrive and getSelected returns an empty list.
        galleryViewModel?.gallery?.value?.also {
            val context: Context = getContext()!!
            adapter = GridAdapter(context, this)
            adapter!!.setMultiplePick(true)

            val layoutManager = GridLayoutManager(context, 3)
            // header rows (view type 1) span the whole grid width
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return when (adapter?.getItemViewType(position)) {
                        1 -> 3
                        else -> 1
                    }
                }
            }

            root.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
            root.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(GalleryAct.GridSpacingItemDecoration(3, 2, true))
            root.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

            galleryItems = it
            adapter?.addAll(it)
        }


        return root
    }

    fun getSelected(): ArrayList<GalleryItem> {
        return adapter?.selected ?: ArrayList()
    }

}

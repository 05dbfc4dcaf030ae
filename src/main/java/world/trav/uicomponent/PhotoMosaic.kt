/*
 * Arranges two to six photos as a mosaic in a RecyclerView, with tile spans, tile gaps and image
 * loading each chosen by photo count. The companion init reads the adapter's item count once and
 * uses that single number to pick both a GridLayoutManager subclass from LayoutManager and a
 * matching spacing decoration from ItemDecorationManager, so the two tables must stay in step for
 * each count. Adapter binds each path string through Glide into the image view held by ViewHolder,
 * and AdapaterBase supplies the shared row inflation. Any other count falls back to a plain
 * vertical list with no spacing.
 */
package world.trav.uicomponent

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import cc.jalralix.trav.R

import com.bumptech.glide.Glide

import java.util.ArrayList

@Deprecated("use PhotoMosaicView instead")
open class PhotoMosaic {

    /**
     * Each grid's row width is its span count, and each item's span size is how many of those
     * columns it fills, so a span size equal to the span count makes a full-width row.
     */
    class LayoutManager {
        /**
         * Two columns with each item one column wide, so two photos sit side by side in a single
         * row.
         */
        internal class Grid2 (context: Context) : GridLayoutManager(context, 2) {
            init {
                spanSizeLookup = object : SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return 1
                    }
                }
            }
        }

        /**
         * Same two-column, one-span setup as Grid2, so four photos wrap into a 2 by 2 grid.
         */
        internal class Grid4(context: Context) : GridLayoutManager(context, 2) {
            init {
                spanSizeLookup = object : SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return 1
                    }
                }
            }
        }

        /**
         * Four columns where position 0 spans all 4 and later positions span 2, so for three
         * photos one wide tile sits above two half-width tiles.
         */
        internal class Grid16(context: Context) : GridLayoutManager(context, 4) {
            init {
                spanSizeLookup = object : SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return if (position == 0) 4 else 2
                    }
                }
            }
        }

        /**
         * Six columns where positions 0 and 1 span 3 (two halves) and the rest span 2 (thirds), so
         * five photos form a row of two above a row of three.
         */
        internal class Grid36_5(context: Context) : GridLayoutManager(context, 6) {
            init {
                spanSizeLookup = object : SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return if (position < 2) 3 else 2
                    }
                }
            }
        }

        /**
         * Like Grid36_5 but position 5 spans all 6 columns, so the sixth photo gets a full-width
         * row under the two-then-three rows.
         */
        internal class Grid36_6(context:Context) : GridLayoutManager(context, 6) {
            init {
                spanSizeLookup = object : SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return if (position < 2) 3 else if (position < 5) 2 else 6
                    }
                }
            }
        }

        // Fallback for item counts outside 2..6
        private class Grid1(context: Context) : LinearLayoutManager(context)


        companion object {
            /**
             * The count is read once here, so a layout chosen for one count stays in place if the
             * data later grows or shrinks. For example, 3 selects Grid16, not a three-column grid,
             * and 1, 0 or 7 all select Grid1.
             */
            fun init(context: Context, itemCount: Int): RecyclerView.LayoutManager {
                return when (itemCount) {
                    2 -> PhotoMosaic.LayoutManager.Grid2(context)
                    3 -> PhotoMosaic.LayoutManager.Grid16(context)
                    4 -> PhotoMosaic.LayoutManager.Grid4(context)
                    5 -> PhotoMosaic.LayoutManager.Grid36_5(context)
                    6 -> PhotoMosaic.LayoutManager.Grid36_6(context)
                    else -> PhotoMosaic.LayoutManager.Grid1(context)
                }
            }
        }
    }

    /**
     * Item Decorations adding spacing between mosaic tiles, chosen by item count.
     */
    class ItemDecorationManager {
        /**
         * Sets no offsets, so the fallback list has no gaps between photos.
         */
        private class Decoration1 : RecyclerView.ItemDecoration()

        /**
         * Puts 2 px on the inner edge of each of the two side-by-side tiles, so the visible gap
         * between them is 4 px. Offsets from getItemOffsets are in pixels, not dp.
         */
        private class Decoration2 : RecyclerView.ItemDecoration() {
            private val space: Int = 2

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Positions other than those tested leave outRect as it was passed in, which
                // includes the no-position value returned for a view being removed.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = 0
                    outRect.right = space
                    outRect.top = 0
                    outRect.bottom = 0
                }
                if (parent.getChildAdapterPosition(view) == 1) {
                    outRect.left = space
                    outRect.right = 0
                    outRect.top = 0
                    outRect.bottom = 0
                }
            }
        }

        /**
         * Matches Grid16: the wide top tile gets bottom space only, and the two lower tiles get
         * top space plus space on the edge they share.
         */
        private class Decoration3 : RecyclerView.ItemDecoration() {
            private val space: Int = 2

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = 0
                    outRect.right = 0
                    outRect.top = 0
                    outRect.bottom = space
                }
                if (parent.getChildAdapterPosition(view) == 1) {
                    outRect.left = 0
                    outRect.right = space
                    outRect.top = space
                    outRect.bottom = 0
                }
                if (parent.getChildAdapterPosition(view) == 2) {
                    outRect.left = space
                    outRect.right = 0
                    outRect.top = space
                    outRect.bottom = 0
                }
            }
        }

        /**
         * Matches the 2 by 2 grid from Grid4: each tile is padded only on the sides that face
         * another tile, so outer edges stay flush with the list.
         */
        private class Decoration4 : RecyclerView.ItemDecoration() {
            private val space: Int = 2

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = 0
                    outRect.right = space
                    outRect.top = 0
                    outRect.bottom = space
                }
                if (parent.getChildAdapterPosition(view) == 1) {
                    outRect.left = space
                    outRect.right = 0
                    outRect.top = 0
                    outRect.bottom = space
                }
                if (parent.getChildAdapterPosition(view) == 2) {
                    outRect.left = 0
                    outRect.right = space
                    outRect.top = space
                    outRect.bottom = 0
                }
                if (parent.getChildAdapterPosition(view) == 3) {
                    outRect.left = space
                    outRect.right = 0
                    outRect.top = space
                    outRect.bottom = 0
                }
            }
        }

        /**
         * Matches Grid36_5: the top pair is padded like Grid4's top row, and in the row of three
         * the middle tile (position 3) gets space on both sides because it has neighbours left and
         * right.
         */
        private class Decoration5 : RecyclerView.ItemDecoration() {
            private val space: Int = 2

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = 0
                    outRect.right = space
                    outRect.top = 0
                    outRect.bottom = space
                }
                if (parent.getChildAdapterPosition(view) == 1) {
                    outRect.left = space
                    outRect.right = 0
                    outRect.top = 0
                    outRect.bottom = space
                }
                if (parent.getChildAdapterPosition(view) == 2) {
                    outRect.left = 0
                    outRect.right = space
                    outRect.top = space
                    outRect.bottom = 0
                }
                if (parent.getChildAdapterPosition(view) == 3) {
                    outRect.left = space
                    outRect.right = space
                    outRect.top = space
                    outRect.bottom = 0
                }
                if (parent.getChildAdapterPosition(view) == 4) {
                    outRect.left = space
                    outRect.right = 0
                    outRect.top = space
                    outRect.bottom = 0
                }
            }
        }

        /**
         * Same as Decoration5 for positions 0 to 4, with the full-width sixth tile from Grid36_6
         * padded on top only.
         */
        private class Decoration6 : RecyclerView.ItemDecoration() {
            private val space: Int = 2

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = 0
                    outRect.right = space
                    outRect.top = 0
                    outRect.bottom = space
                }
                if (parent.getChildAdapterPosition(view) == 1) {
                    outRect.left = space
                    outRect.right = 0
                    outRect.top = 0
                    outRect.bottom = space
                }
                if (parent.getChildAdapterPosition(view) == 2) {
                    outRect.left = 0
                    outRect.right = space
                    outRect.top = space
                    outRect.bottom = 0
                }
                if (parent.getChildAdapterPosition(view) == 3) {
                    outRect.left = space
                    outRect.right = space
                    outRect.top = space
                    outRect.bottom = 0
                }
                if (parent.getChildAdapterPosition(view) == 4) {
                    outRect.left = space
                    outRect.right = 0
                    outRect.top = space
                    outRect.bottom = 0
                }
                if (parent.getChildAdapterPosition(view) == 5) {
                    outRect.left = 0
                    outRect.right = 0
                    outRect.top = space
                    outRect.bottom = 0
                }
            }
        }

        companion object {
            /**
             * Uses the same count-to-shape table as LayoutManager.init, so a layout and a
             * decoration picked for the same count agree on which positions are neighbours.
             */
            fun init(itemCount: Int): RecyclerView.ItemDecoration {
                return when (itemCount) {
                    2 -> PhotoMosaic.ItemDecorationManager.Decoration2()
                    3 -> PhotoMosaic.ItemDecorationManager.Decoration3()
                    4 -> PhotoMosaic.ItemDecorationManager.Decoration4()
                    5 -> PhotoMosaic.ItemDecorationManager.Decoration5()
                    6 -> PhotoMosaic.ItemDecorationManager.Decoration6()
                    else -> PhotoMosaic.ItemDecorationManager.Decoration1()
                }
            }
        }
    }

    interface Callback {
        fun onItemClick(position: Int, paths: Array<String>)
    }

    // Base ViewHolder Class
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Looked up once per holder at creation, so binding does not search the view tree again.
         * The inflated row layout must contain a view with this id.
         */
        val imageView: ImageView = view.findViewById<ImageView>(R.id.imageView)
    }

    //-----------------------------------------------------------
    // RecyclerView Setup Base Adapter
    //-----------------------------------------------------------
    abstract class AdapaterBase : RecyclerView.Adapter<PhotoMosaic.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoMosaic.ViewHolder {
            // attachToRoot is false because RecyclerView attaches the holder's view itself;
            // passing parent still lets the row's layout params be resolved against the
            // RecyclerView.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.staggered_layout, parent, false)
            return PhotoMosaic.ViewHolder(view)
        }
    }

    /**
     * Simple Adapter for Staggered RecyclerView WithImage List
     *
     * @param context context for Glide
     * @param data   photo paths
     */
    class Adapter(private var context: Context, var data: ArrayList<String>) : PhotoMosaic.AdapaterBase() {

        /**
         * Reads data.size on each call, so the count tracks the list, while the layout and
         * decoration keep the count they were built with.
         */
        override fun getItemCount(): Int = data.size

        override fun onBindViewHolder(holder: PhotoMosaic.ViewHolder, position: Int) {
            val s = data[position]
            // centerCrop fills the tile by cropping instead of letter-boxing, and crossFade fades
            // the image in. Loading into the same ImageView on a recycled holder replaces that
            // view's earlier request.
            Glide.with(context).load(s).centerCrop().crossFade().into(holder.imageView)
        }
    }

    companion object {
        /**
         * Layout resource id for a screen holding the mosaic's RecyclerView, exposed as a constant
         * for callers to inflate.
         */
        const val RECYCLER_VIEW = R.layout.content_staggered_recycler_view

        /**
         * having a data link to recyclerView.
         * set layoutManager, itemDecoration, adapter.
         * @param context context for the layout manager
         * @param recyclerView target recycler view
         * @param adapter simple adapter for staggered recyclerView
         */
        fun init(context: Context, recyclerView: RecyclerView, adapter: RecyclerView.Adapter<PhotoMosaic.ViewHolder>) {
            recyclerView.adapter = adapter
            // The layout manager and the decoration below are both chosen from the count the
            // adapter reports at this moment, so the adapter must already hold its full list
            // before init is called.
            recyclerView.layoutManager = PhotoMosaic.LayoutManager.init(context, adapter.itemCount)
            // addItemDecoration appends rather than replaces, so calling init again on the same
            // RecyclerView stacks a second set of offsets on top of the first.
            recyclerView.addItemDecoration(PhotoMosaic.ItemDecorationManager.init(adapter.itemCount))
        }
    }

}

/*
 * Shows a list of image paths as a photo mosaic inside a RecyclerView. init wraps the list in
 * Adapter, then picks a layout manager and an item decoration from the item count at that moment,
 * so the grid shape and the gaps between cells belong to the same arrangement. Adapter loads each
 * path into a cell with Glide. A tap is sent back through the view's Callback with the tapped
 * position and the whole list. Counts other than 1 to 6 fall back to a single-column list with no
 * gaps.
 */
package world.trav.uicomponent

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import cc.jalralix.trav.R

import com.bumptech.glide.Glide

open class PhotoMosaicView(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {
    /**
     * Set by both setCallback and init. The click listener in Adapter reads it from the item's
     * parent view; as a nested class, Adapter can reach this private field.
     */
    private lateinit var callback: Callback

    interface Callback {
        fun onItemClick(position: Int, paths: Array<String>)
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /**
     * Order matters: adapter must be assigned first, because both the layout manager and the
     * decoration read adapter!!.itemCount. The layout is chosen from the size of data at this call
     * only. Items added to the list later do not change the grid shape.
     */
    fun init(data: ArrayList<String>, callback: Callback) {
        this.callback = callback
        adapter = Adapter(context, data)
        layoutManager = LayoutManager.init(context, adapter!!.itemCount)
        addItemDecoration(ItemDecorationManager.init(adapter!!.itemCount))
    }

    /**
     * Every view type inflates the same staggered_layout cell, so the cell size comes only from
     * the span lookup and the decoration.
     */
    abstract class AdapterBase : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.staggered_layout, parent, false)
            return ViewHolder(view)
        }
    }

    /**
     * Keeps a reference to the caller's list rather than a copy. getItemCount and the click
     * handler both see later changes to it.
     */
    class Adapter(private var context: Context, var data: ArrayList<String>) : AdapterBase() {
        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val s = data[position]
            // The listener is replaced on every bind. It reads holder.adapterPosition when the tap
            // happens, not the position it was bound with. If the item view's parent is not a
            // PhotoMosaicView, the tap is ignored. Each tap builds a new array from the current
            // list.
            holder.view.setOnClickListener { v ->
                (v.parent as? PhotoMosaicView)?.callback?.onItemClick(holder.adapterPosition, data.toTypedArray())
            }
            // centerCrop fills the whole cell whatever its aspect ratio, so every cell in the
            // mosaic is covered.
            Glide.with(context)
                    .load(s)
                    .centerCrop()
                    .crossFade()
                    .into(holder.imageView)
        }
    }

    /**
     * The image view is looked up once, when the holder is created. The inflated layout must
     * contain R.id.imageView.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById<ImageView>(R.id.imageView)
    }

    class LayoutManager {
        companion object {
            /**
             * Maps the item count to a span arrangement. Example with 5 items: Grid36_5 uses 6
             * spans; items 0 and 1 take 3 each (two halves on row one), and items 2 to 4 take 2
             * each (three thirds on row two). Keep this in step with ItemDecorationManager.init,
             * whose offsets assume the same rows.
             */
            fun init(context: Context, itemCount: Int): RecyclerView.LayoutManager {
                return when (itemCount) {
                    1 -> Grid1(context)
                    2 -> Grid2(context)
                    3 -> Grid16(context)
                    4 -> Grid4(context)
                    5 -> Grid36_5(context)
                    6 -> Grid36_6(context)
                    else -> Grid1(context)
                }
            }
        }

        /**
         * Vertical list, one full-width item per row. It serves the single-photo case and any
         * count outside 1 to 6.
         */
        private class Grid1(context: Context) : LinearLayoutManager(context)

        /**
         * Two spans with one span per item, so items 0 and 1 sit side by side in one row.
         */
        internal class Grid2(context: Context) : GridLayoutManager(context, 2) {
            init {
                spanSizeLookup = object : SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return 1
                    }
                }
            }
        }

        /**
         * Two spans with one span per item, so four items wrap into a 2 by 2 grid.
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
         * Four spans: item 0 takes all 4 and fills row one, then items 1 and 2 take 2 each and
         * share row two as halves.
         */
        internal class Grid16(context: Context) : GridLayoutManager(context, 4) {
            init {
                spanSizeLookup = object : SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        if (position == 0) {
                            return 4
                        } else {
                            return 2
                        }
                    }
                }
            }
        }

        internal class Grid36_5(context: Context) : GridLayoutManager(context, 6) {
            init {
                spanSizeLookup = object : SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        if (position < 2) {
                            return 3
                        } else {
                            return 2
                        }
                    }
                }
            }
        }

        /**
         * Six spans: items 0 and 1 take 3 each (halves), items 2 to 4 take 2 each (thirds), and
         * item 5 takes all 6 as a full-width last row.
         */
        internal class Grid36_6(context: Context) : GridLayoutManager(context, 6) {
            init {
                spanSizeLookup = object : SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        if (position < 2) {
                            return 3
                        } else if (position < 5) {
                            return 2
                        } else {
                            return 6
                        }
                    }
                }
            }
        }
    }

    class ItemDecorationManager {
        companion object {
            /**
             * Chooses the gap pattern for the same counts as LayoutManager.init. Any other count
             * gets no offsets.
             */
            fun init(itemCount: Int): RecyclerView.ItemDecoration {
                return when (itemCount) {
                    1 -> Decoration1()
                    2 -> Decoration2()
                    3 -> Decoration3()
                    4 -> Decoration4()
                    5 -> Decoration5()
                    6 -> Decoration6()
                    else -> Decoration1()
                }
            }
        }

        /**
         * Adds no offsets, so a single image or a plain list runs edge to edge.
         */
        private class Decoration1 : RecyclerView.ItemDecoration()

        private class Decoration2 : RecyclerView.ItemDecoration() {
            /**
             * Offsets are in pixels. Two neighbours each give 2, so most gutters come to 4 px.
             */
            private val space = 2

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Positions that match no branch, including NO_POSITION for a view being removed,
                // keep the zero insets RecyclerView starts each decoration with.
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

        private class Decoration3 : RecyclerView.ItemDecoration() {
            private val space = 2

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Item 0 is the full-width top row: a bottom gap of 2 meets the top gap of 2 on
                // items 1 and 2, making a 4 px horizontal gutter.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = 0
                    outRect.right = 0
                    outRect.top = 0
                    outRect.bottom = space
                }
                // Items 1 and 2 share row two. Right 2 on item 1 plus left 2 on item 2 gives a 4
                // px vertical gutter between them.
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

        private class Decoration4 : RecyclerView.ItemDecoration() {
            private val space = 2

            /**
             * 2 by 2 grid: the left column gets right 2 and the right column gets left 2. The top
             * row gets bottom 2 and the bottom row gets top 2, so both gutters are 4 px and the
             * outer edges stay flush.
             */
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

        private class Decoration5 : RecyclerView.ItemDecoration() {
            private val space = 2

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Items 0 and 1 are the half-width top row, split by 2 + 2 = 4 px. Their bottom 2
                // meets the top 2 of row two.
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
                    outRect.bottom = space
                }
                // Item 3 is the middle third. A 1 px inset on each side gives 2 + 1 = 3 px gutters
                // to item 2 and to item 4.
                if (parent.getChildAdapterPosition(view) == 3) {
                    outRect.left = 1
                    outRect.right = 1
                    outRect.top = space
                    outRect.bottom = 0
                }
                if (parent.getChildAdapterPosition(view) == 4) {
                    outRect.left = space
                    outRect.right = 0
                    outRect.top = space
                    outRect.bottom = space
                }
            }
        }

        private class Decoration6 : RecyclerView.ItemDecoration() {
            private val space = 2

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Items 0 and 1 are the half-width top row, split by a 4 px gutter and each given
                // bottom 2 toward the thirds row.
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
                // Middle third: 2 px on both sides meets item 2's right 2 and item 4's left 2,
                // giving 4 px gutters.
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
                // Item 5 is the full-width bottom row. Items 2 to 4 have bottom 0, so only this
                // top 2 separates it from the row above.
                if (parent.getChildAdapterPosition(view) == 5) {
                    outRect.left = 0
                    outRect.right = 0
                    outRect.top = space
                    outRect.bottom = 0
                }
            }

        }
    }
}

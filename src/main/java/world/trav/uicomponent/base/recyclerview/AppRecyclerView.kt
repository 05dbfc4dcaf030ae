/*
 * Renders an optional header, the caller's content items and an optional footer, all held in one
 * list that the nested adapter displays. init stores the header and footer callbacks and the
 * title, builds the list through setContent, then creates the adapter on that list and sets a
 * vertical linear layout. Later edits change the list and send the matching adapter notifications.
 * Each item's type is also the layout resource that gets inflated for it.
 */
package world.trav.uicomponent.base.recyclerview

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cc.jalralix.trav.R

abstract class AppRecyclerView(context: Context, attr: AttributeSet) : RecyclerView(context, attr) {
    private var headerBindingCallback: BindingCallback? = null
    private var footerBindingCallback: BindingCallback? = null
    private var title: String = ""
    /**
     * After init the adapter holds this same list object, so in-place edits here reach it; a
     * replaced list reaches it only through refreshAdapter.
     */
    protected var items: ArrayList<RecyclerItem> = ArrayList()

    abstract class RecyclerItem {
        // Must be a layout resource id, because onCreateViewHolder inflates the view type
        // directly.
        abstract val type: Int
    }

    abstract class DataHolder

    interface BindingCallback {
        fun onBindView(view: View)
    }

    fun interface DataBindingCallback {
        fun onBindView(data: DataHolder, view: View, position: Int, actionCallback: AdapterActionCallback?)
    }

    interface AdapterActionCallback {
        fun onItemClick(position: Int, dataHolder: DataHolder)
    }

    interface TitleBindingCallback {
        fun onBind(): String
    }

    class Adapter(private var items: List<RecyclerItem>, private val actionCallback: AdapterActionCallback?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var titleBinding: TitleBindingCallback? = null

        fun setTitleBindingCallback(callback: TitleBindingCallback) {
            this.titleBinding = callback
        }

        fun setItems(items: List<RecyclerItem>) {
            this.items = items
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Header rows take their title text from the title callback on every bind, so the header
         * layout needs a TextView with id title.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[holder.adapterPosition]
            if (item is HeaderItem) {
                holder.itemView.findViewById<TextView>(R.id.title).text = titleBinding?.onBind()
                item.callback?.onBindView(holder.itemView)
            }
            if (item is ContentItem) {
                item.callback.onBindView(item.data, holder.itemView, holder.adapterPosition, actionCallback)
            }
            if (item is FooterItem) {
                item.callback?.onBindView(holder.itemView)
            }
        }

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
    }

    open class HeaderItem(override val type: Int = R.layout.fragment_header, val callback: BindingCallback? = null) : RecyclerItem()

    class ContentItem(override val type: Int, val data: DataHolder, val callback: DataBindingCallback) : RecyclerItem()

    open class FooterItem(override val type: Int = R.layout.fragment_footer, val callback: BindingCallback? = null) : RecyclerItem()

    /**
     * Positions include the header row. Later rows are rebound as well, since content callbacks
     * receive their position only at bind time.
     */
    fun removeItem(position: Int, updateAdapterAfterRemove: Boolean = true) {
        this.items.removeAt(position)
        if (updateAdapterAfterRemove) {
            adapter?.let {
                it.notifyItemRemoved(position)
                it.notifyItemRangeChanged(position, adapter!!.itemCount)
            }
        }
    }

    /**
     * setTitle runs before any adapter exists, so here it only stores the title. setContent must
     * fill items before createAdapter hands that list over.
     */
    open fun init(title: String, contentItem: Array<ContentItem>, headerBindingCallback: BindingCallback? = null, footerBindingCallback: BindingCallback? = null, actionCallback: AdapterActionCallback? = null) {
        this.headerBindingCallback = headerBindingCallback
        this.footerBindingCallback = footerBindingCallback
        this.setTitle(title)

        // init content
        setContent(contentItem)
        adapter = createAdapter(items, actionCallback)
        this.tag = actionCallback

        // set the layout
        layoutManager = LinearLayoutManager(context)
    }

    private fun createAdapter(content: List<RecyclerItem>, adapterActionCallback: AdapterActionCallback?): Adapter {
        val adapter = Adapter(content, adapterActionCallback)
        // The title is read from this view at bind time rather than copied, so later setTitle
        // calls reach the header.
        adapter.setTitleBindingCallback(object : TitleBindingCallback {
            override fun onBind(): String {
                return title
            }
        })
        return adapter
    }

    /**
     * Assigns a new list without telling the adapter, so after init follow it with refreshAdapter.
     * hasHeader and hasFooter decide whether the content is wrapped.
     */
    open fun setContent(content: Array<ContentItem>): ArrayList<RecyclerItem> {
        this.items = ArrayList()
        if (hasHeader()) this.items.add(getHeaderItem())
        this.items.addAll(content)

        if (hasFooter()) this.items.add(getFooterItem())

        return this.items
    }

    fun refreshAdapter() {
        adapter?.let {
            (adapter as Adapter).setItems(items)
            adapter!!.notifyDataSetChanged()
        }
    }

    fun updateContent(content: ContentItem, index: Int) {
        // index counts the header, so the first content item sits at 1 when a header exists.
        items[index] = content
        adapter!!.notifyItemChanged(index)
    }

    fun insertContent(content: ContentItem) {
        // Keeps the footer last. With a header, three contents and a footer (size 5), the new item
        // goes to index 4 and the footer moves to 5.
        val index: Int = if (items.lastOrNull() is FooterItem) items.size - 1 else items.size
        items.add(index, content)
        adapter!!.notifyItemInserted(index)
        adapter!!.notifyItemChanged(index - 1, items.size - 1)
    }

    fun insertContent(contents: Array<ContentItem>) {
        // Same footer-last rule as the single insert, applied to a whole batch.
        val index: Int = if (items.lastOrNull() !is FooterItem)
            items.size
        else
            items.size - 1
        items.addAll(index, contents.asList())
        adapter!!.notifyItemRangeInserted(index, contents.size)
    }

    open fun getFooterItem(): FooterItem {
        return FooterItem(callback = footerBindingCallback)
    }

    open fun getHeaderItem(): HeaderItem {
        return HeaderItem(callback = headerBindingCallback)
    }

    /**
     * Row 0 is the header whenever hasHeader is true, so notifying it rebinds the title.
     */
    fun setTitle(title: String) {
        this.title = title
        adapter?.let {
            if (adapter!!.itemCount > 0)
                it.notifyItemChanged(0)
        }
    }

    open fun hasFooter(): Boolean {
        return true
    }

    open fun hasHeader(): Boolean {
        return true
    }
}

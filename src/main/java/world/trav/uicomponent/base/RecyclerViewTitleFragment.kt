/*
 * Lays out a fragment as a three-row RecyclerView made of a header showing the app bar title, a
 * row hosting a given content view and a footer. The toolbar title is blanked in `onResume`
 * because the header row shows it. In the adapter, each row's view type is its layout resource ID,
 * so `onCreateViewHolder` inflates the type directly.
 */
package world.trav.uicomponent.base

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import cc.jalralix.trav.R

abstract class RecyclerViewTitleFragment : AppFragment() {

  private lateinit var contentView: View

  override fun onResume() {
    super.onResume()
    // the header item shows the title, so the toolbar's title is cleared
    toolbar?.title = ""
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.recyclerview_titled_fragment, container, false)
  }

  /**
   * The passed view is placed inside the content row, and the header text comes from
   * fragment.appBarTitle.
   */
  class Adapter(private val fragment: AppFragment, private val view: View) : RecyclerView.Adapter<Adapter.ViewHolder>(){

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v)

    abstract class RecyclerItem{
      abstract fun getType(): Int
    }

    class HeaderItem() : RecyclerItem(){
      private val type: Int

      init {
        type = R.layout.fragment_header
      }
      override fun getType(): Int = type
    }

    class ContentItem(view: View) : RecyclerItem(){
      private val type: Int

      init {
        type = R.layout.fragment_content
      }
      override fun getType(): Int = type
    }

    class FooterItem() : RecyclerItem(){
      private val type: Int
      init {
        type = R.layout.fragment_footer
      }
      override fun getType(): Int = type
    }

    private val items = ArrayList<RecyclerItem>()

    init {
      items.add(HeaderItem())
      items.add(ContentItem(view))
      items.add(FooterItem())
    }

    /**
     * viewType is a layout resource ID supplied by getItemViewType, so it can be inflated as is.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
      return ViewHolder(v)
    }

    override fun getItemViewType(position: Int): Int = items[position].getType()

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
      if (items[position] is HeaderItem) {
        holder.itemView.findViewById<TextView>(R.id.title).setText(fragment.appBarTitle)
      }

      if (items[position] is ContentItem){
        (view.parent as? ViewGroup)?.removeView(view)
        holder.itemView.findViewById<FrameLayout>(R.id.fragmentHolder).addView(view)
      }

      if (items[position] is FooterItem){

      }
    }

    /**
     * Matches the three items added in init; the list never changes size.
     */
    override fun getItemCount() = 3
  }

}

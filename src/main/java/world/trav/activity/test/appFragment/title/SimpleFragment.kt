/*
 * Shows a fragment that holds one AppRecyclerView with a single text row. onCreateView inflates a
 * layout that must contain R.id.appRecyclerView, and onViewCreated looks that view up and
 * initialises it with the app bar title and the item built by createContentItem. Each ContentItem
 * pairs a row layout with a DataHolder and a DataBindingCallback. The adapter passes the holder
 * back to the callback at bind time, and the callback writes the holder's string into the row.
 */
package world.trav.activity.test.appFragment.title

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cc.jalralix.trav.R

import world.trav.uicomponent.base.AppFragment
import world.trav.uicomponent.base.recyclerview.AppRecyclerView
import world.trav.uicomponent.base.recyclerview.AppRecyclerView.ContentItem
import world.trav.uicomponent.base.recyclerview.AppRecyclerView.DataHolder

class SimpleFragment: AppFragment(){
    override fun getAppBarTitle(): String {
        return "Simple Fragment"
    }

    override fun getTAG() = "SimpleFragment"


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rv=view.findViewById<AppRecyclerView>(R.id.appRecyclerView)
        val contentItem=createContentItem()
        rv.init(appBarTitle, arrayOf(contentItem))
    }

    //Sample of the way create a contentItem.
    fun createContentItem():ContentItem{
        return ContentItem(R.layout.sample_long_text2,TextDataHolder("hello world")
                ,object:AppRecyclerView.DataBindingCallback{
            override fun onBindView(data: DataHolder, view: View,
                                    position: Int, actionCallback: AppRecyclerView.AdapterActionCallback?) {
                // The cast holds because this callback is only ever paired with the TextDataHolder
                // created beside it in the same ContentItem.
                val holder= data as TextDataHolder
                // Appends holder.data after the text the view showed before its first bind, with one space
                // between. For example, "Text" becomes "Text hello world".
                val tv=view.findViewById<TextView>(R.id.text)
                // The first bind caches the layout's original text in the view's tag under
                // R.id.text. Later binds of the same view start again from that cached text, so "
                // hello world" is not appended a second time.
                val base=(tv.getTag(R.id.text) as? String) ?: tv.text.toString().also { tv.setTag(R.id.text, it) }
                val s=base+" "+holder.data
                view.findViewById<TextView>(R.id.text).text=s

            }

        })
    }

    /**
     * Holds the string that the binding callback appends to the row's text.
     */
    class TextDataHolder(val data:String):AppRecyclerView.DataHolder()
    {

    }
    /**
     * attachToRoot is false because the fragment's container adds the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.recyclerview_titled_fragment,container,false)
    }
}

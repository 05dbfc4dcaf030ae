/*
 * Provides a test AppRecyclerView that reports no header and no footer. Its one-argument init
 * passes an empty title and null for the three remaining parameters.
 */
package world.trav.activity.test.appbar.aniAppBar

import android.content.Context
import android.util.AttributeSet

import world.trav.uicomponent.base.recyclerview.AppRecyclerView

class TestAppRecyclerView(context: Context, attrs: AttributeSet) : AppRecyclerView(context, attrs) {


    fun init(contentItem: Array<ContentItem>)
    {
        super.init("",contentItem, null, null, null)
    }


    override fun hasHeader(): Boolean {
        return false
    }
    override fun hasFooter():Boolean{
        return false
    }


}

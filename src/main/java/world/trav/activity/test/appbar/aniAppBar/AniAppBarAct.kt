/*
 * Builds a screen where content is drawn behind the status bar and the toolbar is moved clear of
 * it. On Android M and later the window draws its own system bar background in
 * R.color.status_bar_color, and the layout extends under the status bar. On every version the
 * toolbar gets a top margin equal to the status bar height. The list is a TestAppRecyclerView
 * filled with five items: one sample_image and four sample_image2. Each item has an empty
 * SampleDataHolder and a callback that binds nothing, so every row shows only its layout as
 * inflated.
 */
package world.trav.activity.test.appbar.aniAppBar

import android.os.Build
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.WindowManager

import cc.jalralix.trav.R

import world.trav.uicomponent.base.recyclerview.AppRecyclerView.AdapterActionCallback
import world.trav.uicomponent.base.recyclerview.AppRecyclerView.ContentItem
import world.trav.uicomponent.base.recyclerview.AppRecyclerView.DataBindingCallback
import world.trav.uicomponent.base.recyclerview.AppRecyclerView.DataHolder
import world.trav.util.repo.WindowUtils

class AniAppBarAct:AppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_animated)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // finally change the color
            window.statusBarColor = ContextCompat.getColor(this, R.color.status_bar_color)
            val decorView = window.decorView
            // Lay the content out behind the status bar.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        val toolbar=findViewById<Toolbar>(R.id.toolbar)
        //push the toolbar below the status bar.
        val layoutParams=toolbar.layoutParams
        (layoutParams as CoordinatorLayout.LayoutParams).setMargins(0,WindowUtils.getStatusBarHeight(this),0,0)

        val list=ArrayList<ContentItem>()
        // These callbacks ignore all their arguments because the image layouts need no per-row
        // data.
        list.add(ContentItem(R.layout.sample_image,SampleDataHolder(),object :DataBindingCallback{
            override fun onBindView(data: DataHolder, view: View, position: Int, actionCallback: AdapterActionCallback?) {

            }

        }))

        list.add(ContentItem(R.layout.sample_image2,SampleDataHolder(),object :DataBindingCallback{
            override fun onBindView(data: DataHolder, view: View, position: Int, actionCallback: AdapterActionCallback?) {

            }

        }))

        list.add(ContentItem(R.layout.sample_image2,SampleDataHolder(),object :DataBindingCallback{
            override fun onBindView(data: DataHolder, view: View, position: Int, actionCallback: AdapterActionCallback?) {

            }

        }))

        list.add(ContentItem(R.layout.sample_image2,SampleDataHolder(),object :DataBindingCallback{
            override fun onBindView(data: DataHolder, view: View, position: Int, actionCallback: AdapterActionCallback?) {

            }

        }))

        list.add(ContentItem(R.layout.sample_image2,SampleDataHolder(),object :DataBindingCallback{
            override fun onBindView(data: DataHolder, view: View, position: Int, actionCallback: AdapterActionCallback?) {

            }

        }))


        val recyclerView=findViewById<TestAppRecyclerView>(R.id.recyclerView)
        // This resolves to the inherited two-argument init with an empty title, not
        // TestAppRecyclerView's one-argument overload.
        recyclerView.init("",list.toTypedArray())




    }

    /**
     * Carries no data; it exists only because ContentItem requires a DataHolder.
     */
    class SampleDataHolder :DataHolder()
}

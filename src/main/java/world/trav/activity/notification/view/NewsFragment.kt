/*
 * Shows a fixed welcome feed of four news cards whose titles and texts come from string resources.
 * onViewCreated builds each card as an AppRecyclerView.ContentItem that pairs the news_item layout
 * with a NewsDataHolder and a binding callback. It then hands the array and a welcome string to
 * NewsRecyclerView.init. When a card is bound, its callback casts the holder back to
 * NewsDataHolder and copies the title and description into the header and description text views.
 */
package world.trav.activity.notification.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cc.jalralix.trav.R

import world.trav.uicomponent.base.AppFragment
import world.trav.uicomponent.base.recyclerview.AppRecyclerView

class NewsFragment:AppFragment() {

    /**
     * The layout is inflated without attaching it to container, because the fragment framework
     * adds the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.news_fragment, container, false)
    }

    override fun getTAG(): String {
        return "NewsFragment"
    }

    /**
     * Cards are built here rather than in onCreateView because the recycler view is looked up
     * inside the already inflated layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast assumes the data handed to this callback is the NewsDataHolder it was created
        // with; a holder of any other type would throw ClassCastException.
        val item0 = AppRecyclerView.ContentItem(R.layout.news_item, NewsDataHolder(getString(R.string.hello_there), getString(R.string.thank_you_for_using_trav_the_trav_team_would_like_to_share_a_few_words_to_get_you_started)), object : AppRecyclerView.DataBindingCallback{
            override fun onBindView(data: AppRecyclerView.DataHolder, view: View, position: Int, actionCallback: AppRecyclerView.AdapterActionCallback?) {
                val holder = data as NewsDataHolder
                view.findViewById<TextView>(R.id.header).setText(holder.title)
                view.findViewById<TextView>(R.id.description).setText(holder.description)
            }

        })

        // item1 to item3 repeat item0's binding callback unchanged; only the two string resources
        // differ.
        val item1 = AppRecyclerView.ContentItem(R.layout.news_item, NewsDataHolder(getString(R.string.trav_is_not_a_conventional_journal_writing_app), getString(R.string.trav_journal_app)), object : AppRecyclerView.DataBindingCallback{
            override fun onBindView(data: AppRecyclerView.DataHolder, view: View, position: Int, actionCallback: AppRecyclerView.AdapterActionCallback?) {
                val holder = data as NewsDataHolder
                view.findViewById<TextView>(R.id.header).setText(holder.title)
                view.findViewById<TextView>(R.id.description).setText(holder.description)
            }

        })

        val item2 = AppRecyclerView.ContentItem(R.layout.news_item, NewsDataHolder(getString(R.string.geotaging_route_and_map), getString(R.string.a_travel_jounal_cannot_be_complete_with_geotagging_route_and_map_the_route_is_perfect_for_long_journey_travelling)), object : AppRecyclerView.DataBindingCallback{
            override fun onBindView(data: AppRecyclerView.DataHolder, view: View, position: Int, actionCallback: AppRecyclerView.AdapterActionCallback?) {
                val holder = data as NewsDataHolder
                view.findViewById<TextView>(R.id.header).setText(holder.title)
                view.findViewById<TextView>(R.id.description).setText(holder.description)
            }

        })

        val item3 = AppRecyclerView.ContentItem(R.layout.news_item, NewsDataHolder(getString(R.string.rate_trav_and_helps_us_grow), getString(R.string.if_you_like_our_idea_please_rate_us_on_playstore_it_helps_us_to_grow_happy_journaling)), object : AppRecyclerView.DataBindingCallback{
            override fun onBindView(data: AppRecyclerView.DataHolder, view: View, position: Int, actionCallback: AppRecyclerView.AdapterActionCallback?) {
                val holder = data as NewsDataHolder
                view.findViewById<TextView>(R.id.header).setText(holder.title)
                view.findViewById<TextView>(R.id.description).setText(holder.description)
            }

        })

        val items = arrayOf(item0, item1, item2, item3)

        // The typed findViewById throws ClassCastException if the newsRecyclerView view in
        // news_fragment is not a NewsRecyclerView.
        val recyclerView = view.findViewById<NewsRecyclerView>(R.id.newsRecyclerView)
        recyclerView.init(getString(R.string.welcome_message), items)

    }


    /**
     * Carries the two already resolved strings and subclasses DataHolder so it can pass through
     * AppRecyclerView and be cast back in onBindView.
     */
    class NewsDataHolder(val title:String, val description:String):AppRecyclerView.DataHolder()

}

/*
 * Shows the explore list of journals in a RecyclerView and updates it by diffing the previous rows
 * against newly built ones. refresh reads the current rows, builds new rows with setContent,
 * computes a DiffUtil result, gives the new rows to the adapter, then dispatches only the changes.
 * Diff matches header and footer rows by kind alone, matches content rows by journal id, and
 * compares their contents by Gson serialization of the journal.
 */
package world.trav.activity.explore.v2.view

import android.content.Context
import android.support.v7.util.DiffUtil
import android.util.AttributeSet

import com.google.gson.Gson

import cc.jalralix.trav.R

import world.trav.activity.explore.v2.view.ExploreListFragment.JournalDataHolder
import world.trav.uicomponent.base.recyclerview.AppRecyclerView

class ExploreRecyclerView(context: Context, attributeSet: AttributeSet) : AppRecyclerView(context, attributeSet) {
    fun init() {
        // The base init receives the localized explore title and an empty starting item array.
        init(context.getString(R.string.title_explore), arrayOf())
    }

    fun refresh(contentItems: List<ContentItem>) {
        // The old rows are captured before setContent builds the new ones, so the diff compares
        // the previous state against the new one.
        val oldList = items
        val newList = setContent(contentItems.toTypedArray())
        val diffResult = DiffUtil.calculateDiff(
                Diff(oldList, newList)
        )
        (adapter as Adapter).setItems(newList)
        // The adapter already holds newList when updates are dispatched, so the item counts it
        // reports during the notifications match the new list.
        diffResult.dispatchUpdatesTo(adapter!!)
    }

    class Diff(private val oldList: List<RecyclerItem>, private val newList: List<RecyclerItem>) : DiffUtil.Callback() {
        /**
         * One Gson instance is reused for every comparison in this diff.
         */
        private val gson = Gson()

        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        /**
         * Contents count as unchanged only when all the journal's fields match, so a row whose
         * title or counts changed is rebound.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                ((oldList[oldItemPosition] is HeaderItem && newList[newItemPosition] is HeaderItem)
                        || (oldList[oldItemPosition] is FooterItem && newList[newItemPosition] is FooterItem)
                        || (oldList[oldItemPosition] is ContentItem && newList[newItemPosition] is ContentItem
                        && (gson.toJson(((oldList[oldItemPosition] as ContentItem).data as JournalDataHolder).journal) ==
                        gson.toJson(((newList[newItemPosition] as ContentItem).data as JournalDataHolder).journal))))

        /**
         * A journal with id 7 that moves from position 2 to 5 counts as the same item, so DiffUtil
         * reports a move and then checks its contents by JSON.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                ((oldList[oldItemPosition] is HeaderItem && newList[newItemPosition] is HeaderItem)
                        || (oldList[oldItemPosition] is FooterItem && newList[newItemPosition] is FooterItem)
                        || (oldList[oldItemPosition] is ContentItem && newList[newItemPosition] is ContentItem
                        && (((oldList[oldItemPosition] as ContentItem).data as JournalDataHolder).journal.id ==
                        ((newList[newItemPosition] as ContentItem).data as JournalDataHolder).journal.id)))
    }

}

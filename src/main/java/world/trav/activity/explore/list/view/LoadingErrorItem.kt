/*
 * Row data for a failed load: the message shown plus the click handler for retry.
 */
package world.trav.activity.explore.list.view

import android.view.View

class LoadingErrorItem(
        var errorMessage:String,
        var callback: View.OnClickListener
): RecyclerViewItem()

package world.trav.activity.notification.view

import android.content.Context
import android.util.AttributeSet

import world.trav.uicomponent.base.recyclerview.AppRecyclerView

/**
 * The stored notifications list: a header with the title, then one row per notification.
 */
class NotificationRecyclerView(context: Context, attrs: AttributeSet) : AppRecyclerView(context, attrs)

package world.trav.activity.notification.view

import android.content.Context
import android.util.AttributeSet

import world.trav.uicomponent.base.recyclerview.AppRecyclerView

/**
 * The news cards list: a header with the welcome message, then one card per news item.
 */
class NewsRecyclerView(context: Context, attrs: AttributeSet) : AppRecyclerView(context, attrs)

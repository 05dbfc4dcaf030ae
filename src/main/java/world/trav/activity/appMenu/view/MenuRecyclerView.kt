package world.trav.activity.appMenu.view

import android.content.Context
import android.util.AttributeSet

import world.trav.uicomponent.base.recyclerview.AppRecyclerView

/**
 * The app menu's list: a header with the menu title, then one row per menu entry.
 */
class MenuRecyclerView(context: Context, attrs: AttributeSet) : AppRecyclerView(context, attrs)

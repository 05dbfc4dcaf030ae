package world.trav.activity.follow.view

import android.content.Context
import android.util.AttributeSet

import world.trav.uicomponent.base.recyclerview.AppRecyclerView

/**
 * The followers list: a title header over one row per follower.
 */
class FollowerRecyclerVIew(context: Context, attrs: AttributeSet) : AppRecyclerView(context, attrs)

package world.trav.activity.journalSetting.view

import android.content.Context
import android.util.AttributeSet

import world.trav.uicomponent.base.recyclerview.AppRecyclerView

/**
 * The journal settings list: a header with the title, then the audience, invite and delete rows.
 */
class JournalSettingRecyclerView(context: Context, attrs: AttributeSet) : AppRecyclerView(context, attrs)

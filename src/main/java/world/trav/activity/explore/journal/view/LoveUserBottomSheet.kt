/*
 * A bottom sheet dialog that lists the users passed in its arguments in a three-column grid and
 * hands the tapped user to the hosting context. onAttach stores the context as the Callback.
 * onCreateDialog then reads the parcelable list stored under USERS, builds the dialog and attaches
 * a LoveUserAdapter. That adapter's position callback is turned back into users[position] and
 * forwarded to onUserClick.
 */
package world.trav.activity.explore.journal.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import cc.jalralix.trav.R
import cc.jalralix.trav.explore.list.model.DiaryJson

class LoveUserBottomSheet : BottomSheetDialogFragment() {
    private var recyclerView: RecyclerView? = null
    internal var callback: Callback? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            // A null context casts to a null callback, while a context that does not implement
            // Callback throws and is rethrown with a message naming it.
            callback = context as Callback?
        } catch (e: ClassCastException) {
            throw ClassCastException(context!!.toString() + " must implement Callback")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing list yields an empty array
        val users = (arguments!!.getParcelableArrayList<Parcelable>(USERS)?.map {
                // Every element must be a DiaryJson.User; any other Parcelable makes this cast
                // throw.
                it as DiaryJson.User
            } ?: emptyList()).toTypedArray()

        val contentView = View.inflate(context, R.layout.diary_love_user_bottom_sheet, null)

        val activity = activity!!
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(contentView)

        // With skipCollapsed set, a sheet being hidden goes straight from expanded to hidden
        // instead of stopping in the collapsed state.
        with(BottomSheetBehavior.from((contentView.parent as View))) {
            skipCollapsed = true
        }

        recyclerView = dialog.findViewById(R.id.recyclerView)
        recyclerView!!.layoutManager = GridLayoutManager(activity, 3)
        recyclerView!!.adapter = LoveUserAdapter(activity, users, object : LoveUserAdapter.Callback{
            override fun onItemClick(position: Int) {
                // The same users array was handed to the adapter, so its position indexes this
                // array directly.
                callback!!.onUserClick(users[position])
            }

        })

        return dialog
    }

    companion object {
        var USERS = "users"
    }

    interface Callback {
        fun onUserClick(user: DiaryJson.User)
    }
}

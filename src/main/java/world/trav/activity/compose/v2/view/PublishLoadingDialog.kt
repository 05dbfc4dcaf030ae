package world.trav.activity.compose.v2.view

import android.app.Dialog
import android.os.Bundle

import cc.jalralix.trav.R
import cc.jalralix.trav.util.LoadingDialog

/** Loading dialog shown while a journal is being published; its message is "Publishing…". */
class PublishLoadingDialog : LoadingDialog() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        arguments = Bundle().apply { putString(LOADING_MESSAGE, getString(R.string.publishing)) }
        return super.onCreateDialog(savedInstanceState)
    }
}

/*
 * Offers a bottom sheet with two invite options and reports the chosen one through a callback set
 * by the caller. Each option passes its code, 1 for SMS or email and 2 for Facebook, to
 * onInviteClick and then dismisses the sheet; with no callback set, a tap only dismisses.
 */
package world.trav.uicomponent

import android.app.Dialog
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.BottomSheetDialogFragment
import android.view.View
import android.widget.TextView

import cc.jalralix.trav.R

class InviteBottomSheet : BottomSheetDialogFragment() {
	private var callback: Callback? = null

	fun setCallback(callback: Callback) {
		this.callback = callback
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val dialog = BottomSheetDialog(activity!!)

		dialog.setContentView(R.layout.invite_bottomsheet)

		val bottomsheetHeader = dialog.findViewById<TextView>(R.id.bottomsheetHeader)!!
		bottomsheetHeader.setText(R.string.invite_friends_via)

		val inviteViaEMailSMS = dialog.findViewById<View>(R.id.inviteViaEMailSMS)!!
		inviteViaEMailSMS.setOnClickListener {
			callback?.onInviteClick(INVITE_VIA_SMSEMAIL)
			dismiss()
		}

		val inviteViaFacebook = dialog.findViewById<View>(R.id.inviteFacebook)!!
		inviteViaFacebook.setOnClickListener {
			callback?.onInviteClick(INVITE_VIA_FACEBOOK)
			dismiss()
		}

		return dialog
	}

	interface Callback {
		fun onInviteClick(method: Int)
	}

	/**
	 * The setters are private, so callers can read these codes but not change them.
	 */
	companion object {
		var INVITE_VIA_SMSEMAIL = 1
			private set
		var INVITE_VIA_FACEBOOK = 2
			private set
	}

}

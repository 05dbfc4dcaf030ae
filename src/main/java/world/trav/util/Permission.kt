/*
 * Requests one runtime permission through Dexter for a fragment and reports only a grant back to
 * the caller's Callback. When a rationale should be shown, the request simply continues. A
 * permanent denial opens a dialog that can send the user to this app's details page in system
 * settings, while an ordinary denial does nothing. Errors from Dexter are only logged.
 */
package world.trav.util

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity

import cc.jalralix.trav.R

import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.PermissionRequestErrorListener
import com.karumi.dexter.listener.single.PermissionListener

object Permission {

    fun check(fragment: Fragment, permission: String, callback: Callback) {
        // The cast throws if the fragment has no activity or its activity is not an
        // AppCompatActivity.
        val activity = fragment.activity as AppCompatActivity
        Dexter.withActivity(activity)
                .withPermission(permission)
                .withListener(object : PermissionListener {
                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                        // No rationale is shown; continuing the token lets the system prompt go
                        // ahead.
                        token!!.continuePermissionRequest()
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                        if (response != null && response.isPermanentlyDenied) {
                            // If the fragment has no context, no dialog is shown and the denial is
                            // dropped silently.
                            fragment.context?.let {
                                val builder = AlertDialog.Builder(it)
                                builder.setTitle(activity.getString(R.string.need_permission))
                                builder.setMessage(activity.getString(R.string.go_to_setting_msg))
                                builder.setPositiveButton(activity.getString(R.string.go_to_setting), object : DialogInterface.OnClickListener {
                                    override fun onClick(d: DialogInterface?, which: Int) {
                                        d!!.cancel()
                                        openSettings(activity)
                                    }
                                })
                                builder.setNegativeButton(activity.getString(R.string.cancel), object : DialogInterface.OnClickListener {
                                    override fun onClick(d: DialogInterface?, which: Int) {
                                        d!!.cancel()
                                    }
                                })
                                builder.show()
                            }
                        }
                    }

                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        callback.onPermissionGranted(response)
                    }
                })
                .withErrorListener(object : PermissionRequestErrorListener {
                    override fun onError(error: DexterError?) {
                        Log.i("dexter permission error - " + error.toString())
                    }
                })
                .check()
    }

    private fun openSettings(activity: AppCompatActivity) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The settings page is chosen by a package-scheme URI built from this app's package name.
        val uri: Uri = Uri.fromParts("package", activity.packageName, null)
        intent.data = uri
        activity.startActivityForResult(intent, 101)
    }

    /**
     * Receives only the granted case; denials and errors never reach it.
     */
    interface Callback {
        fun onPermissionGranted(response: PermissionGrantedResponse)
    }
}

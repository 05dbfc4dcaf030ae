/*
 * Shows an email-and-password sign-in screen, checks both fields locally, then runs SigninWorker
 * in the background while a loading dialog is shown. The worker's result Bundle is read in
 * onPostTask: a failed task opens an error dialog, a loginStatus of 0 writes a message under the
 * form, and any other status goes to the Callback given through setCallback. That callback has to
 * be set before the button is pressed, or a successful login only closes the dialog.
 */
package world.trav.activity.preLogin.view

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import cc.jalralix.trav.R
import cc.jalralix.trav.app.AppAsyncTask
import cc.jalralix.trav.login.SigninWorker
import cc.jalralix.trav.util.LoadingDialog
import world.trav.uicomponent.base.NoStatusBarFragment
import world.trav.util.DialogUtils
import world.trav.util.KeyboardUtil

class LoginWithEmailFragment : NoStatusBarFragment() {
    /**
     * Null until setCallback runs; the success path calls it with a safe call, so null just skips
     * the hand-off.
     */
    private var callback: LoginWithEmailFragment.Callback? = null

    fun setCallback(callback: LoginWithEmailFragment.Callback) {
        this.callback = callback
    }

    override fun getTAG() = "LoginWithEmialFragment"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login_with_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btnSIgnIn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                KeyboardUtil.hideKeyboard(view)
                // Clears the earlier attempt's message so a stale failure text is not shown during
                // the new request.
                view.findViewById<TextView>(R.id.loginMessage).text = ""
                view.findViewById<TextView>(R.id.loginMessage).invalidate()

                // An empty email only moves focus; unlike the password check, no error text is
                // set.
                if (view.findViewById<TextInputEditText>(R.id.emailValue).text.toString().length == 0) {
                    view.findViewById<TextInputEditText>(R.id.emailValue).requestFocus()
                    return
                }
                // Only the lower bound is checked: 5 characters stop here, and any length from 6
                // up continues. Length is counted before trimming, unlike the value sent below.
                if (view.findViewById<TextInputEditText>(R.id.passwordValue).text.toString().length < 6) {
                    view.findViewById<TextInputEditText>(R.id.passwordValue).requestFocus()
                    view.findViewById<TextInputEditText>(R.id.passwordValue).error = "6-10 alphanumeric characters"
                    return
                }
                // The dialog takes its text from the "loadingMessage" argument and stays up until
                // one of the dismiss calls in onPostTask.
                val loadingDialog = LoadingDialog()
                val bundle = Bundle()
                bundle.putString("loadingMessage", "Signing in...")
                loadingDialog.arguments = bundle
                loadingDialog.show(
                    activity!!.getSupportFragmentManager(),
                    ""
                )
                // Request code 1 is passed through to onPostTask, which does not check it.
                val signinWorker = SigninWorker(context)
                val signInBundle = Bundle()
                signInBundle.putString("email", view.findViewById<TextInputEditText>(R.id.emailValue).text.toString().trim())
                signInBundle.putString("password", view.findViewById<TextInputEditText>(R.id.passwordValue).text.toString().trim())
                signinWorker.execute(AppAsyncTask.Param.newInstance(1, signInBundle, object : AppAsyncTask.Callback {
                    override fun onPostTask(requestCode: Int, taskStatus: Boolean, data: Bundle?) {
                        // Stops before the context!! and getString calls below when the fragment
                        // is no longer attached or no Bundle came back.
                        if (!isAdded || data == null) return
                        if (!taskStatus) {
                            // The worker's own reason text is shown as it is; without one, a
                            // generic retry message is used.
                            if (data.getString("reason") != null) {
                                DialogUtils.show(
                                    context!!,
                                    "Something went wrong",
                                    data.getString("reason")
                                )
                            } else {
                                DialogUtils.show(
                                    context!!,
                                    "Something went wrong",
                                    "Please try again"
                                )
                            }
                            loadingDialog.dismiss()
                            return
                        }
                        // getInt gives 0 for a missing key, so a Bundle without "loginStatus" is
                        // handled as a failed login.
                        val loginStatus = data.getInt("loginStatus")
                        if (loginStatus == 0) {
                            // Only whether a reason exists matters here; its text is not shown,
                            // and it picks the mismatch message over the generic one.
                            if (data.getString("reason") != null) {
                                view.findViewById<TextView>(R.id.loginMessage).text = getString(
                                    R.string.email_or_password_does_not_match
                                )
                            } else {
                                view.findViewById<TextView>(R.id.loginMessage).text = getString(
                                    R.string.login_failed
                                )
                            }
                            view.findViewById<TextView>(R.id.loginMessage).invalidate()
                            loadingDialog.dismiss()
                            return
                        }
                        // Any nonzero status, such as 1 or -1, counts as success.
                        loadingDialog.dismiss()
                        callback?.onLoginSuccessful()
                    }

                }))
            }
        })
    }

    /**
     * Called once for each successful sign-in result, after the loading dialog has been dismissed.
     */
    interface Callback {
        fun onLoginSuccessful()
    }
}

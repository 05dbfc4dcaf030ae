/*
 * Runs the pre-login screen, offering Facebook, Google, email and sign-up paths that all end in
 * routeDefaultActivity. In the Facebook path the LoginButton callback stores the token and loads
 * the account, fbAccountObserver then calls loginWithFB, and travLoginObserver routes on success.
 * In the Google path the button starts a sign-in intent, and onActivityResult hands a successful
 * result to the view model. The view model is scoped to the activity; its two observers are
 * attached in onViewCreated and removed in onDestroyView. showProgress swaps the button group for
 * the spinner while any request is pending.
 */
package world.trav.activity.preLogin.view

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import cc.jalralix.trav.R
import cc.jalralix.trav.explore.list.model.DiaryJson
import cc.jalralix.trav.traveller.TravellerAct

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.GoogleApiClient

import world.trav.App
import world.trav.activity.explore.journal.view.ViewJournalAct
import world.trav.activity.main.view.AppMainAct
import world.trav.activity.preLogin.viewModel.PreloginViewModel
import world.trav.uicomponent.base.NoStatusBarFragment
import world.trav.util.DialogUtils
import world.trav.util.Log

class LoginFragment : NoStatusBarFragment() {
    // FB login
    private var callbackManager: CallbackManager? = null

    // Google login
    var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Matched in onActivityResult to tell Google sign-in results apart from the Facebook results
     * that also arrive there.
     */
    internal val SIGN_IN_WITH_GOOGLE_REQUEST = 9001

    private lateinit var preLoginViewModel: PreloginViewModel
    /**
     * Set only at the end of onViewCreated; showProgress reads it, so calling showProgress earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var v: View
    /**
     * A null value is ignored; false means the Facebook account could not be loaded, so the
     * spinner is hidden and a dialog shown; both branches need the fragment attached because of
     * the non-null assertions.
     */
    private val fbAccountObserver = Observer<Boolean> { result ->
        result?.let {
            if (!result) {
                showProgress(false)
                DialogUtils.show(activity!!, context!!.getString(R.string.unable_to_retrieve_fb_account), "")
            } else {
                // Login to Trav once we get Facebook account
                preLoginViewModel.loginWithFB()
            }
        }
    }

    /**
     * Null is ignored; true leaves the spinner up, because routeDefaultActivity finishes the
     * activity.
     */
    private val travLoginObserver = Observer<Boolean?> {success ->
        success?.let {
            if (success) {
                routeDefaultActivity()
            } else {
                showProgress(false)
                DialogUtils.show(context!!, "Failed to login", "Please try again.")
            }
        }
    }

    override fun getTAG(): String = "LoginFragment"

    override fun hasAppBar(): Boolean = false
    override fun toShowFab() = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            // Obtained from the activity rather than the fragment, so the same instance is shared
            // by every fragment of that activity and outlives this view.
            preLoginViewModel = ViewModelProviders.of(it).get(PreloginViewModel::class.java)
            preLoginViewModel.FBAccountStatus.observe(this, fbAccountObserver)
            preLoginViewModel.getTravLoginStatus().observe(this, travLoginObserver)

            // Facebook Sign in plumbing
            callbackManager = CallbackManager.Factory.create()
            view.findViewById<LoginButton>(R.id.FBLogin).setReadPermissions("public_profile", "email")
            view.findViewById<LoginButton>(R.id.FBLogin).registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                // The spinner appears only here, after Facebook reports success; the token is
                // stored before loadFBAccount is called.
                override fun onSuccess(result: LoginResult?) {
                    showProgress(true)
                    Log.i("FB login successful")
                    result?.let {
                        preLoginViewModel.setFBAccountToken(it.accessToken)
                        preLoginViewModel.loadFBAccount()
                    }
                }

                // Nothing to undo: the spinner is not shown before onSuccess, so the buttons are
                // still visible.
                override fun onCancel() {
                }

                // The spinner is always hidden, but the dialog appears only if the exception has a
                // message and the fragment has a context.
                override fun onError(e: FacebookException?) {
                    showProgress(false)
                    e?.message?.let { msg ->
                        context?.let { c ->
                            Log.d(App.LOG_I, "FB login failed ")
                            Log.d(App.LOG_I, msg)
                            DialogUtils.show(c, "Failed to login to Facebook", "")
                        }
                    }
                }
            })

            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build()

            // enableAutoManage ties the client to the activity. onDestroyView calls stopAutoManage so
            // the next onViewCreated can enable it again; a second managed client with the same id
            // throws.
            mGoogleApiClient = GoogleApiClient.Builder(it)
                    .enableAutoManage(it, { })
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build()

            // Inside this listener, it is still the activity from the enclosing let, and the
            // lambda parameter v shadows the field v.
            view.findViewById<Button>(R.id.google_sign_in_button).setOnClickListener { v ->
                showProgress(true)
                val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
                // Started from the activity, so the result is delivered to the activity's
                // onActivityResult and reaches this fragment's handler only if the activity passes
                // it on.
                it.startActivityForResult(signInIntent, SIGN_IN_WITH_GOOGLE_REQUEST)
            }

        }

        // The visible custom button just clicks the LoginButton, reusing the permissions and
        // callback registered above.
        view.findViewById<Button>(R.id.fb_sign_in_button).setOnClickListener { v -> view.findViewById<LoginButton>(R.id.FBLogin).callOnClick() }

        // Each success callback routes through routeDefaultActivity, the same exit as the social
        // logins.
        view.findViewById<Button>(R.id.login_with_email).setOnClickListener{

            val fragment = LoginWithEmailFragment()
            fragment.setCallback(object : LoginWithEmailFragment.Callback {
                override fun onLoginSuccessful() {
                    routeDefaultActivity()
                }
            })

            navigate(fragment)

        }

        // Update version
        view.findViewById<TextView>(R.id.version).text = preLoginViewModel.version

        // Set the progress bar color
        view.findViewById<ProgressBar>(R.id.loadingSpinner).indeterminateDrawable.setColorFilter(android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN)


        view.findViewById<TextView>(R.id.signUp).setOnClickListener {

            val fragment = SignUpFragment()
            fragment.setCallback(object : SignUpFragment.Callback {
                override fun onSignUpSuccessfully() {
                    routeDefaultActivity()
                }
            })
            navigate(fragment)

        }

        // Assigned last, after every listener is wired; listeners only fire later, when v is
        // already set.
        v = view
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Needs the fragment still attached, since activity is asserted non-null.
        mGoogleApiClient?.stopAutoManage(activity!!)
        mGoogleApiClient?.disconnect()
        // Explicit removal lets the next onViewCreated register the same observers against this
        // fragment again.
        preLoginViewModel.FBAccountStatus.removeObserver(fbAccountObserver)
        preLoginViewModel.getTravLoginStatus().removeObserver(travLoginObserver)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to the Facebook callback manager first, which handles the LoginButton
        // flow; the request-code check below then picks out Google results.
        callbackManager?.onActivityResult(requestCode, resultCode, data)

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == SIGN_IN_WITH_GOOGLE_REQUEST) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)

            // On failure the buttons come back, a dialog is shown when a context exists, and the
            // status code is logged before returning.
            if (!result.isSuccess) {
                showProgress(false)
                context?.let {
                    DialogUtils.show(it, "Error logging in", "Please try again")
                }
                Log.wtf(App.LOG_I, "Google error code:" + result.status.statusCode)
                return
            }

            // After this hand-off, routing depends on travLoginObserver receiving the login
            // status.
            preLoginViewModel.loginToTravWithGoogleAccount(result)

        }
    }

    internal fun showProgress(show: Boolean) {
        if (show) {
            v.findViewById<ConstraintLayout>(R.id.buttonGroup).visibility = View.GONE
            v.findViewById<ProgressBar>(R.id.loadingSpinner).visibility = View.VISIBLE
        } else {
            v.findViewById<ConstraintLayout>(R.id.buttonGroup).visibility = View.VISIBLE
            v.findViewById<ProgressBar>(R.id.loadingSpinner).visibility = View.GONE
        }
    }


    /**
     * With no arguments, nothing happens and the user stays on this screen. For example,
     * routeActivity "journal" opens ViewJournalAct with the diary and INVITE_FOLLOW (default
     * false), "traveller" opens TravellerAct with the user and FOLLOW_USER, and any other value,
     * null included, opens AppMainAct.
     */
    internal fun routeDefaultActivity() {

        arguments?.let { args ->
            val routeActivity = args.getString("routeActivity")
            var intent :Intent
            when(routeActivity) {
                "journal" -> {
                    val diary = args.getParcelable<DiaryJson?>(App.DIARY)
                    val inviteFollow = args.getBoolean(ViewJournalAct.INVITE_FOLLOW, false)

                    intent = Intent(activity, ViewJournalAct::class.java)
                    intent.putExtra(App.DIARY, diary)
                    intent.putExtra(ViewJournalAct.INVITE_FOLLOW, inviteFollow)
                }
                "traveller" -> {
                    val user = args.getParcelable<DiaryJson.User?>("user")
                    val follow = args.getBoolean(TravellerAct.FOLLOW_USER, false)

                    intent = Intent(activity, TravellerAct::class.java)
                    intent.putExtra("user", user)
                    intent.putExtra(TravellerAct.FOLLOW_USER, follow)
                }
                else -> intent = Intent(activity, AppMainAct::class.java)
            }

            activity!!.startActivity(intent)
            // Finishing removes the login screen, so Back from the destination does not return to
            // it.
            activity!!.finish()
        }
    }
}

/*
 * Runs the sign-up form. The email is checked locally with Patterns.EMAIL_ADDRESS, then by the
 * server through PreloginViewModel, and a spinner or status icon shows the state of the check.
 * Pressing sign up runs the field checks in form order. If all pass, it shows a LoadingDialog and
 * passes a Bundle of the form values to signUp. The view model is scoped to the host activity. Its
 * LiveData results reach four observers that are registered in onViewCreated and removed in
 * onDestroyView. These set validEmail, dismiss the dialog, and report success through Callback.
 */
package world.trav.activity.preLogin.view

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v4.content.ContextCompat
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import cc.jalralix.trav.R
import cc.jalralix.trav.app.ServerRequest
import cc.jalralix.trav.util.LoadingDialog
import cc.jalralix.trav.util.Util

import de.hdodenhof.circleimageview.CircleImageView

import world.trav.activity.gallery.view.GalleryBaseFragment
import world.trav.activity.preLogin.viewModel.PreloginViewModel
import world.trav.uicomponent.base.AppFragment
import world.trav.util.ImageUtils
import world.trav.util.Log

class SignUpFragment : AppFragment() {

    /**
     * Holds the first path picked in the gallery dialog. It stays null if no image is chosen, and
     * null is then put into the sign-up Bundle as the profileImage value.
     */
    private var profileImagePath: String? = null

    private var callback: Callback? = null
    /**
     * Set to true only by a true verification result. It is cleared each time validateEmail
     * starts, so it stays false while a server check is still pending.
     */
    private var validEmail = false
    /**
     * Holds the text last passed to validateEmail. The submit handler compares it with the field
     * to tell whether the email was edited after it was checked.
     */
    private var checkedEmail: String? = null

    private var preloginViewModel: PreloginViewModel? = null
    private var loadingDialog: LoadingDialog? = null

    /**
     * Any non-null result becomes validEmail and updates the icon. Null is ignored, so the spinner
     * keeps showing until a real value arrives.
     */
    private val emailValidationStatusObserver: Observer<Boolean?> =
        Observer<Boolean?> {
            if (it != null) {
                validEmail = it
                showValidationResult(it)
            }
        }
    /**
     * Any non-null value, even false, counts as a failed check: validEmail is reset and a toast is
     * shown if the fragment still has an activity.
     */
    private val emailValidationErrorObserver: Observer<Boolean?> =
        Observer<Boolean?> {
            if (it != null) {
                validEmail = false
                activity?.let {
                    Toast.makeText(it, R.string.unable_to_check_email,
                        Toast.LENGTH_SHORT).show()
                }
            }
        }

    /**
     * Any non-null value, including false, is handled as a failure. The loading dialog from the
     * submit handler is closed before the error dialog opens.
     */
    private val registrationErrorObserver: Observer<Boolean?> =
        Observer<Boolean?> {
            if (it != null) {
                loadingDialog?.dismiss()
                activity?.let {
                    Util.showDialog(it, "Something went wrong",
                        it.getString(R.string.unable_to_complete_registration_try_again))
                }
                preloginViewModel?.clearRegistrationResult()
            }
        }

    /**
     * Only true is handled. False or null leaves the loading dialog open, and it closes only when
     * registrationError also delivers a value.
     */
    private val registrationStatusObserver: Observer<Boolean?> =
        Observer<Boolean?> {
            if (it == true) {
                loadingDialog?.dismiss()
                callback?.onSignUpSuccessfully()
                preloginViewModel?.clearRegistrationResult()
            }
        }

    interface Callback {
        fun onSignUpSuccessfully()
    }

    override fun getTAG(): String {
        return "SignUpFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sign_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            // Getting the view model from the activity lets its results outlive this view. Each
            // observer is tied to this fragment's lifecycle.
            preloginViewModel = ViewModelProviders.of(it).get(PreloginViewModel::class.java)
            preloginViewModel!!.emailVerificationStatus.observe(this, emailValidationStatusObserver)
            preloginViewModel!!.emailVerificationError
                .observe(this, emailValidationErrorObserver)

            preloginViewModel!!.registrationError.observe(this, registrationErrorObserver)
            preloginViewModel!!.registrationStatus.observe(this, registrationStatusObserver)
        }

        // Leaving the email field starts a check of its current text. This way the result is
        // usually ready before the user presses sign up.
        getView()!!.findViewById<TextInputEditText>(R.id.emailText)
            .setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    validateEmail((view as TextInputEditText).text.toString())
                }
            }
        })
        // Focus starts on the email field, so moving to any other field fires the listener above.
        getView()!!.findViewById<TextInputEditText>(R.id.emailText).requestFocus()

        getView()!!.findViewById<TextView>(R.id.term).setOnClickListener(object : View.OnClickListener {
            override fun onClick(clicked: View?) {
                // buildUrl turns the relative "/terms" path into a full URL, and ACTION_VIEW opens
                // it in whatever app handles that URL.
                val url = ServerRequest
                    .buildUrl(view.context, "/terms")
                val webIntent = Intent(Intent.ACTION_VIEW)
                webIntent.data = Uri.parse(url)
                startActivity(webIntent)
            }
        })

        // Only the first path of the selection is used. An empty selection leaves the shown image
        // and profileImagePath unchanged.
        getView()!!.findViewById<CircleImageView>(R.id.profileImage).setOnClickListener {
            val dialog = CoverGalleryFragment()
            dialog.setOnDoneClick(object : GalleryBaseFragment.OnDoneCallback {
                override fun onClick(data: Array<String>) {
                    if (data.isNotEmpty()) {
                        dialog.context?.let {
                            // The preview loads only while the dialog still has a context, but the
                            // path below is stored either way.
                            ImageUtils.glideShow(it, getView()!!.findViewById<CircleImageView>(R.id.profileImage), data[0])
                        }
                        profileImagePath = data[0]
                    }
                }
            })
            dialog.show(fragmentManager, "")
        }

        getView()!!.findViewById<Button>(R.id.signUpButton)
            .setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The checks run in form order. The first failing field takes focus and nothing is
                // sent. validEmail stays false while a check of the email is still pending.
                if (getView()!!.findViewById<TextInputEditText>(R.id.emailText).text.toString() != checkedEmail) {
                    validateEmail(getView()!!.findViewById<TextInputEditText>(R.id.emailText).text.toString())
                    return
                }
                // This one test covers both a check that failed and one that has not finished yet.
                if (!validEmail) {
                    getView()!!.findViewById<TextInputEditText>(R.id.emailText).requestFocus()
                    return
                }
                if (getView()!!.findViewById<TextInputEditText>(R.id.nameText).text.toString().isEmpty()) {
                    getView()!!.findViewById<TextInputEditText>(R.id.nameText).requestFocus()
                    return
                }
                if (getView()!!.findViewById<TextInputEditText>(R.id.passwordText).text.toString().isEmpty()) {
                    getView()!!.findViewById<TextInputEditText>(R.id.passwordText).requestFocus()
                    return
                }

                // Only ASCII letters and digits pass. For example, "abc123" passes, but "abc_123"
                // fails and the error is shown on the field.
                if (!isAlphaNumeric(getView()!!.findViewById<TextInputEditText>(R.id.passwordText).text.toString())) {
                    getView()!!.findViewById<TextInputEditText>(R.id.passwordText).requestFocus()
                    getView()!!.findViewById<TextInputEditText>(R.id.passwordText).error = "Only alphanumeric"
                    return
                }

                // This comparison runs only after the password passes the alphanumeric check, so
                // the mismatch error appears only for an allowed password.
                if (getView()!!.findViewById<TextInputEditText>(R.id.passwordText).text.toString() !=
                    getView()!!.findViewById<TextInputEditText>(R.id.retypedPasswordText).text.toString()) {
                    getView()!!.findViewById<TextInputEditText>(R.id.retypedPasswordText).requestFocus()
                    getView()!!.findViewById<TextInputEditText>(R.id.retypedPasswordText).error = "password mismatch"
                    return
                }
                // A gender is required. If neither button is checked, focus moves to the male
                // button.
                if (!getView()!!.findViewById<RadioButton>(R.id.radMale).isChecked &&
                    !getView()!!.findViewById<RadioButton>(R.id.radFemale).isChecked) {
                    getView()!!.findViewById<RadioButton>(R.id.radMale).requestFocus()
                    return
                }
                // The dialog is kept in loadingDialog so that the registration observers can
                // dismiss it when the result arrives.
                val dialog = LoadingDialog()
                val args = Bundle()
                args.putString("loadingMessage", "Signing up...")
                dialog.arguments = args
                dialog.show(activity!!.supportFragmentManager, "")
                loadingDialog = dialog
                val data = Bundle()
                data.putString("profileImage", profileImagePath)
                data.putString("email",
                    getView()!!.findViewById<TextInputEditText>(R.id.emailText).text.toString())
                data.putString("name",
                    getView()!!.findViewById<TextInputEditText>(R.id.nameText).text.toString())
                data.putString("password",
                    getView()!!.findViewById<TextInputEditText>(R.id.passwordText).text.toString())
                // The check above ensures one button is checked, so the else branch means
                // radFemale is checked.
                if (getView()!!.findViewById<RadioButton>(R.id.radMale).isChecked) {
                    data.putString("gender", "male")
                } else {
                    data.putString("gender", "female")
                }
                // Nothing is returned here. The outcome arrives through the registrationStatus and
                // registrationError observers.
                preloginViewModel?.signUp(data)
            }
        })
    }

    /**
     * The host sets this before sign-up. If it is unset, a successful sign-up only dismisses the
     * loading dialog and clears the result.
     */
    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Matches the four observe calls in onViewCreated, so none of this fragment's observers
        // stay attached to the activity-scoped LiveData after the view is gone.
        preloginViewModel!!.emailVerificationStatus.removeObserver(emailValidationStatusObserver)
        preloginViewModel!!.emailVerificationError
            .removeObserver(emailValidationErrorObserver)

        preloginViewModel!!.registrationStatus.removeObserver(registrationStatusObserver)
        preloginViewModel!!.registrationError.removeObserver(registrationErrorObserver)
    }

    /**
     * checkedEmail and validEmail are reset before any check, so a result for older text can't
     * count for this one. A string like "abc" fails the local pattern and gets the red cross at
     * once, with no server call. A well-formed address keeps the spinner showing until an observer
     * fires.
     */
    private fun validateEmail(email: String) {
        Log.i("validate email")
        checkedEmail = email
        validEmail = false
        showValidationInProgress()
        if (!isValidEmail(email)) {
            validEmail = false
            showValidationResult(false)
            return
        }
        preloginViewModel?.verifyEmail(email)
    }

    private fun showValidationInProgress() {
        // INVISIBLE rather than GONE keeps the status icon's space, so the layout does not shift
        // while the spinner shows.
        getView()!!.findViewById<ProgressBar>(R.id.loadingSpinner).visibility = View.VISIBLE
        getView()!!.findViewById<ImageView>(R.id.emailStatus).visibility = View.INVISIBLE
    }

    private fun isValidEmail(target: CharSequence?): Boolean {
        return if (target == null) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }

    /**
     * Hides the spinner and shows either a check tinted colorPrimaryDark or a red cross.
     */
    private fun showValidationResult(valid: Boolean) {
        getView()!!.findViewById<ProgressBar>(R.id.loadingSpinner).visibility = View.INVISIBLE
        if (valid) {
            getView()!!.findViewById<ImageView>(R.id.emailStatus).setImageResource(R.drawable.ic_done_black_24dp)
            getView()!!.findViewById<ImageView>(R.id.emailStatus).
                setColorFilter(ContextCompat.getColor(context!!, R.color.colorPrimaryDark))
        } else {
            getView()!!.findViewById<ImageView>(R.id.emailStatus).setImageResource(R.drawable.ic_close_black_24dp)
            getView()!!.findViewById<ImageView>(R.id.emailStatus).setColorFilter(Color.RED)
        }
        getView()!!.findViewById<ImageView>(R.id.emailStatus).visibility = View.VISIBLE
    }

    private fun isAlphaNumeric(s: String): Boolean {
        // The pattern is anchored and uses *, so an empty string matches; the submit handler
        // rejects an empty password before this is called.
        val pattern = "^[a-zA-Z0-9]*$"
        return s.matches(pattern.toRegex())
    }
}

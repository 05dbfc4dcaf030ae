/*
 * Runs the sign-in and sign-up steps shown before login and reports each outcome as a Boolean in a
 * private MutableLiveData, exposed read-only to the screens. The Facebook path needs a fixed
 * order: setFBAccountToken, then loadFBAccount, then loginWithFB only after FBAccountStatus has
 * emitted true, because loginWithFB reads the token and the Graph result saved by the earlier
 * calls. The Google, email-check and sign-up paths each hand their input to a background worker or
 * request, and its callback posts the result with postValue, which may be called from any thread.
 * clearRegistrationResult instead assigns value directly, so it must be called on the main thread.
 */
package world.trav.activity.preLogin.viewModel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle

import cc.jalralix.trav.app.AppAsyncTask
import cc.jalralix.trav.app.ServerRequest
import cc.jalralix.trav.login.EmailVerification
import cc.jalralix.trav.login.LoginWithFBWorker
import cc.jalralix.trav.login.LoginWithGoogleWorker
import cc.jalralix.trav.login.SignupWorker
import cc.jalralix.trav.profile.UserProfile

import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.gson.Gson

import org.json.JSONObject

import world.trav.App
import world.trav.util.Log

/**
 * The view model is scoped to the Application through AndroidViewModel, so the workers and
 * requests below get a Context that is not tied to any activity.
 */
class PreloginViewModel(val app:Application):AndroidViewModel(app){

    /**
     * True once the Graph query has returned data, false when it returned an error.
     */
    private var fbAccountStatusHolder= MutableLiveData<Boolean>()
    val FBAccountStatus: LiveData<Boolean>
        get() = fbAccountStatusHolder

    /**
     * Shared by the Facebook and Google logins, so an observer cannot tell which flow posted a
     * value.
     */
    private var travLoginStatusHolder = MutableLiveData<Boolean>()
    fun getTravLoginStatus(): LiveData<Boolean>{
        return travLoginStatusHolder
    }

    /**
     * The status holder carries the server's answer (true for "ok"), and the error holder is set
     * only when the request failed or returned no body, so observers can tell a taken email from a
     * broken request.
     */
    private var emailVerificationStatusHolder= MutableLiveData<Boolean>()
    private var emailVerificationErrorHolder= MutableLiveData<Boolean>()
    private var registrationStatusHolder= MutableLiveData<Boolean>()
    private var registrationErrorHolder= MutableLiveData<Boolean>()

    /**
     * Set by setFBAccountToken and by a successful loadFBAccount respectively, and read with !! in
     * loginWithFB, so both must be set before that call.
     */
    private var accessToken:AccessToken?=null
    private var accountJson:JSONObject?=null

    fun setFBAccountToken(accessToken: AccessToken){
        this.accessToken=accessToken
    }

    /**
     * This function is to load account information from the provided facebook account token
     * */
    fun loadFBAccount(){
        val parameter=Bundle()
        // The picture.width(480).height(480) field expansion asks the Graph API for a 480 by 480
        // picture URL along with the basic profile fields.
        parameter.putString("fields", "id,name,first_name,last_name,age_range,gender,picture.width(480).height(480),email")
        var request=GraphRequest.newMeRequest(accessToken, object : GraphRequest.GraphJSONObjectCallback{
            override fun onCompleted(data: JSONObject?, response: GraphResponse) {
                // On error the returned data is dropped and accountJson keeps its earlier value.
                if (response.error != null) {
                    // An error occurred
                    fbAccountStatusHolder.postValue(false)
                    var error=response.error
                    Log.i("unable to retrieve fb account ${error.errorMessage}")
                }else {
                    // No error
                    accountJson=data
                    fbAccountStatusHolder.postValue(true)
                    Log.i("graph query result: ${accountJson}.toString()")
                }
            }
        })
        request.parameters=parameter
        // Returns at once, and accountJson is only set later inside the callback.
        request.executeAsync()
    }

    /**
     * This function is to login user with facebook account information and retrieve user token from the server
     * */
    fun loginWithFB(){
        // The !! throws a NullPointerException if no Graph query has succeeded yet.
        var loginWithFBWorker=LoginWithFBWorker(app, accountJson!!,object: LoginWithFBWorker.Callback{
            override fun onPreConstruct() {

            }

            override fun onPostConstruct(loggedIn: Boolean, errorCode: String?) {
                if(loggedIn){
                    var userProfile=UserProfile.initFromPrefs(app)
                    var accessToken = AccessToken.getCurrentAccessToken()
                    userProfile.setFbAccessToken(accessToken.token)

                    if(UserProfile.getInstance().password.isNullOrBlank()) UserProfile.getInstance().password="firsttimepassword"
                    Log.i("login User ID: ${UserProfile.getInstance().id} done logging. ")
                    travLoginStatusHolder.postValue(true)
                }else{
                    // something wrong with logging to trav
                    LoginManager.getInstance().logOut()
                    Log.i("Failed to connect to server. Please try login again.")
                    travLoginStatusHolder.postValue(false)
                }
            }
        })

        // The token is passed separately from the account JSON, and the !! needs setFBAccountToken
        // to have been called.
        loginWithFBWorker.setFbAccessToken(accessToken!!.token)
        loginWithFBWorker.execute()
    }

    /**
     * This function is to login user with google account information and retrieve user token from the server
     * */
    fun loginToTravWithGoogleAccount(googleSignResult:GoogleSignInResult){
        val signInAccount=googleSignResult.signInAccount
        // With no account in the result nothing is posted, so observers get no value at all for
        // this attempt.
        if(signInAccount!=null) {
            var loginWithGoogleWorker=LoginWithGoogleWorker(this.app)

            val bundle=Bundle()
            bundle.putString("email", signInAccount.email)
            bundle.putString("name", signInAccount.displayName)
            bundle.putString("first_name", signInAccount.givenName)
            bundle.putString("last_name", signInAccount.familyName)

            if(signInAccount.photoUrl!=null){
                bundle.putString("profileImage", signInAccount.photoUrl!!.toString())
            }else{
                // An empty string is stored when there is no photo, so the "profileImage" key is
                // present either way.
                bundle.putString("profileImage", "")
            }

            val param=AppAsyncTask.Param.newInstance(1, bundle, object: AppAsyncTask.Callback{
                override fun onPostTask(task: Int, status: Boolean, result: Bundle?) {
                    // Every failure posts false, also one whose result has no "reason" (the
                    // worker's checks for missing account fields give none).
                    if(!status){
                        travLoginStatusHolder.postValue(false)
                    }else{
                        travLoginStatusHolder.postValue(true)
                    }
                }
            })
            loginWithGoogleWorker.execute(param)
        }
    }

    /**
     * For example, a versionName of "1.2" gives "v1.2".
     */
    val version: String
        get() = "v"+App.versionName

    /**
     * Asks the server whether the given email can be used for a new account
     * */
    fun verifyEmail(email: String){
        val request=ServerRequest(app, 1, object: ServerRequest.Callback{
            override fun onComplete(task: Int, status: Boolean, result: Bundle) {
                if(!status){
                    emailVerificationErrorHolder.postValue(true)
                    return
                }
                // A missing body counts as a request error, not as a refusal of the email.
                if(result.getString("returnString")==null){
                    emailVerificationErrorHolder.postValue(true)
                    return
                }
                val returnString=result.getString("returnString")
                // Only a status of exactly "ok" posts true, and any other value, including a null
                // status, posts false.
                if(Gson().fromJson(returnString, EmailVerification::class.java).status=="ok"){
                    emailVerificationStatusHolder.postValue(true)
                }else{
                    emailVerificationStatusHolder.postValue(false)
                }
            }
        })
        val task=ServerRequest.Task()
        task.api="api/verify_new_email/${Uri.encode(email, "@")}"
        task.httpMethod="GET"
        // The thread pool executor lets this request run alongside other AsyncTasks instead of
        // waiting behind them on the default serial executor.
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task)
    }

    val emailVerificationStatus: LiveData<Boolean>
        get() = emailVerificationStatusHolder

    val emailVerificationError: LiveData<Boolean>
        get() = emailVerificationErrorHolder

    /**
     * Success and failure go to separate holders, each set to true, and cleared by
     * clearRegistrationResult once shown.
     */
    fun signUp(data: Bundle){
        val param=AppAsyncTask.Param.newInstance(1, data, object: AppAsyncTask.Callback{
            override fun onPostTask(task: Int, status: Boolean, result: Bundle?) {
                if(!status){
                    registrationErrorHolder.postValue(true)
                }else{
                    registrationStatusHolder.postValue(true)
                }
            }
        })
        // A new worker is built on each call because an AsyncTask instance can be executed only
        // once.
        SignupWorker(app).execute(param)
    }

    val registrationError: LiveData<Boolean>
        get() = registrationErrorHolder

    val registrationStatus: LiveData<Boolean>
        get() = registrationStatusHolder

    /**
     * Forgets a sign-up outcome once it has been shown, so a later view of the form, which
     * observes these activity-scoped holders anew, does not get it again.
     */
    fun clearRegistrationResult() {
        // Observers get null here, so they must treat null as no result.
        registrationErrorHolder.value = null
        registrationStatusHolder.value = null
    }

}

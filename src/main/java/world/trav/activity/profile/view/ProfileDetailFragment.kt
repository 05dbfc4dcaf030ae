/*
 * Shows the current user's name and photo from the ProfileViewModel owned by the parent fragment,
 * and sends edits back through it. Once the view exists it binds the profile, watches the upload
 * status so that a failed upload shows a toast, and opens a ProfileGallery from the camera button.
 * A photo chosen in the gallery triggers a rebind and then an upload. A changed name is uploaded
 * when the fragment pauses.
 */
package world.trav.activity.profile.view

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import cc.jalralix.trav.R

import de.hdodenhof.circleimageview.CircleImageView

import timber.log.Timber

import world.trav.activity.profile.viewModel.ProfileViewModel
import world.trav.uicomponent.base.AppFragment
import world.trav.util.ImageUtils

class ProfileDetailFragment : AppFragment(){
    override fun getTAG(): String {
        return "ProfileDetailFragment"
    }

    private var restored=false



    var profileViewModel:ProfileViewModel?=null
    private var v:View?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate $this")
        // True only when the state comes from this class's own onSaveInstanceState.
        restored = savedInstanceState?.getBoolean("restored",false)?:false
    }
    override fun onDestroy() {
        super.onDestroy()
        Timber.d("onDestroy $this")
    }

    /**
     * Only an explicit false shows the toast; true and null are ignored.
     */
    private val uploadProfileImage= Observer<Boolean> {
        if(it!=null){
            if(it==false){
                Toast.makeText(context, getString(R.string.failed_to_upload_photo), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.profile_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        v=view

        val parent=parentFragment
        // Without a parent fragment nothing is bound and no click listener is set, so the view
        // stays as inflated.
        if(parent!=null){
            // Scoping to the parent returns the same instance that ProfileFragment created and
            // loaded.
            profileViewModel=ViewModelProviders.of(parent).get(ProfileViewModel::class.java)
            // The owner is the fragment, not its view, so onDestroyView removes the observer to
            // keep observers from piling up when the view is recreated.
            profileViewModel!!.uploadProfileImageStatus.observe(this, uploadProfileImage)
            bindProfile(profileViewModel!!, view)

            view.findViewById<ImageView>(R.id.camera).setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    val profileGallery= ProfileGallery()
                    profileGallery.setOnDoneClick(object : ProfileGallery.OnDoneCallback{
                        override fun onDone(photoPath: String) {
                            // The view is rebound from the view model, and photoPath is not used.
                            bindProfile(profileViewModel!!, view)
                            profileViewModel!!.uploadProfileImage()
                        }
                    })
                    profileGallery.show(parent.childFragmentManager, "")
                }
            })
        }
    }

    fun bindProfile(profileViewModel: ProfileViewModel, view: View){
        val userProfile=profileViewModel.userProfile
        if(userProfile!=null){
            Timber.d("local profile image ${userProfile.localProfileImage}")
            // When there is no local image, the default image keeps whatever visibility the layout
            // gives it.
            if(userProfile.localProfileImage!=null){
                ImageUtils.glideShow(context!!, view.findViewById<CircleImageView>(R.id.profileImage), userProfile.localProfileImage!!)
                view.findViewById<ImageView>(R.id.defaultImage).visibility=View.GONE
            }
            view.findViewById<EditText>(R.id.profileName).setText(userProfile.name)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if(profileViewModel!=null && profileViewModel?.uploadProfileImageStatus!=null)
            profileViewModel?.uploadProfileImageStatus?.removeObserver(uploadProfileImage)
    }

    override fun onPause() {
        super.onPause()
        // v is still null if onViewCreated has not run, and then nothing is saved.
        if(v!=null) {
            val profileNameEditor = v!!.findViewById<EditText>(R.id.profileName)
            val changedName = profileNameEditor.text.toString().trim()
            if(profileViewModel!=null) {
                val userProfile = profileViewModel?.userProfile
                // The name is compared after trimming, so with a stored "Ann" and a field holding
                // " Ann " no upload is made.
                if (userProfile != null && changedName != userProfile?.name) {
                    userProfile?.name = changedName
                    profileViewModel?.uploadProfileName()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The flag is written before the super call and read back in onCreate.
        outState.putBoolean("restored", true)
        super.onSaveInstanceState(outState)
    }
}

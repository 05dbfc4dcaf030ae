/*
 * Hosts the profile screen by creating a ProfileViewModel scoped to itself, starting its load
 * unless the fragment is being restored, and adding a ProfileDetailFragment once the load
 * completes, which reaches the same view model through its parent.
 */
package world.trav.activity.profile.view

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.View

import timber.log.Timber

import world.trav.activity.profile.viewModel.ProfileViewModel
import world.trav.uicomponent.base.AppViewModel
import world.trav.uicomponent.base.container.ContainerFragment

class ProfileFragment: ContainerFragment<String, String>(){
    override fun getTAG(): String {
       return "ProfileFragment"
    }

    override fun onCreateViewModel(view: View, savedInstanceState: Bundle?): AppViewModel<String, String> {
        var profileViewModel= ViewModelProviders.of(this).get(ProfileViewModel::class.java)
        // The load runs only when the inherited restored flag is false.
        if(!restored){
            profileViewModel.load()
        }
        return profileViewModel
    }

    override fun handleLoad(data: String) {
        Timber.d("handleLoad")
        attachOnce(ProfileDetailFragment())
    }

    override fun handleLoadError(error: String) {
    }
}

/*
 * Loads the notification list through NotificationViewModel and shows either a list screen or an
 * error screen depending on the result. The view model is created and loaded in onCreateViewModel.
 * A loaded list attaches NotificationListFragment, and an error attaches an ErrorFragment whose
 * retry shows a loading screen and loads again.
 */
package world.trav.activity.notification.view

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.View

import cc.jalralix.trav.notification.Notification

import world.trav.activity.notification.viewModel.NotificationViewModel
import world.trav.uicomponent.base.AppViewModel
import world.trav.uicomponent.base.ErrorFragment
import world.trav.uicomponent.base.LoadFragment
import world.trav.uicomponent.base.LoadingFragment

class NotificationFragment : LoadFragment<ArrayList<Notification>, String>() {

    private lateinit var notificationViewModel: NotificationViewModel

    override fun getTAG(): String {
        return "NotificationFragment"
    }

    override fun onCreateViewModel(view: View, savedInstanceState: Bundle?): AppViewModel<ArrayList<Notification>, String> {
        notificationViewModel = ViewModelProviders.of(this).get(NotificationViewModel::class.java)
        notificationViewModel.load()
        return notificationViewModel
    }


    /**
     * The loaded list is not passed on here; NotificationListFragment is attached with no
     * arguments.
     */
    override fun handleLoad(data: ArrayList<Notification>) {
        attachOnce(NotificationListFragment())
    }

    override fun handleLoadError(e: String) {
        val errorFragment = ErrorFragment()
        errorFragment.setCallback(object : ErrorFragment.Callback{
            // Retry reuses the view model stored in onCreateViewModel, so that method must have
            // run first, since the field is lateinit.
            override fun onRetryClick() {
                showLoading(LoadingFragment())
                notificationViewModel.load()
            }
        })
        attachOnce(errorFragment)
    }
}

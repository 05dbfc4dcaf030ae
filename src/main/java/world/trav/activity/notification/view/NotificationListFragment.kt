/*
 * Shows the list of notifications held by a NotificationViewModel that is shared with the parent
 * fragment. Once the view exists, the fragment observes the model's load data, and each list it
 * receives becomes one row item per notification. Those rows go to the NotificationRecyclerView
 * together with a click callback. The view is cached in v so the observer can reach the recycler
 * view. The observer is detached in onDestroyView, which relies on onViewCreated having set the
 * model first.
 */
package world.trav.activity.notification.view

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cc.jalralix.trav.R
import cc.jalralix.trav.notification.Notification

import de.hdodenhof.circleimageview.CircleImageView

import world.trav.activity.notification.viewModel.NotificationViewModel
import world.trav.uicomponent.base.AppFragment
import world.trav.uicomponent.base.recyclerview.AppRecyclerView
import world.trav.util.ImageUtils

class NotificationListFragment : AppFragment() {

    /**
     * Root view cached by onViewCreated; showNotification does nothing while this is null.
     */
    private var v: View? = null
    private lateinit var notificationViewModel: NotificationViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.notification_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        parentFragment?.let {
            // Scoping the model to the parent fragment lets fragments under the same parent share
            // one instance and its data; with no parent fragment, no model is fetched or observed.
            notificationViewModel = ViewModelProviders.of(it).get(NotificationViewModel::class.java)
            notificationViewModel.load.observe(this, notificationObserver)
        }
        v = view
    }

    /**
     * A single observer instance is kept so that onDestroyView can remove this same object; null
     * lists are ignored.
     */
    private val notificationObserver = object : Observer<ArrayList<Notification>> {
        override fun onChanged(list: ArrayList<Notification>?) {
            list?.let { showNotification(it) }
        }
    }

    private fun showNotification(notifications: ArrayList<Notification>) {
        v?.let {
            // Each notification becomes one row built from the fragment_notification layout; the
            // binder fills in the title, message, date and icon, and wires a click that passes the
            // row position and holder on.
            val items = notifications.map {
                AppRecyclerView.ContentItem(R.layout.fragment_notification, NotificationDataHolder(it), object : AppRecyclerView.DataBindingCallback {
                    override fun onBindView(data: AppRecyclerView.DataHolder, view: View, position: Int, actionCallback: AppRecyclerView.AdapterActionCallback?) {
                        data as NotificationDataHolder
                        val ntf = data.ntf
                        view.findViewById<TextView>(R.id.title).setText(ntf.title)
                        view.findViewById<TextView>(R.id.message).setText(ntf.message)
                        view.findViewById<TextView>(R.id.date).setText(ntf.date)
                        if (ntf.iconId != 0) {
                            view.findViewById<CircleImageView>(R.id.ivIcon).let {
                                ImageUtils.glideShow(view.context, it, R.drawable.ic_trav_logo2)
                            }
                        } else {
                            view.findViewById<CircleImageView>(R.id.ivIcon).let {
                                ImageUtils.glideShow(view.context, it, ntf.iconImage)
                            }
                        }

                        // actionCallback is whatever the recycler view supplies at bind time; when
                        // it is null, clicks do nothing.
                        view.setOnClickListener { actionCallback?.onItemClick(position, data)
                        }
                    }
                })
            }

            val actionCallback = object : AppRecyclerView.AdapterActionCallback {
                override fun onItemClick(position: Int, dataHolder: AppRecyclerView.DataHolder) {
                    dataHolder as NotificationDataHolder
                    // Only notifications without attached data open NewsFragment; clicks on the
                    // others are left unhandled.
                    if (dataHolder.ntf.data == null) {
                        navigate(NewsFragment())
                        return
                    }
                }
            }

            // The whole item array is rebuilt and passed to init on every emission, with the
            // notification string as title.
            it.findViewById<NotificationRecyclerView>(R.id.notificationRecyclerView).init(getString(R.string.notification), items.toTypedArray(), actionCallback = actionCallback)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        notificationViewModel.load.removeObserver(notificationObserver)
    }

    override fun getTAG(): String {
        return "NotificationListFragment"
    }


    /**
     * Wraps a Notification so the generic recycler view can carry it; the binder and the click
     * handler cast back to this type.
     */
    class NotificationDataHolder(val ntf: Notification) : AppRecyclerView.DataHolder()
}

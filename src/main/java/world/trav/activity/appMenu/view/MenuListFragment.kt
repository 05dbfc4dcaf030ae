/*
 * Builds the app menu as a fixed list of recycler rows. Each row pairs a layout, a data holder and
 * a bind lambda that sets the row's text and its click action. The login method and version come
 * from the AppMenuViewModel scoped to the parent fragment. The parent has already loaded it, so
 * nothing is loaded here. The finished rows go to MenuRecyclerView.init together with the menu
 * title.
 */
package world.trav.activity.appMenu.view

import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.login.widget.LoginButton
import cc.jalralix.trav.R
import cc.jalralix.trav.app.ServerRequest
import cc.jalralix.trav.settings.SettingsAct
import world.trav.activity.appMenu.viewModel.AppMenuViewModel
import world.trav.activity.main.view.LogoutAct
import world.trav.activity.notification.view.NotificationFragment
import world.trav.activity.profile.view.ProfileFragment
import world.trav.uicomponent.base.AppFragment
import world.trav.uicomponent.base.recyclerview.AppRecyclerView

class MenuListFragment : AppFragment() {

    /**
     * Stays null until onViewCreated runs with a parent fragment present. Without a parent it
     * stays null.
     */
    private var viewModel: AppMenuViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.app_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view model is shared with the parent AppMenuFragment
        parentFragment?.run {

            // Same owner and class as in AppMenuFragment, so this returns that fragment's instance
            // with the state it has loaded.
            viewModel = ViewModelProviders.of(this)[AppMenuViewModel::class.java]

            // Rows appear in this order: profile, notifications, settings, FAQ, help, review, logout, version.
            val items = arrayListOf(
                    AppRecyclerView.ContentItem(R.layout.app_menu_item,
                            MenuDataHolder(getString(R.string.user_profile))) { data, item, _, _ ->
                        val title = item.findViewById<TextView>(R.id.menuTitle)
                        // The cast holds because each bind lambda receives the holder created
                        // alongside it in the same ContentItem.
                        title.text = (data as MenuDataHolder).title
                        item.setOnClickListener {
                            navigate(ProfileFragment())
                        }
                    },
                    AppRecyclerView.ContentItem(R.layout.app_menu_item,
                            MenuDataHolder(getString(R.string.notification))) { data, item, _, _ ->
                        val title = item.findViewById<TextView>(R.id.menuTitle)
                        title.text = (data as MenuDataHolder).title
                        item.setOnClickListener {
                            navigate(NotificationFragment())
                        }
                    },
                    AppRecyclerView.ContentItem(R.layout.app_menu_item,
                            MenuDataHolder(getString(R.string.settings))) { data, item, _, _ ->
                        val title = item.findViewById<TextView>(R.id.menuTitle)
                        title.text = (data as MenuDataHolder).title
                        item.setOnClickListener {
                            // Settings opens as a separate activity rather than a fragment inside
                            // this screen.
                            startActivity(Intent(item.context, SettingsAct::class.java))
                        }
                    },
                    AppRecyclerView.ContentItem(R.layout.app_menu_item,
                            MenuDataHolder(getString(R.string.faq))) { data, item, _, _ ->
                        val title = item.findViewById<TextView>(R.id.menuTitle)
                        title.text = (data as MenuDataHolder).title
                        item.setOnClickListener {
                            // The FAQ address is built from the server base plus "/faq" and handed
                            // to whatever app handles ACTION_VIEW for that URI.
                            val url = ServerRequest.buildUrl(item.context, "/faq")
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(url)
                            startActivity(intent)
                        }
                    },
                    AppRecyclerView.ContentItem(R.layout.app_menu_item,
                            MenuDataHolder(getString(R.string.help_support))) { data, item, _, _ ->
                        val title = item.findViewById<TextView>(R.id.menuTitle)
                        title.text = (data as MenuDataHolder).title
                        item.setOnClickListener {
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.page/"))
                            startActivity(browserIntent)
                        }
                    },
                    AppRecyclerView.ContentItem(R.layout.app_menu_item,
                            MenuDataHolder(getString(R.string.review))) { data, item, _, _ ->
                        val title = item.findViewById<TextView>(R.id.menuTitle)
                        title.text = (data as MenuDataHolder).title
                        item.setOnClickListener {
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"))
                            startActivity(browserIntent)
                        }
                    },
                    AppRecyclerView.ContentItem(R.layout.app_menu_logout,
                            LogoutDataHolder(getString(R.string.log_out2), viewModel!!.loginMethod)) { data, item, _, _ ->
                        val title = item.findViewById<TextView>(R.id.menuLogoutTitle)
                        title.text = (data as LogoutDataHolder).title
                        item.setOnClickListener {
                            // The logout path depends on how the user signed in. FB clicks the
                            // LoginButton inside this row's own layout, GOOGLE calls
                            // logoutViaGoogle on the host activity, and any other value calls
                            // plain logout. The last two require the host activity to be a
                            // LogoutAct, otherwise the cast throws.
                            when ((data as LogoutDataHolder).logoutMethod) {
                                AppMenuViewModel.LoginMethod.FB -> {
                                    // callOnClick runs the button's click listener directly, so
                                    // the button inside app_menu_logout must exist in that layout.
                                    item.findViewById<LoginButton>(R.id.fbLoginButton).callOnClick()
                                }
                                AppMenuViewModel.LoginMethod.GOOGLE -> {
                                    (this@MenuListFragment.activity as LogoutAct).logoutViaGoogle()
                                }
                                else -> {
                                    (this@MenuListFragment.activity as LogoutAct).logout()
                                }
                            }
                        }
                    },
                    AppRecyclerView.ContentItem(R.layout.app_menu_version,
                            MenuDataHolder(viewModel?.version ?: "")) { data, item, _, _ ->
                        val title = item.findViewById<TextView>(R.id.appVersion)
                        // The version row sets no click listener, so it is display only.
                        title.text = getString(R.string.version, (data as MenuDataHolder).title)
                    })

            val list = view.findViewById<MenuRecyclerView>(R.id.menuRecyclerView)
            // Rows keep the order of the list above. The title string is passed along with them.
            list.init(getString(R.string.app_menu), items.toTypedArray())
        }
    }

    override fun getTAG(): String {
        return "MenuList"
    }

    /**
     * Holds only the text shown in a plain menu row, or the version value for the last row.
     */
    class MenuDataHolder(val title: String) : AppRecyclerView.DataHolder()

    /**
     * Adds the login method that decides which logout path the row's click takes.
     */
    class LogoutDataHolder(val title: String, val logoutMethod: AppMenuViewModel.LoginMethod) : AppRecyclerView.DataHolder()
}

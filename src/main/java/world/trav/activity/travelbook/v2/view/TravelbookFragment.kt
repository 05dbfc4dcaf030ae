/*
 * Shows the travelbook page for the diary id passed in the arguments, in a WebView with JavaScript
 * on and a JSInterface exposed to the page. The page address comes from
 * Travelbook.getServiceEndpoint. The private client watches only main-frame load errors: it blanks
 * the page, remembers the failed URL and shows a lasting snackbar with a retry action.
 * Pull-to-refresh calls that same retry. Without a diary id, only a toast is shown and the WebView
 * stays unconfigured.
 */
package world.trav.activity.travelbook.v2.view

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import cc.jalralix.trav.R

import world.trav.App
import world.trav.activity.travelbook.view.JSInterface
import world.trav.uicomponent.base.AppFragment
import world.trav.util.Log
import world.trav.webService.Travelbook

class TravelbookFragment: AppFragment() {

    companion object {
        /**
         * Argument key under which the caller passes the diary id as a String.
         */
        const val DIARY_ID = "diaryId"
    }

    /**
     * Assigned only when a diary id is present.
     */
    private lateinit var jsInterface: JSInterface

    override fun getTAG(): String {
        return "TravelbookFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_travelbook, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val diaryId = arguments?.getString(DIARY_ID)

        if (diaryId != null){


            // Remote debugging is enabled only from KitKat on, where the API exists, and only when
            // the development flavor is built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && App.PRODUCT_FAVOR == App.DEVELOPMENT_FAVOR) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
            jsInterface = JSInterface(this.pActivity!!,
                    view.findViewById<WebView>(R.id.webView))


            view.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
            view.findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true;
            view.findViewById<WebView>(R.id.webView).settings.useWideViewPort = true;
            // Page scripts reach the interface under the global name Android.
            view.findViewById<WebView>(R.id.webView).addJavascriptInterface(jsInterface, "Android")
            // The client is installed before loadUrl, so an error on the first load is already
            // caught.
            val webClient = TravelWebViewClient(view.findViewById<WebView>(R.id.webView))
            view.findViewById<WebView>(R.id.webView).webViewClient = webClient

            val url = Travelbook.getServiceEndpoint(App.instance, diaryId)
            Log.i("travelbook endpoint $url")
            view.findViewById<WebView>(R.id.webView).loadUrl(url)


            // The spinner is cleared right after retry starts, not when the page finishes loading.
            view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
                webClient.retry()
                view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            }


        } else {

            Toast.makeText(context,
                    getString(R.string.journal_id_is_undefined), Toast.LENGTH_LONG)
                    .show()
        }
    }


    private class TravelWebViewClient(private val webView: WebView) : WebViewClient() {

        /**
         * One snackbar is built per client and reused on every failure; with an indefinite length,
         * it stays until its action is tapped or it is dismissed.
         */
        private val ServiceNotAvaialbleMsg = Snackbar
                .make(webView,
                        webView.context.getString(R.string.service_not_available), Snackbar.LENGTH_INDEFINITE)

        /**
         * Main-frame URL of the last failed load, cleared once retry uses it.
         */
        private var failedUrl: String? = null

        /**
         * After a failure the WebView holds the blank page, so a plain reload would only reload
         * that page. For example, if X fails, retry loads X again; with no recorded failure, it
         * reloads the current page.
         */
        fun retry() {
            val url = failedUrl
            failedUrl = null
            if (url != null) webView.loadUrl(url) else webView.reload()
        }

        /**
         * This request-based overload is called only on API 23 and above.
         */
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Failed images, scripts and other subresources leave the page as it is.
            if (request?.isForMainFrame != true) return
            failedUrl = request.url?.toString()
            // Replaces the WebView's own error page with an empty document.
            webView.loadData("<html></html>", "text/html", null)
            ServiceNotAvaialbleMsg.setAction(R.string.retry) { _ -> retry() }.show()
        }
    }

}

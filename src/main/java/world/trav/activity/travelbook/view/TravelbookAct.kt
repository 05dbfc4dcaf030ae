/*
 * Shows one journal's travelbook page in a WebView, with pull-to-refresh and an up button that
 * acts as back. onCreate reads the journal id from the launching intent, enables JavaScript,
 * exposes a JSInterface to the page as Android and loads the service endpoint. TravelWebViewClient
 * remembers the URL of a failed main-frame load, so a refresh or the snackbar's retry action loads
 * that URL again.
 */
package world.trav.activity.travelbook.view

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import cc.jalralix.trav.R
import world.trav.App
import world.trav.util.Log
import world.trav.webService.Travelbook

class TravelbookAct : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {

    private lateinit var jsInterface : JSInterface

    private var webClient : TravelWebViewClient? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_travelbook)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefresh.setOnRefreshListener(this)


        val journalId = intent.getStringExtra("diaryId")
        // Without a diaryId the activity shows a message and stops before the WebView is set up,
        // so jsInterface stays uninitialized and nothing is loaded.
        if(null == journalId) {
            Snackbar.make(this@TravelbookAct.findViewById(R.id.webView),
                    getString(R.string.journal_id_is_undefined), Snackbar.LENGTH_LONG).show()
            return
        }

        // Remote WebView debugging is turned on only for the development flavor on KitKat and
        // later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && App.PRODUCT_FAVOR == App.DEVELOPMENT_FAVOR) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        jsInterface = JSInterface(this@TravelbookAct, findViewById(R.id.webView))
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        // Page scripts reach the bridge methods through the global name Android, for example
        // Android.refresh().
        findViewById<WebView>(R.id.webView).addJavascriptInterface(jsInterface, "Android")
        webClient = TravelWebViewClient(findViewById<WebView>(R.id.webView))
        findViewById<WebView>(R.id.webView).webViewClient = webClient



        var serviceUrl = Travelbook.getServiceEndpoint(App.instance, journalId)
        Log.i("travelbook endpoint $serviceUrl")
        findViewById<WebView>(R.id.webView).loadUrl(serviceUrl)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRefresh() {
        Log.i( "on refresh")
        val client = webClient
        // The client's retry reloads a failed page by its URL rather than reloading the empty
        // placeholder. The spinner is hidden right away, without waiting for the load.
        if (client != null) client.retry() else findViewById<WebView>(R.id.webView).reload()
        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefresh.isRefreshing = false
    }


    private class TravelWebViewClient(private val webView : WebView) : WebViewClient() {
        /**
         * Created once per client and reused, so every error shows the same indefinite snackbar.
         */
        private val ServiceNotAvaialbleMsg = Snackbar.make(webView,
                webView.context.getString(R.string.service_not_available), Snackbar.LENGTH_INDEFINITE)

        /**
         * URL of the last failed main-frame load. retry uses it once, and later calls just reload.
         */
        private var failedUrl : String? = null

        fun retry() {
            val url = failedUrl
            if (url != null) {
                failedUrl = null
                webView.loadUrl(url)
            } else {
                webView.reload()
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Errors for subresources are ignored, and a null request is handled as a main-frame
            // error.
            if (request?.isForMainFrame == false) return
            failedUrl = request?.url?.toString()
            // Replaces the WebView's error page with an empty document.
            webView.loadData("<html></html>", "text/html", null);
            ServiceNotAvaialbleMsg.setAction(R.string.retry) { retry() }
            ServiceNotAvaialbleMsg.show()
        }
    }
}

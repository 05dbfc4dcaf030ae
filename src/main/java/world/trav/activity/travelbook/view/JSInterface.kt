/*
 * Bridges the travelbook web page and the app. The page calls the @JavascriptInterface methods to
 * reload itself, start or cancel a PDF download, or open an external page, and the class answers
 * by calling named JavaScript functions in the same WebView. A download first asks for the
 * storage-write permission, then enqueues the file with the system DownloadManager and polls it on
 * a disk executor, sending progress, completion or error back to the page. lastDownload and the
 * volatile downloading flag are shared between that poll loop and cancelDownloadPdf, so only the
 * most recently enqueued download is tracked.
 */
package world.trav.activity.travelbook.view

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.firebase.analytics.FirebaseAnalytics
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.PermissionRequestErrorListener
import com.karumi.dexter.listener.single.PermissionListener
import cc.jalralix.trav.R
import world.trav.App
import world.trav.util.Log
import world.trav.util.executor.AppExecutors
import world.trav.webService.Travelbook

class JSInterface(private val activity: AppCompatActivity, private val webView: WebView) {

    /**
     * System download service, used to enqueue the PDF and to query or remove it by id.
     */
    private val mgr: DownloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * Id returned by the last enqueue. It stays 0 until a download starts, and each new download
     * replaces it.
     */
    private var lastDownload: Long = 0
    /**
     * The poll loop in download runs while this is true. It is cleared by cancelDownloadPdf, or by
     * the loop itself on success, failure, timeout or a missing row.
     */
    @Volatile
    private var downloading: Boolean = true
    /**
     * Seconds a download may go with zero progress before the poll loop gives up and reports an
     * error.
     */
    private val timeoutSec = 90

    @JavascriptInterface
    fun refresh() {
        Log.i("refresh travelbook")
        // Bridge calls arrive off the UI thread, so the reload is posted to it.
        activity.runOnUiThread { webView.reload() }
    }

    @JavascriptInterface
    fun downloadPdf(url: String) {
        Log.i("saved pdf: $url")
        // The url is a path relative to the service host, which is prefixed here. Nothing is
        // downloaded unless the write permission is granted.
        val downloadLink = Travelbook.getServiceHost(App.instance) + url
        Log.i("download link $downloadLink")

        Dexter.withActivity(activity)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(object : PermissionListener {
                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                        // Skips any custom rationale and lets the system permission dialog appear.
                        token!!.continuePermissionRequest()
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                        // A plain denial does nothing. Only a permanent one shows a dialog leading
                        // to the settings screen, because the system will no longer ask.
                        if (response != null) {
                            if (response.isPermanentlyDenied) {
                                val builder = android.support.v7.app.AlertDialog.Builder(activity)
                                builder.setTitle(activity.getString(R.string.need_permission))
                                builder.setMessage(activity.getString(R.string.go_to_setting_msg))
                                builder.setPositiveButton(activity.getString(R.string.go_to_setting), { dialogInterface, i ->
                                    dialogInterface.cancel()
                                    openSettings()
                                })
                                builder.setNegativeButton(activity.getString(R.string.cancel), { dialogInterface, i -> dialogInterface.cancel() })
                                builder.show()
                            }
                        }
                    }

                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        activity.runOnUiThread {
                            // Switches the page's button into its downloading state before the
                            // transfer begins.
                            callJavaScript(webView, "activeDownloadButton")
                        }

                        download(downloadLink)
                    }

                }).withErrorListener(object : PermissionRequestErrorListener {
                    override fun onError(error: DexterError) {
                        Log.i("dexter permission error - $error")
                    }

                }).check()
    }

    @JavascriptInterface
    fun cancelDownloadPdf() {
        // Removes the download that lastDownload holds and stops the poll loop at its next check.
        // The page button is reset at once.
        mgr.remove(lastDownload)
        downloading = false
        activity.runOnUiThread {
            callJavaScript(webView, "restoreDownloadButton")
        }

    }

    @JavascriptInterface
    fun directToFbTrav() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://www.facebook.com/example.page/")
        activity.startActivity(intent)
    }

    /**
     * Logs the link to analytics, makes sure the public Downloads folder exists, enqueues the
     * request and starts a background poll loop that runs until downloading is cleared.
     */
    private fun download(downloadLink: String) {
        val analytics = FirebaseAnalytics.getInstance(activity)
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, downloadLink)
        analytics.logEvent("download_pdf", bundle)

        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs()


        // The request saves the file as Journal followed by the epoch seconds and .pdf in public
        // Downloads, so repeated downloads get distinct names.
        val uri = Uri.parse(downloadLink)

        // Create request for android download manager
        val request = DownloadManager.Request(uri)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setTitle("Journal")
                .setVisibleInDownloadsUi(true)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Journal" + System.currentTimeMillis() / 1000 + ".pdf")
        // The id is kept in a field so that cancelDownloadPdf and the poll loop address the same
        // row.
        lastDownload = mgr.enqueue(request)
        downloading = true


        val beginTime = System.currentTimeMillis() / 1000
        // Poll the download manager for progress until the download ends, fails or times out
        AppExecutors.getInstance().diskIO().execute {
            while (downloading) {
                val query = DownloadManager.Query()
                query.setFilterById(lastDownload)
                val cursor = mgr.query(query)

                // When no row matches the id, for example after cancelDownloadPdf removed it, the
                // loop ends after this pass.
                if (!cursor.moveToFirst())
                    downloading = false
                try {
                   val total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                   // Percent done, computed in Long so large sizes do not overflow Int. For
                   // example, 500 of 2000 bytes gives 500*100/2000 = 25. An unknown or zero total
                   // counts as 0.
                   val progress: Int = if (total <= 0) 0 else
                           (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) * 100L / total).toInt()
                   val diff = System.currentTimeMillis() / 1000 - beginTime
                    // The loop stops on success, on failure, or when more than 90 seconds have
                    // passed with progress still 0.
                    if(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
                            || cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED
                            || (diff > timeoutSec && 0 == progress)  )
                        downloading = false

                    Log.i("download $progress%, difference $diff")

                    // At progress 0 nothing is sent to the page. Below 100 the button shows the
                    // percent, and at 100 it is restored.
                    if(progress > 0) {
                        activity.runOnUiThread {
                            if(progress < 100)
                                callJavaScript(webView, "updateActiveDownloadButton", progress.toString())
                            else
                                callJavaScript(webView, "restoreDownloadButton")

                        }
                    }

                    // Failure and the zero-progress timeout also report an error to the page.
                    if(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED
                        || (diff > timeoutSec && 0 == progress) ) {
                        activity.runOnUiThread {
                            Log.i("download error")
                            callJavaScript(webView, "handleDownloadError")
                        }
                    }
                } catch (e: Exception) {
                    Log.i("error download  " + e.toString())
                } finally {
                    // Each pass opens a new cursor, so it is closed whether or not reading it
                    // threw.
                    cursor.close()
                }
            }
        }
    }


    /**
     * Opens this app's details screen in system settings, where the storage permission can be
     * granted.
     */
    fun openSettings() {
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", activity.getPackageName(), null)
        intent.data = uri
        activity.startActivityForResult(intent, 101)
    }

    /**
     * Builds a javascript: URL calling methodName with params and loads it into view. String
     * params are wrapped in single quotes, and others are appended as their toString. For example,
     * updateActiveDownloadButton with "42" gives
     * javascript:try{updateActiveDownloadButton('42')}catch(error){console.error(error.message);}.
     * Page-side errors go to the console. The callers here invoke it on the UI thread.
     */
    fun callJavaScript(view: WebView, methodName: String, vararg params: Any) {
        val stringBuilder = StringBuilder()
        stringBuilder.append("javascript:try{")
        stringBuilder.append(methodName)
        stringBuilder.append("(")
        var separator = ""
        for (param in params) {
            stringBuilder.append(separator)
            val isString = param is String
            if (isString)
                stringBuilder.append("'")
            stringBuilder.append(param)
            if (isString)
                stringBuilder.append("'")
            separator = ","
        }
        stringBuilder.append(")}catch(error){console.error(error.message);}")
        val call = stringBuilder.toString()
        Log.i("callJavaScript: call=$call")
        view.loadUrl(call)
    }
}

/*
 * Converts between Android URIs and plain file paths. Any URI string starting with "http" passes
 * through unchanged and is treated as existing.
 */
package world.trav.util

import java.io.File

object Uri {

    fun getPath(uri: android.net.Uri): String? {
        return if (uri.toString().startsWith("http")) {
            uri.toString()
        } else {
            uri.path
        }
    }

    fun getUri(path: String): android.net.Uri {
        return android.net.Uri.parse("file://$path")
    }

    fun isFileExists(uri: android.net.Uri): Boolean {
        return if (uri.toString().startsWith("http")) {
            true
        } else {
            // A URI without a path throws here.
            File(uri.path!!).exists()
        }
    }
}

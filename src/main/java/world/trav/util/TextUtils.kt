/*
 * Decodes four HTML entities; &amp; goes last, so &amp;lt; becomes &lt;, not <.
 */
package world.trav.util

object TextUtils {

    fun decodeHTMLSpecialChar(value: String): String {
        return value.replace("&gt;", ">")
                .replace("&lt;", "<")
                .replace("&quot;", "\"")
                .replace("&amp;", "&")
    }
}

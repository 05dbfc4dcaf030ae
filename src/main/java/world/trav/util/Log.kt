/*
 * Each one-argument method passes App.LOG_I as the tag to its tagged overload. The tagged methods
 * log msg.toString(), so a null message is logged as the text "null".
 */
package world.trav.util

import world.trav.App

/**
 * The app's logger over android.util.Log; a message without a tag goes under App.LOG_I.
 */
object Log {
    @JvmStatic fun i(msg: String?) = i(App.LOG_I, msg)
    @JvmStatic fun i(tag: String, msg: String?) { android.util.Log.i(tag, msg.toString()) }
    @JvmStatic fun d(msg: String?) = d(App.LOG_I, msg)
    @JvmStatic fun d(tag: String, msg: String?) { android.util.Log.d(tag, msg.toString()) }
    @JvmStatic fun w(msg: String?) = w(App.LOG_I, msg)
    @JvmStatic @JvmOverloads fun w(tag: String, msg: String?, tr: Throwable? = null) { android.util.Log.w(tag, msg.toString(), tr) }
    @JvmStatic fun e(msg: String?) = e(App.LOG_I, msg)
    @JvmStatic @JvmOverloads fun e(tag: String, msg: String?, tr: Throwable? = null) { android.util.Log.e(tag, msg.toString(), tr) }
    @JvmStatic fun wtf(msg: String?) = wtf(App.LOG_I, msg)
    @JvmStatic fun wtf(tag: String, msg: String?) { android.util.Log.wtf(tag, msg.toString()) }
}

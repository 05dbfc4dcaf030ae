/*
 * Groups disk, network and main-thread executors behind one lazily built shared instance; by
 * default disk work runs on a single thread and network work on a pool of THREAD_COUNT threads.
 */
package world.trav.util.executor

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class AppExecutors(private val diskIO: Executor, private val networkIO: Executor, private val mainThread: Executor) {
    constructor() : this(DiskIOThreadExecutor(), Executors.newFixedThreadPool(THREAD_COUNT), MainThreadExecutor())

    fun diskIO(): Executor = diskIO

    fun networkIO(): Executor = networkIO

    fun mainThread(): Executor = mainThread

    private class MainThreadExecutor : Executor {

        private val mainThreadHandler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            // Posting puts the command on the main thread's message queue and returns at once,
            // without waiting for it to run.
            mainThreadHandler.post(command)
        }
    }

    companion object {
        @get:JvmName("instance")
        val instance: AppExecutors by lazy { AppExecutors() }

        fun getInstance() = instance

        private var THREAD_COUNT = 3
    }
}

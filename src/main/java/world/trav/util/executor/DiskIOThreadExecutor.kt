/*
 * Runs submitted commands on one background thread, so disk tasks execute one at a time in the
 * order they were submitted.
 */
package world.trav.util.executor

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Disk IO thread
 */
class DiskIOThreadExecutor : Executor {

    private val mDiskIO: Executor

    init {
        mDiskIO = Executors.newSingleThreadExecutor()
    }

    override fun execute(command: Runnable) {
        mDiskIO.execute(command)
    }
}

/*
 * LoadJob runs its loader's Callable on the executor's thread; LoadLiveData then holds the value,
 * set directly by k or later on the main thread by i.
 */
package loading

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import runner.tasks.MultiTaskRunnable

/** Holds a loaded value: [k] sets it on the main thread, [i] posts it there. */
class LoadLiveData {
    @Volatile
    @JvmField
    var value: Any? = null

    fun k(loaded: Any?) {
        value = loaded
    }

    fun i(loaded: Any?) {
        // The post runs k later, so value keeps its old content until the main thread handles it.
        Handler(Looper.getMainLooper()).post { k(loaded) }
    }
}

/** Runs [load] on [executor], one job at a time, and delivers its value to [liveData]. */
class Loader(@JvmField val load: Callable<Any?>, private val executor: Executor) {
    @JvmField
    var liveData: LoadLiveData? = null

    @JvmField
    var currentJob: LoadJob? = null

    @JvmField
    var cancellingJob: LoadJob? = null

    @JvmField
    var abandoned = false

    /** Starts the current job unless a cancelled one is still running. */
    fun runPendingJob() {
        if (cancellingJob == null) currentJob?.let(executor::execute)
    }
}

/** One run of a loader: status 1 pending, 2 running, 3 finished. */
class LoadJob(@JvmField val loader: Loader) : Runnable {
    @JvmField
    val cancelled = AtomicBoolean()

    @Volatile
    @JvmField
    var status = 1

    override fun run() {
        status = 2
        // load.call runs first, on this thread; if it throws, the exception leaves run before
        // MultiTaskRunnable is made.
        MultiTaskRunnable(9, loader.load.call(), this).run()
    }
}

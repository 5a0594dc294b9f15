/*
 * Pairs scheduled work with a host-supplied Worker and a fresh ValueFuture for its outcome;
 * nothing here starts the worker or completes the future.
 */
package workers

import futures.ValueFuture
import support.ScheduledWork

/** The worker that the host hands in. */
fun interface Worker {
    fun startWork(): ValueFuture
}

/** Runs [worker] for [workSpec]; its outcome goes to [resultFuture]. */
class WorkerRunner(@JvmField val workSpec: ScheduledWork, @JvmField val worker: Worker) {
    @JvmField
    val resultFuture = ValueFuture()

    companion object {
        const val TAG = "WorkerWrapper"
    }
}

/*
 * Scheduler is the host's one-method hook for ScheduledWork; DelayedScheduler only keeps one plus
 * a log tag.
 */
package scheduling

import support.ScheduledWork

/** The scheduler that the host hands in. */
fun interface Scheduler {
    fun schedule(work: ScheduledWork)
}

class DelayedScheduler(@JvmField val scheduler: Scheduler) {
    companion object {
        const val TAG = "DelayedWorkTracker"
    }
}

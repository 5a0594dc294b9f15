/*
 * Caps how many queued blocks run on dispatcher at once: dispatch starts a worker only below
 * parallelism, and nextTask feeds that worker or frees its slot.
 */
package queues

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import runner.tasks.MultiTaskRunnable

/** Runs the tasks dispatched to it on [dispatcher], at most [parallelism] at a time. */
class LimitedTaskQueue(@JvmField val dispatcher: CoroutineDispatcher, private val parallelism: Int) : CoroutineDispatcher() {
    private val queue = ArrayDeque<Runnable>()
    private var workers = 0

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        val task = synchronized(this) {
            queue.addLast(block)
            // With parallelism 2, two dispatches start workers and a third only queues.
            if (workers >= parallelism) return
            workers++
            queue.removeFirst()
        }
        dispatcher.dispatch(this, MultiTaskRunnable(3, task, this))
    }

    /** The next queued task, or null after freeing the worker that asked. */
    fun nextTask(): Runnable? = synchronized(this) {
        queue.removeFirstOrNull() ?: run {
            // Freeing the slot under the same lock as the empty check means a task added
            // afterwards starts a new worker.
            workers--
            null
        }
    }
}

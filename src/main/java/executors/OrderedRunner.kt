/*
 * Wraps each task with this runner in a MultiTaskRunnable and hands them to executor one at a
 * time, tracking the one handed out in active.
 */
package executors

import java.util.concurrent.Executor
import runner.tasks.MultiTaskRunnable

/** Runs its tasks on [executor] one after another, in the order given. */
class OrderedRunner(private val executor: Executor) : Executor {
    @JvmField
    val lock = Any()
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    override fun execute(command: Runnable) {
        synchronized(lock) {
            tasks.addLast(MultiTaskRunnable(10, this, command))
            // While active is set, new tasks only queue; active changes only in scheduleNext.
            if (active == null) scheduleNext()
        }
    }

    /** Hands the next task to the executor; called under [lock]. */
    fun scheduleNext() {
        // An empty queue leaves active null, so the next execute starts its task at once.
        active = tasks.removeFirstOrNull()
        active?.let(executor::execute)
    }
}

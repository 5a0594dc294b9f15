/*
 * Task plumbing around zzw from the Play services tasks library: ResultSource forwards complete to
 * its task's n and fail to its m, and TaskResult returns a stored result or throws its failure
 * wrapped. The listener and continuation interfaces are supplied by callers, and ListenerEntry
 * pairs one listener with its own lock.
 */
package completion

import com.google.android.gms.tasks.zzw

/** A finished task: its result, or the failure that [getResult] throws wrapped. */
open class TaskResult {
    @JvmField
    var result: Any? = null

    @JvmField
    var failure: Exception? = null

    fun getResult(): Any? {
        // A set failure wins over any result: getResult then throws WrappedExecutionException with
        // the failure as cause and never returns result.
        failure?.let { throw WrappedExecutionException(it) }
        return result
    }
}

class WrappedExecutionException(cause: Throwable) : RuntimeException(cause)

/** Completes its [task] with a value or a failure. */
class ResultSource {
    @JvmField
    val task = zzw()

    fun complete(value: Any?) = task.n(value)

    fun fail(error: Exception) = task.m(error)
}

/** Turns a finished task into the value of the next one; handed in by the caller. */
interface TaskContinuation {
    fun then(task: TaskResult): Any?
}

class ContinuationEntry(@JvmField val result: zzw, @JvmField val continuation: TaskContinuation)

interface CompletionListener {
    fun onComplete(task: TaskResult)
}

interface SuccessListener {
    fun onSuccess(result: Any?)
}

/** A listener held under [lock]. */
class ListenerEntry(@JvmField var listener: Any?) {
    @JvmField
    val lock = Any()
}

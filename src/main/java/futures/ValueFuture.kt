/*
 * A one-shot future: every completion goes through complete, which keeps the first outcome in
 * value, opens the latch and runs queued listeners; get waits on the latch and maps the outcome
 * back to a value or an exception. setFuture copies another future's stored outcome, failure or
 * cancellation included.
 */
package futures

import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

/** The value of a cancelled [ValueFuture]. */
class CancelledState(@JvmField val cause: CancellationException)

private class Failure(@JvmField val error: Throwable)

private val PENDING = Any()

/** A future completed once by set, setException, setFuture or cancel; value holds the outcome. */
open class ValueFuture {
    @Volatile
    @JvmField
    var value: Any? = PENDING
    private val done = CountDownLatch(1)
    private val listeners = ArrayList<Runnable>()

    val isDone: Boolean
        get() = value !== PENDING

    fun set(result: Any?) = complete(result)

    fun setException(error: Throwable) = complete(Failure(error))

    fun cancel() = complete(CancelledState(CancellationException("Task was cancelled.")))

    /** Takes the outcome of [future] once it has one. */
    fun setFuture(future: ValueFuture) = future.addListener { complete(future.value) }

    /** Runs [listener] once this future is done, at once when it already is. */
    fun addListener(listener: Runnable) {
        // Sharing the monitor with complete means a listener is either queued before completion or
        // finds the future done and runs at once; none is lost.
        synchronized(this) {
            if (!isDone) {
                listeners.add(listener)
                return
            }
        }
        listener.run()
    }

    private fun complete(outcome: Any?): Boolean {
        synchronized(this) {
            // Later completions return false and change nothing.
            if (isDone) return false
            value = outcome
        }
        done.countDown()
        // Once value is set no listener is added, so this iteration outside the lock sees a fixed
        // list.
        listeners.forEach(Runnable::run)
        return true
    }

    /** Waits for the outcome: the value, or the failure in an ExecutionException. */
    fun get(): Any? {
        done.await()
        return when (val outcome = value) {
            is CancelledState -> throw outcome.cause
            is Failure -> throw ExecutionException(outcome.error)
            else -> outcome
        }
    }
}

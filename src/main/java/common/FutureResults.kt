/*
 * getDone throws IllegalStateException instead of blocking when the future isn't done, so get
 * returns without waiting.
 */
package common

import futures.ValueFuture

object FutureResults {
    /** The value of a done future; its failure comes as an ExecutionException. */
    @JvmStatic
    fun getDone(future: ValueFuture): Any? {
        check(future.isDone) { "Future was expected to be done: $future" }
        return future.get()
    }
}

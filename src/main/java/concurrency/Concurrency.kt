/*
 * Lets non-suspending code finish a waiting coroutine: resume it with a Result or with Unit, or
 * cancel it with a cause.
 */
package concurrency

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi

/** A suspended coroutine to resume or cancel. */
class ContinuationHandle(@JvmField val continuation: CancellableContinuation<Any?>) {
    @OptIn(ExperimentalCoroutinesApi::class)
    fun resumeUndispatched(dispatcher: CoroutineDispatcher) = with(continuation) { dispatcher.resumeUndispatched(Unit) }

    fun resumeWith(result: Result<Any?>) = continuation.resumeWith(result)

    fun cancel(cause: Throwable) = continuation.cancel(cause)
}

package concurrency

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException

/** A suspended coroutine to resume or cancel. */
class ContinuationHandle(@JvmField val continuation: CancellableContinuation<Any?>) {
    @OptIn(ExperimentalCoroutinesApi::class)
    fun resumeUndispatched(dispatcher: CoroutineDispatcher) = with(continuation) { dispatcher.resumeUndispatched(Unit) }

    fun resumeWith(result: Result<Any?>) = continuation.resumeWith(result)

    fun cancel(cause: Throwable) = continuation.cancel(cause)
}

object ErrorReporting {
    /** Hands an uncaught task failure to the coroutine exception handlers. */
    @OptIn(InternalCoroutinesApi::class)
    @JvmStatic
    fun report(error: Throwable, context: CoroutineContext) = handleCoroutineException(context, error)
}

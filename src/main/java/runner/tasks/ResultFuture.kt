/*
 * ResultFuture aliases ValueFuture; ResultCallback has one method for a value and one for a
 * nullable error.
 */
package runner.tasks

typealias ResultFuture = futures.ValueFuture

/** Receives the outcome of a future. */
interface ResultCallback {
    fun onSuccess(value: Any?)

    fun onFailure(error: Throwable?)
}

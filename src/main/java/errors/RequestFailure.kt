/*
 * Exception with a message and optional cause, stored by PendingRequest.fail in its future.
 */
package errors

class RequestFailure(message: String, cause: Throwable?) : Exception(message, cause)

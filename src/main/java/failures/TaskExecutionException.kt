/*
 * An Exception with a message and an optional cause, nothing more.
 */
package failures

class TaskExecutionException(message: String, cause: Throwable?) : Exception(message, cause)

/*
 * A call is answered through success with a result, or through error with a code, an optional
 * message and details.
 */
package channels

/** The reply of a platform-channel call, handed in by the host. */
interface ResultReply {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)
}

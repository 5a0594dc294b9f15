/*
 * Adapts numeric fetch errors to the channel reply: error 404 goes out as code "404" with null
 * details.
 */
package callbacks

import channels.ResultReply

/** Reports a fetch to the channel [result]; errors carry their code as a string. */
class FetchCallback(@JvmField val result: ResultReply) {
    fun error(code: Int, message: String) = result.error(code.toString(), message, null)
}

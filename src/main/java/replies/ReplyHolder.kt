/*
 * Wraps a single ResultReply and nothing else.
 */
package replies

import channels.ResultReply

class ReplyHolder(@JvmField val result: ResultReply)

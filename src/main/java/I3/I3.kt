/*
 * Interface c_2 maps a microsecond time to a Long; q_2 is an immutable two-field holder.
 */
package I3

interface c_2 { fun b(timeUs: Long): Long }

/** Sample rate [f], total samples [k]. */
class q_2(@JvmField val f: Int, @JvmField val k: Long)

/*
 * u_2.k forwards to X0.y_2.j, clamping v into lo..hi; f_2 has one method taking a listener.
 */
package y4

interface f_2 { fun invoke(listener: Any?) }

object u_2 { @JvmStatic fun k(v: Long, lo: Long, hi: Long) = X0.y_2.j(v, lo, hi) }

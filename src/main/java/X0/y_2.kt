/*
 * j clamps v into lo..hi: with lo 0 and hi 10, v 15 gives 10 and v -3 gives 0; when lo exceeds hi
 * the result is always lo.
 */
package X0

object y_2 { @JvmStatic fun j(v: Long, lo: Long, hi: Long) = maxOf(lo, minOf(v, hi)) }

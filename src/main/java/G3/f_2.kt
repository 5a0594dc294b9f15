/*
 * Holds two integers, h and f, fixed at construction, with no logic.
 */
package G3

class f_2(@JvmField val h: Int, @JvmField val f: Int)

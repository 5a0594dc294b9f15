/*
 * c is one shared j0.k_2 already completed with null when the object loads, so listeners added to
 * it run at once.
 */
package K

object m_2 { @JvmField val c = j0.k_2().apply { set(null) } }

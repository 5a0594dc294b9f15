/*
 * Listener interface and bare holder types for player state; nothing here has behavior beyond
 * holding references.
 */
package D3

/** Player listener. */
interface z0_2 { fun I(e: g0_2); fun A(x: F3.h_2); fun r(x: m4.c_2); fun B(x: V3.c_2); fun D(x: o_2) }

class g0_2
class o_2
class v0_2

/** Player with state [a]. */
class H_2(@JvmField val a: a_2)

/** Player state with error [L]. */
class a_2(@JvmField val L: g0_2)

/*
 * q copies e.b into a's b and then drops a, so later q calls do nothing.
 */
package u

/** Image capture: pending request [a], taken image [b]. */
class v0_2(@JvmField var a: F.p_2?) {
    @JvmField var b: Any? = null
    fun m(i: Any?) { b = i }
    fun q(e: F.e_2) { a?.b = e.b; a = null }
}

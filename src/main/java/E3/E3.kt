/*
 * Empty marker a_2 and k_2, four mutable session fields with no logic.
 */
package E3

class a_2

/** Analytics session. */
class k_2 {
    @JvmField var v: Any? = null
    @JvmField var n: D3.v0_2? = null
    @JvmField var x = 0
    @JvmField var y = 0
}

/*
 * Plain state holders: B.d_2 changes l_2's set d and fields e and f under lock b, and u.v0_2.q
 * copies an e_2's throwable into a p_2.
 */
package F

/** Camera repository: lock [b], cameras [c], releasing [d], deinit future [e] and completer [f]. */
class l_2 {
    @JvmField val b = Any()
    @JvmField val c = LinkedHashMap<String, G.G_2>()
    @JvmField val d = HashSet<Any?>()
    @JvmField var e: T5.d_2? = null
    @JvmField var f: j0.h_2? = null
}

/** Capture request [a]; [b] its failure. */
class p_2(@JvmField val a: Int) { @JvmField var b: Throwable? = null }

class e_2(@JvmField val a: Int, @JvmField val b: Throwable)

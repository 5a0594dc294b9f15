/*
 * Small carriers plus d_2, a Runnable whose kind k picks the job: for 16 it drops b from
 * repository a's set d, for 1 it completes j0.h_2 b with null, and for any other kind it runs
 * T2.s_2 a and hands its value or throwable to j0.h_2 b.
 */
package B

import android.view.Display
import java.util.concurrent.Executor

/** Metering point factory for a display. */
class F_2(@JvmField val a: Display, @JvmField val b: G.E_2, @JvmField val c: Float, @JvmField val d: Float)

class h0_2(m: String, c: Throwable?) : Exception(m, c)

/** CameraX: repository [a], executor [d]. */
class z(@JvmField val a: F.l_2, @JvmField val d: Executor)

/** Lock [a], image count [c]; [d] takes the latest image into [b]. */
class s0 {
    @JvmField val a = Any()
    @JvmField var c = 0
    @JvmField var b: Any? = null
    fun d(r: G.i0_2) { b = r.acquireLatestImage() }
}

/** By kind: 16 camera [b] released from repository [a], 1 shutdown done, 20 run fetcher [a]. */
class d_2(private val k: Int, private val a: Any?, private val b: Any?) : Runnable {
    override fun run() {
        when (k) {
            16 -> { val r = a as F.l_2
                // Only the removal that empties d completes f with null and clears f and e, and
                // holding r.b makes that check and the clearing one step for anyone else using
                // that lock.
                synchronized(r.b) { r.d.remove(b); if (r.d.isEmpty()) { r.f?.set(null); r.f = null; r.e = null } } }
            1 -> (b as j0.h_2).set(null)
            else -> { val c = b as j0.h_2; try { c.set((a as T2.s_2).call()) } catch (t: Throwable) { c.setException(t) } }
        }
    }
}

/*
 * Registrar r_2, shared by the thin API classes below, owns one n_2 that maps Long identifiers to
 * objects; p_2 is the error that f5.h3_2.b turns into a reply list.
 */
package T9

import android.content.Context
import android.hardware.camera2.CaptureRequest

/** Registrar: instance manager [c], Context [g]. */
class r_2(@JvmField val g: Context) { @JvmField val c = n_2() }

/** Instance manager: identifier -> instance. */
class n_2 {
    @JvmField val m = HashMap<Long, Any?>()
    /**
     * A second call with the same id replaces the first object, and null can be stored.
     */
    fun a(id: Long, o: Any?) { m[id] = o }
}

class c_2(@JvmField val a: r_2)
class g_2(@JvmField val a: r_2)
class h_2(@JvmField val a: r_2)
class j_2(@JvmField val a: r_2) {
    /**
     * toMap takes a copy, so later changes to the caller's map don't reach the o_2.
     */
    companion object { @JvmStatic fun c(m: Map<CaptureRequest.Key<*>, Any?>) = o_2(m.toMap()) }
}

/** Native object made by API [a]. */
class b_2(@JvmField val a: c_2)

/** Capture-request options. */
class o_2(@JvmField val a: Map<CaptureRequest.Key<*>, Any?>)

class x_2(@JvmField val b: Long)

/** Pigeon error: code [a], message, details [b]. */
class p_2(@JvmField val a: String, m: String?, @JvmField val b: Any?) : Throwable(m)

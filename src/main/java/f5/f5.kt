/*
 * Reply helpers: list wrapping, error lists, logging, resolver-built futures, and executors that
 * run tasks inline or each on a new thread.
 */
package f5

import android.util.Log
import java.util.concurrent.Executor

object U_2 { fun b(x: Any?) = listOf(x) }

/** Error to a pigeon error reply: code, message, details. */
object h3_2 {
    /**
     * Any throwable other than T9.p_2 gives its simple class name, its toString, and its cause
     * with stack trace; an IllegalStateException leads with "IllegalStateException".
     */
    fun b(e: Throwable): List<Any?> = if (e is T9.p_2) listOf(e.a, e.message, e.b)
    else listOf(e.javaClass.simpleName, e.toString(), "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}")
}

object M_2 { fun a(e: Throwable) { Log.e("Pigeon", e.message, e) } }

/** Makes a future and hands its completer to [r]. */
object Y_2 { fun c(r: j0.i_2): j0.k_2 { val f = j0.k_2(); r.g(j0.h_2(f)); return f } }

object b2_2 {
    fun a() = Executor { it.run() }
    fun d() = Executor { Thread(it).start() }
}

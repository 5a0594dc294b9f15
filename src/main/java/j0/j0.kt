/*
 * k_2 extends ValueFuture with executor-based listeners; h_2 forwards set and setException to one
 * k_2, and f5.Y_2.c hands such a completer to an i_2.
 */
package j0

import java.util.concurrent.Executor

/** Resolver: given the completer of a new future, returns a tag for it. */
interface i_2 { fun g(completer: h_2): Any? }

/** Completer of a [k_2]. */
class h_2(private val f: k_2) {
    fun set(v: Any?) = f.set(v)
    fun setException(t: Throwable) = f.setException(t)
}

/** Settable listenable future. */
class k_2 : futures.ValueFuture(), T5.d_2 {
    /**
     * Even on a done future, r goes through e rather than running on the caller.
     */
    override fun a(r: Runnable, e: Executor) = addListener { e.execute(r) }
}

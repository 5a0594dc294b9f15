package T5

import java.util.concurrent.Executor

/** Listenable future: [a] runs the listener on the executor once done. */
interface d_2 { fun a(r: Runnable, e: Executor) }

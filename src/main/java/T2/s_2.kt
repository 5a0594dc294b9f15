package T2

import java.util.concurrent.Callable

/** Fetcher: runs [c]. */
class s_2(c: Callable<Any?>) : Callable<Any?> by c

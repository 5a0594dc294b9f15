/*
 * start and finish stamp an int id on the elapsedRealtime clock under lock, and timings keys the
 * result by the id as a string.
 */
package metrics

import android.os.SystemClock

/** Times spans by id; [timings] holds each finished span's length in ms under its id. */
object TimeTracker {
    @JvmField
    val lock = Any()

    @JvmField
    val timings = HashMap<String, Long>()
    private val started = HashMap<Int, Long>()

    @JvmStatic
    fun start(id: Int) = synchronized(lock) { started[id] = SystemClock.elapsedRealtime() }

    @JvmStatic
    fun finish(id: Int) = synchronized(lock) {
        // A finish without a matching start records nothing; id 7 started at 1000 ms and finished
        // at 1250 ms stores 250 under "7".
        started.remove(id)?.let { timings[id.toString()] = SystemClock.elapsedRealtime() - it }
    }
}

/*
 * A single shared instance that forwards debug messages to Logcat.
 */
package logging

import android.util.Log

class WorkLogger {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    companion object {
        private val instance = WorkLogger()

        @JvmStatic
        fun get() = instance
    }
}

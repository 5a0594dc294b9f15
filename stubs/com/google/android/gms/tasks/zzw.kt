// Stand-in for the task class of a services library that is not served here: n, m and o finish it.
package com.google.android.gms.tasks

import completion.TaskResult

class zzw : TaskResult() {
    /** Set once the task is cancelled. */
    @JvmField
    var d = false

    fun n(value: Any?) {
        result = value
    }

    fun m(error: Exception) {
        failure = error
    }

    fun o() {
        d = true
    }
}

/*
 * PendingRequest keys a future by request id; MessengerConnection maps ids to them and derives
 * idle from that map.
 */
package messaging

import errors.RequestFailure
import futures.ValueFuture

/** A request sent over the messenger, failed or answered through [result]. */
class PendingRequest(@JvmField val requestId: Int) {
    @JvmField
    val result = ValueFuture()

    fun fail(failure: RequestFailure) {
        // setException keeps only the first outcome, so failing an already answered request
        // changes nothing.
        result.setException(failure)
    }
}

/** A messenger connection with its requests that await an answer. */
class MessengerConnection {
    @JvmField
    val pendingRequests = HashMap<Int, PendingRequest>()

    @JvmField
    var idle = false

    /** The connection is idle once no request is pending. */
    fun checkIdle() {
        // idle changes only here, so it lags the map until checkIdle runs.
        idle = pendingRequests.isEmpty()
    }
}

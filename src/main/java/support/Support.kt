/*
 * ToStringEntry is the node that ToStringBuilder walks through next; ScheduledWork pairs an id
 * with a worker class name.
 */
package support

/** One value of a ToStringBuilder's list. */
class ToStringEntry {
    @JvmField
    var value: Any? = null

    @JvmField
    var next: ToStringEntry? = null
}

/** Work handed to a scheduler. */
class ScheduledWork(@JvmField val id: String, @JvmField val workerClassName: String)

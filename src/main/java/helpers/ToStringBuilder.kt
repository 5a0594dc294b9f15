/*
 * Builds Name{...} from a chain of ToStringEntry nodes; head is an empty sentinel that is never
 * printed, and tail starts there.
 */
package helpers

import support.ToStringEntry

/** Prints [className] and the values chained after head as `Name{v1, v2}`. */
class ToStringBuilder(private val className: String) {
    private val head = ToStringEntry()

    @JvmField
    var tail: Any? = head

    override fun toString(): String {
        val text = StringBuilder(className).append('{')
        var entry = head.next
        var separator = ""
        // Point with values 1 and null prints Point{1, null}; with no entries it prints Point{}.
        while (entry != null) {
            text.append(separator).append(entry.value)
            separator = ", "
            entry = entry.next
        }
        return text.append('}').toString()
    }
}

/*
 * Two mutable nullable ids, user and device, with no logic.
 */
package identity

class Identifiers {
    @JvmField
    var userId: String? = null

    @JvmField
    var deviceId: String? = null
}

/*
 * Immutable pair of an ID string and an integer scope.
 */
package ids

class AppSetIdInfo(@JvmField val id: String, @JvmField val scope: Int)

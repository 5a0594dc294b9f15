// Stand-in for a device camera: release() completes at once if [now], else when finish() is called.
package G

class StubCamera(now: Boolean) : G_2 {
    private val f = j0.k_2().apply { if (now) set(null) }
    override fun release() = f
    fun finish() { f.set(null) }
}

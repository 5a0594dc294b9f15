// Stand-in for a device image reader: hands out the images it is given; throws when closed.
package G

class StubImageReader : i0_2 {
    private val q = ArrayList<Any>()
    private var closed = false
    fun add(image: Any) { q.add(image) }
    fun close() { closed = true }
    override fun acquireLatestImage(): Any? {
        check(!closed) { "Reader is closed" }
        return q.lastOrNull().also { q.clear() }
    }
}

/*
 * Drives DispatchCallback through many of its integer kinds under Robolectric. Each test builds
 * one from a kind and one or more target objects. It then either calls the method that kind
 * answers to (b, apply, d, e, invoke or reply) or passes the callback to f5.Y_2.c and checks what
 * comes back. Every call through d shares one reply whose lambda writes into got. Assertions look
 * at effects on the targets' fields, on the registry map reg.c.m and on ShadowLog, not only at
 * return values.
 */
package pigeon.handlers

import android.app.Activity
import android.hardware.camera2.CaptureRequest.CONTROL_AE_LOCK
import android.location.Location
import android.location.LocationManager
import android.util.Range
import android.util.Size
import java.io.IOException
import java.util.concurrent.ExecutionException
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DispatchCallbackTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds the last value the reply lambda received. It is never reset between sends, so a call
     * that does not reply leaves the previous value in place.
     */
    private var got: Any? = null
    private val reply = X4.e_2 { got = it }
    private fun send(kind: Int, api: Any, msg: List<Any?>): Any? { DispatchCallback(kind, api).d(msg, reply); return got }
    /**
     * Wraps repo and f5.b2_2.a() with B.z in a kind-0 DispatchCallback and returns what f5.Y_2.c
     * gives for it; the shutdown test watches its isDone.
     */
    private fun shutdown(repo: F.l_2) = f5.Y_2.c(DispatchCallback(0, B.z(repo, f5.b2_2.a())))

    @Test fun timeToSample() {
        val fs = I3.q_2(48000, 200000)
        // The expected values fit duration × rate / 1,000,000: 2,500,000 × 48,000 / 1,000,000 =
        // 120,000.
        assertEquals(120000L, DispatchCallback(9, fs).b(2_500_000))
        // Here the same formula would give 480,000, but the result is held at 199,999, one below
        // the second constructor argument.
        assertEquals(199999L, DispatchCallback(1, fs).b(10_000_000))
    }

    @Test fun apply() {
        val lm = app.getSystemService(LocationManager::class.java)
        val loc = Location("gps").apply { latitude = 1.5 }
        shadowOf(lm).setLastKnownLocation("gps", loc)
        val u = io.appmetrica.analytics.location.impl.u_2("gps")
        // Kind 2 applied to the manager returns the very Location the shadow holds for "gps", the
        // name u_2 was built with.
        assertSame(loc, DispatchCallback(2, u).apply(lm))
        val q = Q3.q_2()
        // Kind 0 hands back its argument unchanged.
        assertSame(q, DispatchCallback(0, q).apply(q))
    }

    @Test fun registerInstances() {
        val reg = T9.r_2(app)
        val m = reg.c.m
        val api = T9.c_2(reg)
        // Kinds 24 to 28 each store a new instance in reg.c.m under the id given as the first
        // message element, and reply listOf(null) on success.
        assertEquals(listOf(null), send(24, api, listOf(1L)))
        assertSame(api, (m[1L] as T9.b_2).a)
        assertEquals(listOf(null), send(25, T9.j_2(reg), listOf(2L, 10L, 30L)))
        assertEquals(Range(10, 30), m[2L])
        send(26, T9.h_2(reg), listOf(3L, 640L, 480L))
        assertEquals(Size(640, 480), m[3L])
        send(27, T9.g_2(reg), listOf(4L))
        assertSame(CONTROL_AE_LOCK, m[4L])
        send(28, T9.j_2(reg), listOf(5L, mapOf(CONTROL_AE_LOCK to true)))
        assertEquals(mapOf(CONTROL_AE_LOCK to true), (m[5L] as T9.o_2).a)
        // A lower bound of 30 above an upper bound of 10 makes android.util.Range throw. The reply
        // is an error list led by the exception's simple class name, and nothing is stored under
        // 6.
        val err = send(25, T9.j_2(reg), listOf(6L, 30L, 10L)) as List<*>
        assertEquals("IllegalArgumentException", err[0])
        assertFalse(m.containsKey(6L))
    }

    @Test fun meteringFactory() {
        System.setProperty("robolectric.createActivityContexts", "true") // else an Activity has no display
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val reg = T9.r_2(act)
        val info = G.E_2()
        // The stored object keeps the second double, 3.0, as the float 3f in d.
        assertEquals(listOf(null), send(7, T9.c_2(reg), listOf(1L, info, 2.0, 3.0)))
        val f = reg.c.m[1L] as B.F_2
        assertSame(act.display, f.a); assertSame(info, f.b); assertEquals(3f, f.d)
        // An application context has no display, so the same call replies with an
        // UnsupportedOperationException entry instead.
        val err = send(7, T9.c_2(T9.r_2(app)), listOf(2L, info, 2.0, 3.0)) as List<*>
        assertEquals("UnsupportedOperationException", err[0])
    }

    @Test fun imageArrives() {
        val r = G.StubImageReader().apply { add("old"); add("img") }
        val s = B.s0()
        // The reader returns only the newest image and drops the rest, so "old" is never seen and
        // the count in c is 1.
        DispatchCallback(1, s).e(r)
        assertEquals(1, s.c); assertEquals("img", s.b)
        val cap = u.v0_2(null)
        r.add("next")
        DispatchCallback(0, cap).e(r)
        assertEquals("next", cap.b)
        DispatchCallback(0, cap).e(r) // null image, nothing pending: nothing happens
        val req = F.p_2(7)
        cap.a = req
        // With a request pending in a, a null image fails that request with this message and
        // clears a.
        DispatchCallback(0, cap).e(r)
        assertEquals("Failed to acquire latest image", req.b!!.message)
        assertNull(cap.a)
        r.close()
        DispatchCallback(0, cap).e(r) // closed, nothing pending: nothing happens
        val req2 = F.p_2(8)
        cap.a = req2
        // A closed reader throws IllegalStateException. The pending request fails with a B.h0_2
        // carrying it as cause, and the last image in b is kept.
        DispatchCallback(0, cap).e(r)
        assertTrue(req2.b is B.h0_2 && req2.b!!.cause is IllegalStateException)
        assertNull(cap.a); assertEquals("next", cap.b)
    }

    @Test fun playerEvents() {
        val seen = ArrayList<Any>()
        val l = object : D3.z0_2 {
            override fun I(e: D3.g0_2) { seen += e }
            override fun A(x: F3.h_2) { seen += x }
            override fun r(x: m4.c_2) { seen += x }
            override fun B(x: V3.c_2) { seen += x }
            override fun D(x: D3.o_2) { seen += x }
        }
        val e = D3.g0_2(); val e2 = D3.g0_2(); val h = F3.h_2(); val c = m4.c_2(); val v = V3.c_2(); val o = D3.o_2()
        // Kinds 3 to 8 each forward their object to one listener method. Kind 6 forwards e2 taken
        // from inside D3.H_2(D3.a_2(...)), so seen lists e2, not the wrapper.
        listOf(e, h, c, D3.H_2(D3.a_2(e2)), v, o).forEachIndexed { i, x -> DispatchCallback(i + 3, x).invoke(l) }
        assertEquals(listOf(e, h, c, e2, v, o), seen)
        val s = E3.k_2(); val t = E3.a_2(); val n = D3.v0_2()
        DispatchCallback(t, f4.t_2(), f4.y_2("fmt"), IOException(), false).invoke(s)
        DispatchCallback(t, n, 11).invoke(s)
        // The expected x = 10 and y = 4 are twice the 5 and 2 passed, one share per call.
        repeat(2) { DispatchCallback(t, G3.f_2(5, 2), 12).invoke(s) }
        assertEquals("fmt", s.v); assertSame(n, s.n); assertEquals(10, s.x); assertEquals(4, s.y)
    }

    @Test fun shutdown() {
        val repo = F.l_2()
        // With no cameras the result is done at once.
        assertTrue(shutdown(repo).isDone)
        repo.c["0"] = G.StubCamera(true)
        assertTrue(shutdown(repo).isDone)
        // A camera that releases at once still leaves the repository emptied and e cleared.
        assertTrue(repo.c.isEmpty()); assertNull(repo.e)
        val cam = G.StubCamera(false)
        repo.c["1"] = cam; repo.c["2"] = G.StubCamera(true)
        // One camera still releasing keeps the result pending and repo.f set. Once finish
        // completes it, f is cleared and d emptied.
        val f = shutdown(repo)
        assertFalse(f.isDone); assertNotNull(repo.f)
        cam.finish()
        assertTrue(f.isDone); assertNull(repo.f); assertTrue(repo.d.isEmpty())
    }

    @Test fun futures() {
        // Kind 16 runs the lambda; a thrown exception surfaces from get as the cause of an
        // ExecutionException.
        assertEquals(42, f5.Y_2.c(DispatchCallback(16, T2.s_2 { 42 })).get())
        val bad = f5.Y_2.c(DispatchCallback(16, T2.s_2 { throw IOException("x") }))
        assertTrue(assertThrows(ExecutionException::class.java) { bad.get() }.cause is IOException)
        val m = Q.m_2(); val o = Q.o_2()
        val fm = f5.Y_2.c(DispatchCallback(19, m)); val fo = f5.Y_2.c(DispatchCallback(17, o))
        // The results of kinds 19 and 17 complete only when m.p and o.k are set.
        m.p!!.set("a"); o.k!!.set("b")
        assertEquals("a", fm.get()); assertEquals("b", fo.get())
    }

    @Test fun replies() {
        val seen = ArrayList<Boolean>()
        val key = DispatchCallback(18, DispatchCallback(0, F9.y_2 { seen += it }))
        // Only handled:true gives true; a null reply or an object without the key gives false.
        listOf(JSONObject("{\"handled\":true}"), null, JSONObject("{}")).forEach { key.reply(it) }
        assertEquals(listOf(true, false, false), seen)
        val rm = DispatchCallback(5, T9.x_2(9))
        // A one-element list counts as success and logs nothing under "Pigeon".
        rm.reply(listOf(null))
        assertTrue(ShadowLog.getLogsForTag("Pigeon").isEmpty())
        // A three-element list logs an error whose code is its first element; a reply that is not
        // a list logs one with code "channel-error".
        rm.reply(listOf("c", "m", null))
        rm.reply("x")
        assertEquals(listOf("c", "channel-error"), ShadowLog.getLogsForTag("Pigeon").map { (it.throwable as T9.p_2).a })
        // Each of the two errors is also logged once under PigeonProxyApiRegistrar.
        assertEquals(2, ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").size)
    }
}

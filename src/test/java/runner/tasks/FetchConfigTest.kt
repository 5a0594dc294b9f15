/*
 * Runs the config fetch task, MultiTaskRunnable kind 17, against a local ConfigServerStub. It
 * checks which reply the task sends, what it stores in FetchPreferences and what FetcherState
 * holds afterwards. Every fetch builds a fresh FetcherState and runtime but runs on the test
 * thread, so replies fill in call order. Stored preferences carry over between fetches within one
 * test, and Robolectric starts each test with them empty.
 */
package runner.tasks

import callbacks.FetchCallback
import channels.ResultReply
import common.ContextHolder
import common.FetchPreferences
import configserver.ConfigServerStub
import network.NetworkClient
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import proto.ConfigFlag
import proto.ConfigResponse
import proto.FlagValue
import runtime.ConfigRuntime
import runtime.ConfigSettings
import runtime.FetcherState
import runtime.IdentifierProvider

@RunWith(RobolectricTestRunner::class)
class FetchConfigTest {
    private val server = ConfigServerStub()
    private val replies = ArrayList<String>()

    init {
        ContextHolder.appContext = RuntimeEnvironment.getApplication()
        // Client "app" serves one color flag valued blue with test id t1; "empty" serves a
        // response with no fields set.
        server.load("app", config("exp1", FlagValue().apply { testId = "t1"; value = "blue" }))
        server.load("empty", ConfigResponse())
    }

    @After
    fun stop() = server.close()

    private fun config(experiments: String, vararg values: FlagValue) = ConfigResponse().apply {
        this.experiments = experiments
        id = "id-$experiments"
        flags = arrayOf(ConfigFlag().apply { name = "color"; this.values = arrayOf(*values) })
    }

    /**
     * With ids = false the identifier provider gets nothing. throttleMs goes straight into
     * FetcherState, and the reply only records "success" or "error " plus the code.
     */
    private fun fetch(clientId: String, client: OkHttpClient = server.client(), throttleMs: Long = -1, ids: Boolean = true): FetcherState {
        val state = FetcherState(NetworkClient(client), throttleMs)
        val identifiers = IdentifierProvider().apply { if (ids) provide("user", "device") }
        val reply = object : ResultReply {
            override fun success(result: Any?) { replies.add("success") }
            override fun error(code: String, message: String?, details: Any?) { replies.add("error $code") }
        }
        MultiTaskRunnable(17, ConfigRuntime(state, ConfigSettings(clientId, mapOf("f" to "on")), identifiers), FetchCallback(reply)).run()
        return state
    }

    @Test
    fun fetchesStoresAndThenGetsNotModified() {
        val first = fetch("app")
        assertEquals("blue", first.fetchedConfig["color"]!!.value)
        assertEquals(listOf("success"), replies)
        val preferences = FetchPreferences.get()
        assertEquals("exp1", preferences.getString("experiments", null))
        assertTrue(preferences.getString("fetched_config_key", "")!!.contains("blue"))
        // Waiting past a millisecond makes the second fetch's time strictly later than the first.
        Thread.sleep(2)
        val second = fetch("app")
        assertEquals(listOf("success", "success"), replies)
        assertEquals("t1", second.fetchedConfig["color"]!!.testId)
        assertTrue(second.lastFetchedTimeMs > first.lastFetchedTimeMs)
        // Read back from the first fetch: a 304 leaves the stored state as it was
        assertEquals(true, second.shouldNotifyAdapter)
    }

    @Test
    fun reportsEachFailureOnce() {
        fetch("unknown")
        fetch("empty")
        server.load("app", config("exp2"))
        fetch("app")
        server.close()
        fetch("app")
        fetch("app", throttleMs = Long.MAX_VALUE)
        // In order the codes are: unknown client id (the stub answers 404) 5, empty response 1, a
        // color flag with no values 3, closed server 6, throttled 4. The last is 4 though the
        // server is closed, so the throttle is checked before any request.
        assertEquals(listOf("error 5", "error 1", "error 3", "error 6", "error 4"), replies)
        // The exp2 experiments are stored even though that fetch replied error 3.
        assertEquals("exp2", FetchPreferences.get().getString("experiments", null))
    }

    @Test
    fun needsIdentifiers() {
        fetch("app", ids = false)
        // Without identifiers the fetch replies error 2 and nothing else.
        assertEquals(listOf("error 2"), replies)
    }
}

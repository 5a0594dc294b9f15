/*
 * Runs a config fetch against a ConfigServerStub loaded with one flag and prints what
 * fetchedConfig then holds; then queues three tasks on OrderedRunner over a two-thread pool, the
 * last of which shuts the pool down.
 */
package example

import callbacks.FetchCallback
import channels.ResultReply
import common.ContextHolder
import configserver.ConfigServerStub
import executors.OrderedRunner
import java.util.concurrent.Executors
import network.NetworkClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import proto.ConfigFlag
import proto.ConfigResponse
import proto.FlagValue
import runner.tasks.MultiTaskRunnable
import runtime.ConfigRuntime
import runtime.ConfigSettings
import runtime.FetcherState
import runtime.IdentifierProvider

/** The library as a caller uses it, with Robolectric as its host. Run: see README. */
@RunWith(RobolectricTestRunner::class)
class ConfigExample {
    @Test
    fun run() {
        // appContext is lateinit, so readers such as FetchPreferences.get throw until this runs.
        ContextHolder.appContext = RuntimeEnvironment.getApplication()
        // use closes the stub when the block ends, even if it throws.
        ConfigServerStub().use { server ->
            server.load("demo", ConfigResponse().apply {
                experiments = "exp-a"
                flags = arrayOf(ConfigFlag().apply { name = "theme"; values = arrayOf(FlagValue().apply { testId = "t7"; value = "dark" }) })
            })
            val state = FetcherState(NetworkClient(server.client()), 60_000L)
            // provide opens the latch at once, so nothing waiting on these ids blocks.
            val ids = IdentifierProvider().apply { provide("user-1", "device-1") }
            val reply = object : ResultReply {
                override fun success(result: Any?) = println("fetch: success")
                override fun error(code: String, message: String?, details: Any?) = println("fetch: error $code $message")
            }
            // run is called directly on this thread, so the prints below come after it returns.
            MultiTaskRunnable(17, ConfigRuntime(state, ConfigSettings("demo", mapOf()), ids), FetchCallback(reply)).run()
            // A theme entry with test t7 and value dark prints as flag theme = dark (test t7).
            state.fetchedConfig.forEach { (name, flag) -> println("flag $name = ${flag.value} (test ${flag.testId})") }
        }
        val pool = Executors.newFixedThreadPool(2)
        val runner = OrderedRunner(pool)
        // The 50 ms sleep means that if tasks overlapped on the two threads, task 2 would print
        // first.
        runner.execute { Thread.sleep(50); println("task 1") }
        runner.execute { println("task 2") }
        // shutdown lets running and queued pool tasks finish but refuses new ones.
        runner.execute { pool.shutdown() }
        // Returns once the pool terminates or after five seconds, whichever comes first.
        pool.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS)
    }
}

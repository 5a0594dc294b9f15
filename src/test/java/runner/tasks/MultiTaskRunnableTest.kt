/*
 * Exercises MultiTaskRunnable kind by kind. Each test builds one from an integer kind and two
 * arguments, calls run() on the test thread, and checks what reached the target argument; some
 * kinds take the target first, others second. The shared seen list collects every callback's
 * output in call order, so most tests end by comparing it with the expected sequence. The future
 * helpers give ResultFutures that are already finished, so each run completes synchronously. Only
 * the loader test needs a worker thread and a main-looper idle.
 */
package runner.tasks

import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import appset.AppSetIdException
import appset.AppSetIdStore
import channels.ResultReply
import com.google.android.gms.tasks.zzw
import common.FontCallback
import completion.CompletionListener
import completion.ContinuationEntry
import completion.ListenerEntry
import completion.ResultSource
import completion.SuccessListener
import completion.TaskContinuation
import completion.TaskResult
import completion.WrappedExecutionException
import concurrency.ContinuationHandle
import executors.OrderedRunner
import failures.TaskExecutionException
import fonts.FontRequestHolder
import ids.AppSetIdInfo
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import loading.LoadJob
import loading.LoadLiveData
import loading.Loader
import messaging.MessengerConnection
import messaging.PendingRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import queues.LimitedTaskQueue
import replies.ReplyHolder
import scheduling.DelayedScheduler
import support.ScheduledWork
import workers.WorkerRunner

@RunWith(RobolectricTestRunner::class)
class MultiTaskRunnableTest {
    private val seen = ArrayList<Any?>()

    /**
     * Success values and error codes both land in seen, so a test can check either.
     */
    private val reply = object : ResultReply {
        override fun success(result: Any?) { seen.add(result) }
        override fun error(code: String, message: String?, details: Any?) { seen.add(code) }
    }

    private fun future(value: Any?) = ResultFuture().apply { set(value) }

    private fun failed(error: Throwable) = ResultFuture().apply { setException(error) }

    @Test
    fun deliversAFinishedFutureToItsCallback() {
        val callback = object : ResultCallback {
            override fun onSuccess(value: Any?) { seen.add(value) }
            override fun onFailure(error: Throwable?) { seen.add(error) }
        }
        val boom = IllegalStateException("boom")
        MultiTaskRunnable(0, future("v"), callback).run()
        MultiTaskRunnable(0, failed(boom), callback).run()
        // A future that is not done yet is not waited on; the callback gets a new
        // IllegalStateException instead.
        MultiTaskRunnable(0, ResultFuture(), callback).run()
        assertEquals(listOf("v", boom), seen.take(2))
        assertTrue(seen[2] is IllegalStateException && seen[2] !== boom)
        // toString names only the callback; a null first argument does not affect it.
        assertEquals("MultiTaskRunnable{$callback}", MultiTaskRunnable(0, null, callback).toString())
    }

    @Test
    fun resumesAContinuationInPlace() {
        val dispatcher = Handler(Looper.getMainLooper()).asCoroutineDispatcher()
        var handle: ContinuationHandle? = null
        var resumed = false
        // UNDISPATCHED runs the body on this thread up to the suspension, so handle is set before
        // run() is called.
        CoroutineScope(dispatcher).launch(start = CoroutineStart.UNDISPATCHED) {
            suspendCancellableCoroutine<Any?> { handle = ContinuationHandle(it) }
            resumed = true
        }
        MultiTaskRunnable(1, handle, dispatcher).run()
        // No main-looper idle comes between run() and this check, so the resumption has to happen
        // within run() itself.
        assertTrue(resumed)
    }

    @Test
    fun repliesToChannelResults() {
        MultiTaskRunnable(2, reply, "posted").run()
        // Kind 12 takes the value first and the holder second, the reverse of kind 2.
        MultiTaskRunnable(12, "held", ReplyHolder(reply)).run()
        assertEquals(listOf("posted", "held"), seen)
    }

    @Test
    fun limitedQueueRunsEveryTaskAndYieldsAfterSixteen() {
        val posted = ArrayList<Runnable>()
        val base = object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) { posted.add(block) }
        }
        // With a limit of 1, the twenty dispatches post a single worker to base rather than one
        // each.
        val queue = LimitedTaskQueue(base, 1)
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        // Task 3's error reaches this handler instead of stopping the worker, so its message lands
        // in seen between 3 and 4.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> seen.add(e.message) }
        try {
            repeat(20) { i -> queue.dispatch(EmptyCoroutineContext, Runnable { seen.add(i); if (i == 3) error("task 3") }) }
            assertEquals(1, posted.size)
            posted.removeAt(0).run()
            // The first worker ran tasks 0 to 15. Sixteen ids plus task 3's message make 17, and
            // the worker posted itself again for the remaining four.
            assertEquals(17, seen.size)
            posted.removeAt(0).run()
        } finally {
            thread.uncaughtExceptionHandler = handler
        }
        assertEquals((0..3).toList() + "task 3" + (4..19).toList(), seen)
        // After the last four tasks run, nothing more is posted.
        assertTrue(posted.isEmpty())
    }

    @Test
    fun timesOutOnlyAPendingRequest() {
        val connection = MessengerConnection()
        val request = PendingRequest(7)
        connection.pendingRequests[7] = request
        // Kind 4 finds request 7 still pending under its own key, removes it, fails its result and
        // leaves the connection idle.
        MultiTaskRunnable(4, connection, request).run()
        assertTrue(connection.pendingRequests.isEmpty() && connection.idle)
        val error = runCatching { request.result.get() }.exceptionOrNull() as ExecutionException
        assertEquals("Timed out waiting for response", error.cause!!.message)
        connection.idle = false
        // Request 8 is not in the map, so nothing changes and idle stays false.
        MultiTaskRunnable(4, connection, PendingRequest(8)).run()
        assertFalse(connection.idle)
    }

    @Test
    fun awaitsAFutureFromACoroutine() {
        fun await(future: ResultFuture) = runBlocking {
            // Kind 5 resumes the continuation with the future's value or failure.
            runCatching { suspendCancellableCoroutine<Any?> { MultiTaskRunnable(5, future, ContinuationHandle(it)).run() } }
        }
        val boom = IllegalStateException("boom")
        assertEquals("v", await(future("v")).getOrNull())
        // The failure comes back as the same boom object, not wrapped.
        assertSame(boom, await(failed(boom)).exceptionOrNull())
        // A cancelled future ends the coroutine with CancellationException.
        assertTrue(await(ResultFuture().apply { cancel() }).exceptionOrNull() is CancellationException)
    }

    @Test
    fun startsWorkOnlyAfterItsPrecondition() {
        val work = ScheduledWork("id", "app.SyncWorker")
        val runner = WorkerRunner(work) { seen.add("started"); future("done") }
        // A finished precondition starts the worker, and the worker's own future becomes the
        // runner's result.
        MultiTaskRunnable(6, future(null), runner).run()
        assertEquals("done", runner.resultFuture.get())
        val failedRunner = WorkerRunner(work) { seen.add("never"); future(null) }
        MultiTaskRunnable(6, failed(IllegalStateException("no")), failedRunner).run()
        // get throws an ExecutionException around a wrapper whose cause is the precondition's
        // IllegalStateException, so "no" sits two causes deep.
        assertEquals("no", runCatching { failedRunner.resultFuture.get() }.exceptionOrNull()!!.cause!!.cause!!.message)
        val cancelled = WorkerRunner(work) { seen.add("never"); future(null) }.apply { resultFuture.cancel() }
        // A runner whose result future is already cancelled never starts, so seen holds only
        // "started" from the first runner.
        MultiTaskRunnable(6, future(null), cancelled).run()
        assertEquals(listOf("started"), seen)
    }

    @Test
    fun handsDelayedWorkToTheScheduler() {
        val work = ScheduledWork("w1", "app.SyncWorker")
        MultiTaskRunnable(7, work, DelayedScheduler { seen.add(it) }).run()
        assertEquals(listOf(work), seen)
    }

    @Test
    fun runsCallablesIntoTasks() {
        val passed = TaskExecutionException("passed", null)
        val sources = List(3) { ResultSource() }
        MultiTaskRunnable(8, Callable { "v" }, sources[0]).run()
        MultiTaskRunnable(8, Callable { throw passed }, sources[1]).run()
        // A TaskExecutionException thrown by the callable fails the task as it is; any other
        // exception is wrapped in a new TaskExecutionException.
        MultiTaskRunnable(8, Callable { error("x") }, sources[2]).run()
        assertEquals("v", sources[0].task.getResult())
        assertSame(passed, sources[1].task.failure)
        assertTrue(sources[2].task.failure is TaskExecutionException && sources[2].task.failure!!.cause is IllegalStateException)
        val task = zzw()
        // Kind 16 takes the task first and the callable second.
        MultiTaskRunnable(16, task, Callable { "w" }).run()
        assertEquals("w", task.result)
        // Even an Error such as StackOverflowError is caught; it fails the task wrapped in a
        // RuntimeException.
        MultiTaskRunnable(16, task, Callable { throw StackOverflowError() }).run()
        assertTrue(task.failure is RuntimeException && task.failure!!.cause is StackOverflowError)
    }

    @Test
    fun deliversALoadOrStartsThePendingJob() {
        val jobs = ArrayList<Runnable>()
        val loader = Loader({ "loaded" }, Executor { jobs.add(it) })
        loader.liveData = LoadLiveData()
        val cancelled = LoadJob(loader).apply { this.cancelled.set(true) }
        loader.cancellingJob = cancelled
        loader.currentJob = LoadJob(loader)
        // Kind 9 with a job already cancelled marks it status 3 and hands the loader's current job
        // to the executor, which captures it in jobs.
        MultiTaskRunnable(9, null, cancelled).run()
        assertEquals(3, cancelled.status)
        assertSame(loader.currentJob, jobs.single())
        val worker = Thread(jobs[0])
        worker.start()
        worker.join()
        // The load ran on the worker thread, but the value reaches liveData through the main
        // looper. It stays null until the looper is idled, and only then is currentJob cleared.
        assertEquals(null, loader.liveData!!.value)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("loaded", loader.liveData!!.value)
        assertEquals(null, loader.currentJob)
    }

    @Test
    fun runsTasksInOrderEvenWhenOneThrows() {
        val queued = ArrayDeque<Runnable>()
        val runner = OrderedRunner { queued.addLast(it) }
        runner.execute { seen.add(1); error("first fails") }
        runner.execute { seen.add(2) }
        // The second task waits behind the first, so only one is handed to the underlying queue.
        assertEquals(1, queued.size)
        assertEquals("first fails", runCatching { queued.removeFirst().run() }.exceptionOrNull()!!.message)
        // The first task's exception escaped its run(), yet the second task was still queued, so
        // order holds after a failure.
        queued.removeFirst().run()
        assertEquals(listOf(1, 2), seen)
    }

    @Test
    fun keepsAnUnexpiredAppSetIdAndReplacesAnExpiredOne() {
        val context = RuntimeEnvironment.getApplication()
        val store = AppSetIdStore(context)
        // Kind 11 completes the source's task with the store's id info.
        fun appSetId() = ResultSource().also { MultiTaskRunnable(11, store, it).run() }.task.getResult() as AppSetIdInfo
        val first = appSetId().id
        // A second call soon after returns the same id.
        assertEquals(first, appSetId().id)
        // A last-used time of 1000 counts as expired, so the next call makes a new id and stores
        // it under app_set_id.
        AppSetIdStore.preferences(context).edit().putLong("app_set_id_last_used_time", 1000L).commit()
        val renewed = appSetId().id
        assertNotEquals(first, renewed)
        assertEquals(renewed, AppSetIdStore.preferences(context).getString("app_set_id", null))
    }

    @Test
    fun failsWhenTheAppSetIdCannotBeStored() {
        val source = ResultSource()
        // UnwritableContext's commit returns false, so saving the id fails the task with
        // AppSetIdException, and getResult then throws WrappedExecutionException.
        MultiTaskRunnable(11, AppSetIdStore(UnwritableContext()), source).run()
        assertTrue(source.task.failure is AppSetIdException)
        assertTrue(runCatching { source.task.getResult() }.exceptionOrNull() is WrappedExecutionException)
    }

    @Test
    fun continuesATaskUnlessItsSourceIsCancelled() {
        val source = zzw().apply { n(2) }
        val doubled = ContinuationEntry(zzw(), object : TaskContinuation {
            override fun then(task: TaskResult) = task.getResult() as Int * 2
        })
        MultiTaskRunnable(13, source, doubled).run()
        // The source's result 2, doubled by the continuation, gives 4.
        assertEquals(4, doubled.result.result)
        val boom = IllegalStateException("boom")
        val failing = ContinuationEntry(zzw(), doubled.continuation)
        MultiTaskRunnable(13, zzw().apply { m(boom) }, failing).run()
        // A failed source's exception reaches the continuation's task unchanged.
        assertSame(boom, failing.result.failure)
        val cancelled = ContinuationEntry(zzw(), doubled.continuation)
        MultiTaskRunnable(13, zzw().apply { o() }, cancelled).run()
        // A cancelled source leaves the continuation's task cancelled as well, with d set.
        assertTrue(cancelled.result.d)
    }

    @Test
    fun callsTaskListenersUnderTheirLock() {
        val task = zzw().apply { n("r") }
        val complete = ListenerEntry(object : CompletionListener {
            override fun onComplete(task: TaskResult) { seen.add(task) }
        })
        MultiTaskRunnable(14, task, complete).run()
        // A ListenerEntry with no listener makes kind 14 do nothing.
        MultiTaskRunnable(14, task, ListenerEntry(null)).run()
        // Kind 15 passes the task's result, not the task, to a success listener.
        MultiTaskRunnable(15, task, ListenerEntry(object : SuccessListener {
            override fun onSuccess(result: Any?) { seen.add(result) }
        })).run()
        assertEquals(listOf(task, "r"), seen)
    }

    @Test
    fun handsALoadedTypefaceToItsCallback() {
        val callback = object : FontCallback {
            override fun onTypefaceReady(typeface: Typeface) { seen.add(typeface) }
        }
        MultiTaskRunnable(18, FontRequestHolder(callback), Typeface.DEFAULT).run()
        // With no callback, kind 19 delivers nothing; only the kind-18 call adds to seen.
        MultiTaskRunnable(19, FontRequestHolder(null), Typeface.DEFAULT).run()
        assertEquals(listOf(Typeface.DEFAULT), seen)
    }
}

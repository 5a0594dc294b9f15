/*
 * Runs one of many unrelated jobs, chosen by the integer kind. run() switches on kind and casts
 * payload and target to the types that branch expects, so whoever builds an instance must pair
 * each kind with matching objects or a ClassCastException is thrown when it runs. The branches
 * deliver future results to callbacks and continuations, drain a limited task queue in batches,
 * time out IPC requests, start and schedule work, settle task continuations and listeners, store
 * an app-set ID, and run a blocking config fetch over HTTP. payload is a var only because the
 * queue-draining branch replaces it with each next task. Any kind outside 0 to 17 falls through to
 * the font callback branch.
 */
package runner.tasks

import helpers.ToStringBuilder

import queues.LimitedTaskQueue

import workers.WorkerRunner

import transport.HttpCall
import transport.HttpMediaType

import channels.ResultReply

import support.ScheduledWork
import support.ToStringEntry

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import com.google.android.gms.tasks.zzw

import common.ConfigSerializer
import common.ContextHolder
import common.FetchPreferences
import common.FetchResult
import common.FutureResults
import common.PackageInfoProvider

import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.handleCoroutineException

import completion.CompletionListener
import completion.ContinuationEntry
import completion.ListenerEntry
import completion.ResultSource
import completion.SuccessListener
import completion.TaskResult
import completion.WrappedExecutionException

import okhttp3.EventListener

import proto.AppRequest
import proto.ClientFeature
import proto.ConfigResponse
import proto.TimingEntry

import appset.AppSetIdException
import appset.AppSetIdStore
import bodies.ByteArrayBody
import callbacks.FetchCallback
import concurrency.ContinuationHandle
import config.ConfigValue
import encoding.ProtoInternal
import encoding.ProtoWriter
import errors.RequestFailure
import executors.OrderedRunner
import failures.TaskExecutionException
import fonts.FontRequestHolder
import futures.CancelledState
import futures.ValueFuture
import identity.Identifiers
import ids.AppSetIdInfo
import loading.LoadJob
import logging.WorkLogger
import messaging.MessengerConnection
import messaging.PendingRequest
import metrics.TimeTracker
import replies.ReplyHolder
import requests.RequestBuilder
import results.FetchFailure
import results.FetchHttpError
import results.FetchNotModified
import results.FetchSuccess
import runtime.ConfigRuntime
import scheduling.DelayedScheduler

/**
 * The secondary constructor ignores its Boolean and only swaps the two object arguments, so both
 * constructors build the same state.
 */
class MultiTaskRunnable(
    val kind: Int,
    var payload: Any?,
    val target: Any?,
) : Runnable {

    // Same fields, with the object arguments given in the other order
    constructor(kind: Int, target: Any?, payload: Any?, swapped: Boolean) : this(kind, payload, target)

    /**
     * The opt-in is needed because handleCoroutineException, used by the queue-draining branch, is
     * marked as an internal coroutines API.
     */
    @OptIn(InternalCoroutinesApi::class)
    override fun run() {
        when (kind) {
            // An ExecutionException is unwrapped to its cause before onFailure, and any other
            // throwable is passed on as it is. onSuccess runs only when getDone returned normally,
            // so exactly one of the two callback methods is called.
            0 -> {
                val callback = target as ResultCallback
                val future = payload as ResultFuture
                val value = try {
                    FutureResults.getDone(future)
                } catch (e: ExecutionException) {
                    callback.onFailure(e.cause)
                    return
                } catch (e: Throwable) {
                    callback.onFailure(e)
                    return
                }
                callback.onSuccess(value)
            }
            // The target dispatcher is handed to the continuation handle's resumeUndispatched.
            1 -> (payload as ContinuationHandle).resumeUndispatched(target as HandlerDispatcher)
            // The target object itself is sent as the success value of the reply.
            2 -> (payload as ResultReply).success(target)
            // Drains the queue in batches. A task that throws is reported to the coroutine
            // exception handler and the loop goes on. Worked trace with 20 queued tasks: after
            // task 16 runs, task 17 is already loaded into payload and i reaches 16, so this same
            // runnable is re-dispatched and task 17 runs first on the next pass. When the queue
            // runs dry, break fires before the assignment, so payload still holds the last task
            // that ran.
            3 -> {
                var i = 0
                while (true) {
                    try {
                        (payload as Runnable).run()
                    } catch (e: Throwable) {
                        handleCoroutineException(EmptyCoroutineContext, e)
                    }

                    val queue = target as LimitedTaskQueue
                    payload = queue.nextTask() ?: break
                    // After 16 tasks in a row, hand this worker back to the dispatcher
                    if (++i >= 16) {
                        queue.dispatcher.dispatch(queue, this)
                        break
                    }
                }
            }
            // Runs when a request's timeout fires. Under the connection lock, only a request that
            // is still pending is removed and failed, so a response that came first wins and this
            // does nothing. checkIdle runs after the removal, so it sees the reduced map.
            4 -> {
                val connection = payload as MessengerConnection
                val request = target as PendingRequest
                synchronized(connection) {
                    val pending = connection.pendingRequests[request.requestId]
                    if (pending != null) {
                        Log.w("MessengerIpcClient", "Timing out request: " + request.requestId)
                        connection.pendingRequests.remove(request.requestId)
                        pending.fail(RequestFailure("Timed out waiting for response", null))
                        connection.checkIdle()
                    }
                }
            }
            // get() blocks until the future completes. A CancellationException cancels the
            // continuation. Any other throwable resumes it with a failure carrying the cause when
            // there is one (so an ExecutionException is unwrapped), or else the throwable itself.
            5 -> {
                val continuation = target as ContinuationHandle
                try {
                    continuation.resumeWith(Result.success((payload as ResultFuture).get()))
                } catch (exception: Throwable) {
                    val cause = exception.cause ?: exception
                    if (exception is CancellationException) {
                        continuation.cancel(cause)
                    } else {
                        continuation.resumeWith(Result.failure(cause))
                    }
                }
            }
            // Nothing is started if the result future is already cancelled. get() on the payload
            // rethrows any failure of the earlier step, and the catch records it on the result
            // future, so startWork is never called after a failed prerequisite.
            6 -> {
                val wrapper = target as WorkerRunner
                if (wrapper.resultFuture.value !is CancelledState) {
                    try {
                        (payload as ValueFuture).get() // Transform exception to failure
                        WorkLogger.get().debug(WorkerRunner.TAG, "Starting work for " + wrapper.workSpec.workerClassName)
                        wrapper.resultFuture.setFuture(wrapper.worker.startWork()) // Transform exception to failure
                    } catch (th: Throwable) {
                        wrapper.resultFuture.setException(th)
                    }
                }
            }
            // The ID is logged before the work is handed to the scheduler.
            7 -> {
                WorkLogger.get().debug(DelayedScheduler.TAG, "Scheduling work " + (payload as ScheduledWork).id)
                (target as DelayedScheduler).scheduler.schedule(payload as ScheduledWork)
            }
            // A TaskExecutionException reaches the result source unchanged. Any other Exception is
            // wrapped with a fixed message. A Throwable that is not an Exception is not caught and
            // leaves run().
            8 -> {
                val value = try {
                    (payload as Callable<*>).call()
                } catch (e: TaskExecutionException) {
                    (target as ResultSource).fail(e)
                    return
                } catch (e: Exception) {
                    (target as ResultSource).fail(TaskExecutionException("Internal error has occurred when executing ML Kit tasks", e))
                    return
                }
                (target as ResultSource).complete(value)
            }
            // Finishes a loader job. A cancelled job, or one that is no longer current, only
            // matters if it is the loader's cancellingJob: that slot is then cleared and the
            // pending job is started. A job that is still current clears currentJob, and if the
            // loader is not abandoned, msg goes to liveData via k on the main looper or via i on
            // any other thread. Every path ends by setting status to 3.
            9 -> {
                val runnable = target as LoadJob
                val msg = payload
                if (runnable.cancelled.get()) {
                    val loader = runnable.loader
                    if (loader.cancellingJob === runnable) {
                        SystemClock.uptimeMillis()
                        loader.cancellingJob = null
                        loader.runPendingJob()
                    }
                } else {
                    val loader = runnable.loader
                    if (loader.currentJob !== runnable) {
                        if (loader.cancellingJob === runnable) {
                            SystemClock.uptimeMillis()
                            loader.cancellingJob = null
                            loader.runPendingJob()
                        }
                    } else if (!loader.abandoned) {
                        SystemClock.uptimeMillis()
                        loader.currentJob = null
                        val liveData = loader.liveData
                        if (liveData != null) {
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                liveData.k(msg)
                            } else {
                                liveData.i(msg)
                            }
                        }
                    }
                }
                runnable.status = 3
            }
            // The finally block makes scheduleNext run under the runner's lock even when the task
            // throws, so the next queued task still starts. The exception still leaves run().
            10 -> {
                try {
                    (target as Runnable).run()
                } finally {
                    synchronized((payload as OrderedRunner).lock) {
                        (payload as OrderedRunner).scheduleNext()
                    }
                }
            }
            // An existing ID is reused only while the current time is at or before expiresAt.
            // expiresAt is the last-used time plus a fixed offset: with lastUsed = 1000, expiresAt
            // = 33696001000. A missing last-used time gives -1, which every real clock value
            // exceeds, so a new ID is made. A reused ID has its last-used time refreshed.
            11 -> {
                val store = payload as AppSetIdStore
                val context = store.context
                var appSetId = AppSetIdStore.preferences(context).getString("app_set_id", null)
                val lastUsed = AppSetIdStore.preferences(context).getLong("app_set_id_last_used_time", -1L)
                val expiresAt = if (lastUsed != -1L) 33696000000L + lastUsed else -1L
                val source = target as ResultSource
                if (appSetId != null && System.currentTimeMillis() <= expiresAt) {
                    try {
                        AppSetIdStore.touchLastUsed(context)
                    } catch (e: AppSetIdException) {
                        source.fail(e)
                        return
                    }
                } else {
                    appSetId = UUID.randomUUID().toString()
                    try {
                        // commit() is synchronous and returns false on failure. Each failed write
                        // is logged and turned into an AppSetIdException, which the catch below
                        // sends to the result source instead of completing it.
                        if (!context.getSharedPreferences("app_set_id_storage", Context.MODE_PRIVATE).edit().putString("app_set_id", appSetId)
                                .commit()
                        ) {
                            Log.e("AppSet", "Failed to store app set ID generated for App " + context.packageName)
                            throw AppSetIdException("Failed to store the app set ID.")
                        }
                        AppSetIdStore.touchLastUsed(context)
                        if (!context.getSharedPreferences("app_set_id_storage", Context.MODE_PRIVATE).edit()
                                .putLong("app_set_id_creation_time", System.currentTimeMillis()).commit()
                        ) {
                            Log.e("AppSet", "Failed to store app set ID creation time for App " + context.packageName)
                            throw AppSetIdException("Failed to store the app set ID creation time.")
                        }
                    } catch (e: AppSetIdException) {
                        source.fail(e)
                        return
                    }
                }
                source.complete(AppSetIdInfo(appSetId, 1))
            }
            // The payload is passed unchanged as the success value.
            12 -> {
                (target as ReplyHolder).result.success(payload)
            }
            // When the payload's d flag is set, only o is called on the result. Otherwise the
            // continuation runs, its value goes to n, and an exception goes to m.
            13 -> {
                val entry = target as ContinuationEntry
                if ((payload as zzw).d) {
                    entry.result.o()
                } else {
                    val result = try {
                        entry.continuation.then(payload as TaskResult)
                    } catch (exception: WrappedExecutionException) {
                        // A wrapped exception is unwrapped when its cause is an Exception.
                        // Otherwise the wrapper itself goes to m, because m takes an Exception.
                        if (exception.cause is Exception) {
                            entry.result.m(exception.cause as Exception)
                            return
                        }
                        entry.result.m(exception)
                        return
                    } catch (exception: Exception) {
                        entry.result.m(exception)
                        return
                    }
                    entry.result.n(result)
                }
            }
            // The listener is read and called while holding the entry's lock. If it is null,
            // nothing happens.
            14 -> {
                val task = payload as TaskResult
                val holder = target as ListenerEntry
                synchronized(holder.lock) {
                    (holder.listener as CompletionListener?)?.onComplete(task)
                }
            }
            15 -> {
                onComplete()
            }
            // Throwables that are not Exceptions are wrapped in a RuntimeException so that m
            // always receives an Exception.
            16 -> {
                val task = payload as zzw
                try {
                    task.n((target as Callable<*>).call())
                } catch (e: Exception) {
                    task.m(e)
                } catch (throwable: Throwable) {
                    task.m(RuntimeException(throwable))
                }
            }
            17 -> {
                fetchConfig()
            }
            else -> {
                (payload as FontRequestHolder).callback?.onTypefaceReady(target as Typeface)
            }
        }
    }

    /**
     * Same locking as kind 14, but the success listener receives the task's result value rather
     * than the task.
     */
    private fun onComplete() {
        val task = payload as TaskResult
        val entry = target as ListenerEntry
        synchronized(entry.lock) {
            (entry.listener as SuccessListener?)?.onSuccess(task.getResult())
        }
    }

    /**
     * Blocking fetch that reports exactly one outcome to the callback. The error codes are 2 when
     * there are no identifiers, 4 when throttled, 6 when the request throws, 5 for an HTTP status
     * that is not 2xx or 304, 1 for an empty body and 3 for a parse failure. A 304 or a parsed
     * body reports success(null). Every attempt that reaches the network saves its time, including
     * failed ones, so failures also restart the throttle window.
     */
    private fun fetchConfig() {
        val runtime = payload as ConfigRuntime
        val configState = runtime.configFetcher
        val settings = runtime.settings
        val identifierProvider = runtime.identifierProvider
        val callback = target as FetchCallback
        configState.prepare()
        val identifiers: Identifiers?
        if (identifierProvider.latch.await(10L, TimeUnit.SECONDS)) {
            val userId = identifierProvider.userId as String
            val deviceId = identifierProvider.deviceId as String
            identifiers = Identifiers()
            identifiers.userId = userId
            identifiers.deviceId = deviceId
        } else {
            identifiers = null
        }

        // Throttle check, using a strict greater-than. With lastFetchedTimeMs = 1000 and an
        // interval of 60000, a call at 61000 gives a difference of exactly 60000 and is throttled,
        // while a call at 61001 goes ahead.
        if (identifiers == null) {
            callback.error(2, "identifiers is null")
        } else if (System.currentTimeMillis() - configState.lastFetchedTimeMs > configState.throttleIntervalMs) {
            TimeTracker.start(1)
            val networkClient = configState.networkClient
            val url = String.format("https://app.uaas.yandex.ru/v1/app?client_id=%s", settings.clientId)
            val storedIdentifier = configState.identifier as String
            val userId = identifiers.userId as String
            val deviceId = identifiers.deviceId as String
            val clientFeatures = settings.clientFeatures

            // Every field first gets an empty default and is overwritten further down. The shared
            // empty arrays are created lazily with double-checked locking on the common lock, so
            // only one array is ever stored.
            val request = AppRequest()
            request.identifier = ""
            request.userId = ""
            if (ClientFeature.emptyArray == null) {
                synchronized(ProtoInternal.initLock) {
                    if (ClientFeature.emptyArray == null) {
                        ClientFeature.emptyArray = arrayOf<ClientFeature>()
                    }
                }
            }
            request.clientFeatures = ClientFeature.emptyArray
            request.sdkVersion = ""
            request.platform = ""
            request.versionName = ""
            request.versionCode = ""
            request.language = ""
            request.deviceId = ""
            if (TimingEntry.emptyArray == null) {
                synchronized(ProtoInternal.initLock) {
                    if (TimingEntry.emptyArray == null) {
                        TimingEntry.emptyArray = arrayOf<TimingEntry>()
                    }
                }
            }
            request.timings = TimingEntry.emptyArray
            request.osApiLevel = ""
            request.osVersion = ""
            request.cachedSize = -1
            request.identifier = storedIdentifier
            request.userId = userId
            request.versionName = PackageInfoProvider.get().versionName
            val info = PackageInfoProvider.get()
            // longVersionCode needs API 28 (P). Older devices fall back to the int versionCode.
            request.versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode.toString()
            } else {
                info.versionCode.toString()
            }
            request.sdkVersion = "0.4.0"
            request.platform = "android"
            // Uses the language of the first configured locale.
            request.language = ContextHolder.appContext.resources.configuration.locales[0].language
            request.deviceId = deviceId
            request.clientFeatures = clientFeatures.map { entry ->
                val feature = ClientFeature()
                feature.key = entry.key
                feature.value = entry.value
                feature
            }.toTypedArray()
            // The timings are copied under their lock so later changes by other threads can't
            // alter the request. Entry order follows the copied map's iteration.
            val timings = synchronized(TimeTracker.lock) {
                TimeTracker.timings.toMutableMap()
            }
            val timingEntries = Array(timings.size) { TimingEntry() }
            timings.entries.forEachIndexed { index, entry ->
                val timing = TimingEntry()
                timing.key = entry.key
                timing.value = entry.value
                timingEntries[index] = timing
            }
            request.timings = timingEntries
            request.osApiLevel = Build.VERSION.SDK_INT.toString()
            request.osVersion = Build.VERSION.RELEASE

            val requestBytes = ProtoWriter.toByteArray(request)
            // The stored ETag is read from preferences only once per network client, the first
            // time compareAndSet succeeds. Later fetches use the value kept in memory.
            if (networkClient.etagLoaded.compareAndSet(false, true)) {
                val prefsContext = ContextHolder.appContext
                val sharedPreferences = prefsContext.getSharedPreferences(prefsContext.packageName + "_varioqub_pref", Context.MODE_PRIVATE)
                val string = sharedPreferences.getString("etag", "")
                networkClient.etag = string ?: ""
            }

            val result: FetchResult = try {
                val builder = RequestBuilder()
                val mediaType = try {
                    HttpMediaType.parseDefault()
                } catch (e: IllegalArgumentException) {
                    null
                }
                val length = requestBytes.size
                if (length < 0 || requestBytes.size < length) {
                    throw ArrayIndexOutOfBoundsException()
                }
                builder.method("POST", ByteArrayBody(mediaType, length, requestBytes))
                builder.url(url)
                // Sending the last ETag lets the server reply 304. An empty value is sent when
                // none was stored.
                builder.headers.set("If-None-Match", networkClient.etag as String)
                val httpRequest = builder.build()
                val client = networkClient.httpClient
                val call = HttpCall(client, httpRequest)
                call.listener = EventListener.NONE
                // use closes the response after the body is read. A response with no ETag header
                // stores an empty string, which clears the earlier value in both memory and
                // preferences.
                call.execute().use { response ->
                    val etag = response.header("ETag") ?: ""
                    networkClient.etag = etag
                    val prefsContext = ContextHolder.appContext
                    val sharedPreferences = prefsContext.getSharedPreferences(prefsContext.packageName + "_varioqub_pref", Context.MODE_PRIVATE)
                    sharedPreferences.edit().putString("etag", etag).apply()
                    val code = response.code
                    // A 2xx reply with no body becomes an empty array, which is later reported as
                    // error 1.
                    if (code >= 200 && code < 300) {
                        val responseBody = response.body
                        FetchSuccess(if (responseBody != null) responseBody.bytes() else ByteArray(0))
                    } else if (code == 304) {
                        FetchNotModified.INSTANCE
                    } else {
                        FetchHttpError(code)
                    }
                }
            } catch (e: Throwable) {
                FetchFailure(e)
            }

            when (result) {
                is FetchNotModified -> {
                    callback.result.success(null)
                }

                is FetchFailure -> {
                    val errorMessage = "fetch failed with exception ${result.error}"
                    callback.error(6, errorMessage)
                }

                is FetchHttpError -> {
                    val errorMessage = "failed with network code ${result.code}"
                    callback.error(5, errorMessage)
                }

                is FetchSuccess -> {
                    // The map is cleared before parsing. An empty body is error 1 alone and is not
                    // parsed. If parsing fails, the map stays empty, and that empty map is still
                    // serialized and saved below.
                    configState.fetchedConfig.clear()

                    if (result.body.isEmpty()) {
                        callback.error(1, "fetch failed with empty body")
                    } else try {
                        val fetchResponse = ConfigResponse.parseFrom(result.body)

                        // The adapter should be notified only when the experiments value differs
                        // from the stored one.
                        configState.shouldNotifyAdapter = configState.experiments != fetchResponse.experiments
                        configState.experiments = fetchResponse.experiments
                        configState.identifier = fetchResponse.id

                        fetchResponse.flags.forEach {
                            // Only the last entry in each flag's values is kept, and a later flag
                            // with the same name overwrites an earlier one. A value marked null is
                            // stored as null.
                            val lastValue = it.values.last()
                            configState.fetchedConfig[it.name] = ConfigValue(
                                lastValue.testId,
                                2,
                                if (lastValue.isNull) null else lastValue.value
                            )
                        }

                        callback.result.success(null)
                    } catch (th: Throwable) {
                        callback.error(3, "exception while fetch ")
                    }
                }
            }

            // This runs after every outcome except error 2 and error 4. The experiments string is
            // committed synchronously, while the other keys are written with apply. The String
            // casts throw if experiments or identifier is still null.
            val fetchedAt = System.currentTimeMillis()
            configState.lastFetchedTimeMs = fetchedAt
            FetchPreferences.get()
                .edit().putLong("last_fetched_time_ms_key", fetchedAt).apply()
            val experiments = configState.experiments as String
            FetchPreferences.get().edit().putString("experiments", experiments).commit()
            val identifier = configState.identifier as String
            FetchPreferences.get().edit().putString("identifier", identifier).apply()
            val serializedConfig = ConfigSerializer.serialize(configState.fetchedConfig)
            FetchPreferences.get().edit().putString("fetched_config_key", serializedConfig).apply()
            val shouldNotify = configState.shouldNotifyAdapter
            FetchPreferences.get().edit().putBoolean("should_notify_adapter", shouldNotify).apply()
            // Closes the timing that was opened with start(1) before the request.
            TimeTracker.finish(1)
        } else {
            // A throttled call makes no request and leaves all saved state unchanged.
            callback.error(4, "fetch request was throttled")
        }
    }


    /**
     * Only kind 0 gets a custom string: one entry holding the callback is linked onto the
     * builder's tail. Every other kind uses the default Object string.
     */
    override fun toString(): String {
        when (kind){
            0 -> {
                val sb = ToStringBuilder(MultiTaskRunnable::class.java.simpleName)

                (sb.tail as ToStringEntry).next = ToStringEntry()
                sb.tail = (sb.tail as ToStringEntry).next

                (sb.tail as ToStringEntry).value = target as ResultCallback
                return sb.toString()
            }
        }
        return super.toString()
    }


}

/*
 * Routes many unrelated callback interfaces through one class: each constructor stores a selector
 * in kind and an object in captured. Every overridden method switches on kind, casts captured to
 * the type that branch expects, and runs that branch's body. The d method decodes a message list
 * from a Pigeon channel, calls into the captured API's instance manager, and replies with the
 * wrapped outcome; reply handles answers that come back. The g method stores or uses a completer
 * and returns a descriptive string, while invoke forwards a captured event to a listener. A
 * kind/captured pair that doesn't match the branch fails with ClassCastException at the cast.
 */
package pigeon.handlers

import B.F_2
import B.d_2
import B.h0_2
import B.s0
import B.z
import android.content.Context
import android.hardware.camera2.CaptureRequest
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Display
import android.view.WindowManager
import f5.b2_2
import f5.h3_2
import io.appmetrica.analytics.coreapi.internal.backport.FunctionWithThrowable
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds several small callbacks in one class; [kind] selects which body runs
 * and [captured] is the value that body works on.
 */
class DispatchCallback : j0.i_2, G.h0_2, FunctionWithThrowable<Any?, Any?>, y4.f_2, z1.e_2, I3.c_2,
    P9.c_2, O5.e_2, P9.b_2 {
    /**
     * Selector checked by every override. Each method sends any kind it doesn't list to its else
     * branch, so an unexpected kind silently runs that method's default body.
     */
    @JvmField
    val kind: Int

    /**
     * Typed only as Any?. Each branch casts it, so the creator must pair it with the kind whose
     * branch expects its type.
     */
    @JvmField
    val captured: Any?

    constructor(kind: Int, captured: Any?) {
        this.kind = kind
        this.captured = captured
    }

    /**
     * Keeps only mediaData and fixes kind to 10, so invoke later copies mediaData.a onto the
     * session's v field. eventTime, loadInfo, error and canceled are not stored.
     */
    constructor(eventTime: E3.a_2, loadInfo: f4.t_2, mediaData: f4.y_2, error: IOException, canceled: Boolean) {
        this.kind = 10
        this.captured = mediaData
    }

    /**
     * Same as the two-argument constructor with the arguments reordered; eventTime is not kept.
     */
    constructor(eventTime: E3.a_2, captured: Any?, kind: Int) {
        this.kind = kind
        this.captured = captured
    }

    /**
     * Multiplies before dividing so that integer division doesn't drop sub-second precision. For
     * example, timeUs 500_000 with fs.f 48_000 gives 24_000_000_000 / 1_000_000 = 24_000, which is
     * passed on with 0 and fs.k - 1. Kind 9 and the else branch differ only in the helper they
     * call.
     */
    override fun b(timeUs: Long): Long {
        when (this.kind) {
            9 -> {
                val fs = this.captured as I3.q_2
                return X0.y_2.j(timeUs * fs.f / 1_000_000L, 0L, fs.k - 1L)
            }

            else -> {
                val fs = this.captured as I3.q_2
                return y4.u_2.k(timeUs * fs.f / 1_000_000L, 0L, fs.k - 1L)
            }
        }
    }

    /**
     * Kind 2 passes the captured object and the input LocationManager to a static helper and
     * returns its result. Any other kind returns the input unchanged, after a cast that throws if
     * it isn't Q3.q_2.
     */
    override fun apply(input: Any?): Any? {
        when (kind) {
            2 -> return io.appmetrica.analytics.location.impl.u_2.a(
                this.captured as io.appmetrica.analytics.location.impl.u_2,
                input as LocationManager
            )
            else -> {
                return input as Q3.q_2
            }
        }
    }

    // Pigeon handlers reply with [null] on success or with the wrapped error.
    override fun d(message: Any?, reply: X4.e_2) {

        // Each branch reads a Long identifier from message index 0 and registers a newly built
        // object under it through api.a.c.a. The argument casts run before the try, so a message
        // of the wrong shape throws out of d without sending a reply.
        when (this.kind) {
            24 -> {
                val api = captured as T9.c_2
                val args = message as List<Any?>
                val identifier = (args[0] as Long)
                val wrapped = try {
                    api.a.c.a(
                        identifier,
                        T9.b_2(api)
                    )
                    // Success is signalled by wrapping null. Any Throwable from the call is
                    // wrapped by h3_2.b instead, so the channel gets a reply either way.
                    f5.U_2.b(null)
                } catch (error: Throwable) {
                    h3_2.b(error)
                }
                reply.reply(wrapped)
            }

            25 -> {

                val api = captured as T9.j_2
                val args = message as List<Any?>
                val identifier = (args[0] as Long)
                // Integers arrive as Long, and toInt keeps only the low 32 bits; for example,
                // 4_294_967_301 becomes 5.
                val lower = (args[1] as Long)
                val upper = (args[2] as Long)
                val wrapped = try {
                    api.a.c.a(
                        identifier,
                        Range(
                            lower.toInt(),
                            upper.toInt()
                        )
                    )
                    f5.U_2.b(null)
                } catch (error: Throwable) {
                    h3_2.b(error)
                }
                reply.reply(wrapped)
            }

            26 -> {
                val api = captured as T9.h_2
                val args = message as List<Any?>
                val identifier = (args[0] as Long)
                val width = (args[1] as Long)
                val height = (args[2] as Long)
                val wrapped = try {
                    api.a.c.a(
                        identifier,
                        Size(
                            width.toInt(),
                            height.toInt()
                        )
                    )
                    f5.U_2.b(null)
                } catch (error: Throwable) {
                    h3_2.b(error)
                }
                reply.reply(wrapped)

            }

            27 -> {

                val api = captured as T9.g_2
                val args = message as List<Any?>
                val identifier = (args[0] as Long)
                val wrapped = try {
                    // The capture-request key is fixed here, so this message carries only the
                    // identifier.
                    api.a.c.a(identifier, CaptureRequest.CONTROL_AE_LOCK)
                    f5.U_2.b(null)
                } catch (error: Throwable) {
                    h3_2.b(error)
                }
                reply.reply(wrapped)
            }

            28 -> {

                val api = captured as T9.j_2
                val args = message as List<Any?>
                val identifier = (args[0] as Long)
                // Generic types are erased at runtime, so this cast checks only that the argument
                // is a Map, not its key or value types.
                val options = (args[1] as Map<CaptureRequest.Key<*>, Any?>)
                val wrapped = try {
                    api.a.c.a(
                        identifier,
                        T9.j_2.c(options)
                    )
                    f5.U_2.b(null)
                } catch (error: Throwable) {
                    h3_2.b(error)
                }
                reply.reply(wrapped)
            }

            else -> {
                val api = captured as T9.c_2
                val args = message as List<Any?>
                val identifier = (args[0] as Long)
                val cameraInfo = (args[1] as G.E_2)
                // Dimensions arrive as Double and are narrowed to Float for F_2.
                val width = (args[2] as Double)
                val height = (args[3] as Double)

                val wrapped = try {
                    val registrar = api.a
                    val instanceManager = registrar.c
                    // On API 30 (R) and above, the context's own display is used; older versions
                    // fall back to the WindowManager's default display.
                    val display: Display? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        registrar.g.display
                    } else {
                        (registrar.g.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                    }
                    // Throwing inside the try turns a missing display into an error reply rather
                    // than an uncaught exception.
                    if (display == null) {
                        throw IllegalStateException("A Display could not be retrieved.")
                    }
                    instanceManager.a(
                        identifier,
                        F_2(
                            display,
                            cameraInfo,
                            width.toFloat(),
                            height.toFloat()
                        )
                    )
                    f5.U_2.b(null)
                } catch (error: Throwable) {
                    h3_2.b(error)
                }
                reply.reply(wrapped)
            }
        }

    }

    override fun e(imageReader: G.i0_2) {
        when (this.kind) {
            1 -> {
                val reader = this.captured as s0
                // Only the increment of reader.c happens under reader.a's lock; reader.d runs
                // after the lock is released.
                synchronized(reader.a) {
                    reader.c++
                }
                reader.d(imageReader)
            }
            else -> {
                val capture = this.captured as u.v0_2
                try {
                    // A null image and an IllegalStateException produce the same failure message,
                    // but only the exception path keeps the cause. If capture.a is null, neither
                    // failure is reported.
                    val imageProxy = imageReader.acquireLatestImage()
                    if (imageProxy != null) {
                        capture.m(imageProxy)
                    } else {
                        val request = capture.a
                        if (request != null) {
                            val requestId = request.a
                            val exception = h0_2("Failed to acquire latest image", null)
                            capture.q(F.e_2(requestId, exception))
                        }
                    }
                } catch (e: IllegalStateException) {
                    val request = capture.a
                    if (request != null) {
                        val exception = h0_2("Failed to acquire latest image", e)
                        capture.q(F.e_2(request.a, exception))
                    }
                }
            }
        }
    }

    /**
     * Kinds 3 to 8 each call a listener method; kind 6 unwraps captured.a.L and calls I, the same
     * method kind 3 uses. Kinds 10 and 11 overwrite session fields. Any other kind adds stats.h
     * and stats.f to session.x and session.y, so repeated calls accumulate.
     */
    override fun invoke(listener: Any?) {
        when (this.kind) {
            3 -> (listener as D3.z0_2).I(this.captured as D3.g0_2)
            4 -> (listener as D3.z0_2).A(this.captured as F3.h_2)
            5 -> (listener as D3.z0_2).r(this.captured as m4.c_2)
            6 -> (listener as D3.z0_2).I((this.captured as D3.H_2).a.L)
            7 -> (listener as D3.z0_2).B(this.captured as V3.c_2)
            8 -> (listener as D3.z0_2).D(this.captured as D3.o_2)
            10 -> {
                val session = listener as E3.k_2
                session.v = (this.captured as f4.y_2).a
            }
            11 -> (listener as E3.k_2).n = this.captured as D3.v0_2
            else -> {
                val session = listener as E3.k_2
                val stats = this.captured as G3.f_2
                session.x += stats.h
                session.y += stats.f
            }
        }
    }

    /**
     * Each branch either keeps the completer in a field or hands it to follow-up work, then
     * returns a descriptive string.
     */
    override fun g(completer: j0.h_2): Any? {
        when (this.kind) {
            0 -> {
                val cameraX = this.captured as z
                val repository = cameraX.a
                // The block runs under repository.b, the same lock kind 15 takes to store its
                // completer, so the deinit future and the camera collections change together.
                val statusFuturesFuture: T5.d_2 = synchronized(repository.b) {
                    val cameras = repository.c
                    // With no cameras, a pending deinit future in repository.e is reused;
                    // otherwise K.m_2.c is returned.
                    if (cameras.isEmpty()) {
                        (repository.e as j0.k_2?) ?: K.m_2.c
                    } else {
                        var deinitFuture: T5.d_2? = repository.e as j0.k_2?
                        if (deinitFuture == null) {
                            // The first shutdown with cameras creates the future through kind 15
                            // and caches it in repository.e, so later shutdowns share it.
                            val created: T5.d_2 = f5.Y_2.c(DispatchCallback(15, repository))
                            repository.e = created
                            deinitFuture = created
                        }
                        // Cameras are copied into repository.d before any release starts. Each
                        // release completion is handled by d_2 kind 16 with this repository and
                        // camera.
                        repository.d.addAll(cameras.values)
                        for (camera in cameras.values) {
                            camera.release().a(
                                d_2(
                                    16,
                                    repository,
                                    camera
                                ), b2_2.a()
                            )
                        }
                        // Clearing the map last means a later call finds no cameras and takes the
                        // empty branch.
                        cameras.clear()
                        deinitFuture
                    }
                }
                // When the chosen future completes, d_2 kind 1 runs on cameraX.d with cameraX and
                // the completer.
                statusFuturesFuture.a(d_2(1, cameraX, completer), cameraX.d)
                return "CameraX shutdownInternal"
            }

            15 -> {
                val repository = this.captured as F.l_2
                // Only records the completer in repository.f under the lock; nothing completes it
                // here.
                synchronized(repository.b) { repository.f = completer }
                return "CameraRepository-deinit"
            }

            16 -> {
                val fetcher = this.captured as T2.s_2
                val executor = b2_2.d()
                val fetchTask = d_2(20, fetcher, completer)
                // The fetch runs on the executor from b2_2.d(), and the uptimeMillis in the string
                // makes labels from different calls differ over time.
                executor.execute(fetchTask)
                return "$fetcher [fetch@${SystemClock.uptimeMillis()}]"
            }

            19 -> {
                val step = this.captured as Q.m_2
                step.p = completer
                return "SettableFuture hashCode: ${step.hashCode()}"
            }

            else -> {
                val surfaceOutputImpl = this.captured as Q.o_2
                surfaceOutputImpl.k = completer
                return "SurfaceOutputImpl close future complete"
            }
        }
    }

    override fun reply(message: Any?) {
        when (kind) {
            18 -> {
                // A null message, or one whose JSON can't be read, counts as not handled. The flag
                // goes to the F9.y_2 held in the nested DispatchCallback's captured.
                var isEventHandled = false
                if (message != null) {
                    try {
                        isEventHandled = (message as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                ((captured as DispatchCallback).captured as F9.y_2).f(isEventHandled)
            }
            else -> {
                // A List reply with more than one element is read as code, message and details
                // (details from index 2). A shorter list is ignored, and a non-List reply is
                // treated as a channel failure.
                val identifier = (captured as T9.x_2).b
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        f5.M_2.a(T9.p_2(code, errorMessage, details))
                        Log.e(
                            "PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: $identifier"
                        )
                    }
                } else {
                    // Both failure paths pass a T9.p_2 to f5.M_2.a and log the identifier whose
                    // Dart strong reference wasn't removed.
                    f5.M_2.a(
                        T9.p_2(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.PigeonInternalInstanceManager.removeStrongReference'.",
                            ""
                        )
                    )
                    Log.e(
                        "PigeonProxyApiRegistrar",
                        "Failed to remove Dart strong reference with identifier: $identifier"
                    )
                }

            }
        }
    }
}

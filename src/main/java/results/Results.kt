/*
 * Four FetchResult outcomes: body bytes, an HTTP code, a thrown error, or the shared not-modified
 * INSTANCE, whose constructor is private.
 */
package results

import common.FetchResult

class FetchSuccess(@JvmField val body: ByteArray) : FetchResult()

class FetchHttpError(@JvmField val code: Int) : FetchResult()

class FetchFailure(@JvmField val error: Throwable) : FetchResult()

class FetchNotModified private constructor() : FetchResult() {
    companion object {
        @JvmField
        val INSTANCE = FetchNotModified()
    }
}

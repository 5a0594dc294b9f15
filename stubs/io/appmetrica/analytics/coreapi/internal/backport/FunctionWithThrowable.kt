// Stand-in for an analytics library's FunctionWithThrowable, which is served only as Android archives.
package io.appmetrica.analytics.coreapi.internal.backport

interface FunctionWithThrowable<I, O> { @Throws(Throwable::class) fun apply(input: I): O }

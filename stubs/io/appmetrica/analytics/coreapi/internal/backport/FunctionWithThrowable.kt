// Stand-in for AppMetrica's FunctionWithThrowable (served only as Android archives).
package io.appmetrica.analytics.coreapi.internal.backport

interface FunctionWithThrowable<I, O> { @Throws(Throwable::class) fun apply(input: I): O }

/*
 * Builds a continuation that has not started and is not intercepted for a suspend function with a
 * receiver, and exposes the intercepted form of a continuation. The completion is first passed
 * through probeCoroutineCreated, and the result always finishes into that probed continuation.
 * Resuming the returned continuation with Unit runs the function body.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

public fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(
  receiver: R,
  completion: Continuation<T>
): Continuation<Unit> {
  val probeCompletion = probeCoroutineCreated(completion)
  // Compiled suspend lambdas extend BaseContinuationImpl and build their own state machine through
  // create; any other function value gets the two-step machine below.
  return if (this is BaseContinuationImpl)
    create(receiver, probeCompletion)
  else {
    val context = probeCompletion.context
    // Wrap the suspend function in a continuation that invokes it on the first resume
    if (context === EmptyCoroutineContext)
      object : RestrictedContinuationImpl(probeCompletion as Continuation<Any?>) {
        private var label = 0

        // Label 0 is the first resume: it rethrows a failure passed in, then calls the function
        // with this as its continuation. If that call suspends, the later resume reaches label 1
        // and returns the value, which completes into probeCompletion. A third resume throws.
        override fun invokeSuspend(result: Result<Any?>): Any? =
          when (label) {
            0 -> {
              label = 1
              result.getOrThrow()
              (this@createCoroutineUnintercepted as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
            }
            1 -> {
              label = 2
              result.getOrThrow()
            }
            else -> error("This coroutine had already completed")
          }
      }
    else
      object : ContinuationImpl(probeCompletion as Continuation<Any?>, context) {
        private var label = 0

        override fun invokeSuspend(result: Result<Any?>): Any? =
          when (label) {
            0 -> {
              label = 1
              result.getOrThrow()
              (this@createCoroutineUnintercepted as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
            }
            1 -> {
              label = 2
              result.getOrThrow()
            }
            else -> error("This coroutine had already completed")
          }
      }
  }
}

/**
 * Intercepted form of a [ContinuationImpl]; any other continuation is returned as is.
 */
public val <T> Continuation<T>.intercepted: Continuation<T>
  get() = (this as? ContinuationImpl)?.intercepted() ?: this

/*
 * Packages the arguments for MainActivity.runAction as a Runnable, so the call can be handed to
 * anything that accepts one and run later.
 */
package com.bravilio.popoai

import kotlin.jvm.internal.Ref

class MainActivityRunnable(
    val activity: MainActivity,
    val startTime: Long,
    val endTime: Long,
    val resultRef: Ref.ObjectRef<Any?>,
    val elapsedRef: Ref.LongRef,
    val durationMs: Long,
    val title: String,
    val message: String,
    val isEnt: Boolean,
    val value: String,
    val description: String
) : Runnable {
    override fun run() {
        // The same Ref holders are passed on, so any value runAction stores in them is visible to
        // the code that built this runnable.
        MainActivity.runAction(activity, startTime, endTime, resultRef, elapsedRef, durationMs, title, message, isEnt, value, description)
    }
}

/*
 * Hands a suspend block a LifecycleOwner that stays CREATED until the block calls its doOnCreate
 * callback, which moves it to STARTED; once the block returns or throws, the lifecycle is set to
 * DESTROYED.
 */
package com.valdanix.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

// Registered while CREATED, a request gets its result once STARTED.
class ActivityResultLifecycle : LifecycleOwner {
    override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.CREATED }

    suspend fun <T> use(block: suspend (lifecycle: ActivityResultLifecycle, doOnCreate: () -> Unit) -> T): T =
        try {
            block(this) { lifecycle.currentState = Lifecycle.State.STARTED }
        } finally {
            lifecycle.currentState = Lifecycle.State.DESTROYED
        }
}

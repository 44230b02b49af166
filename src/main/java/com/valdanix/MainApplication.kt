/*
 * At startup, publishes the Application through Global, then registers the shared Broadcasts
 * receiver for start and stop broadcasts.
 */
package com.valdanix

import android.app.Application
import com.github.kr328.clash.common.Global
import com.valdanix.remote.Remote

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Global.application = this
        Remote.broadcasts.register(this)
    }
}

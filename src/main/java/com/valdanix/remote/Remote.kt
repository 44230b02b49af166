/*
 * One shared receiver turns start and stop broadcasts into the clashRunning flag; the flag reads
 * false until register has run and a start broadcast has arrived.
 */
package com.valdanix.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.common.constants.Permissions

object Remote {
    val broadcasts = Broadcasts()
}

class Broadcasts : BroadcastReceiver() {
    /**
     * Volatile so that threads other than the one running onReceive see its last write.
     */
    @Volatile
    var clashRunning = false

    fun register(context: Context) {
        val filter = IntentFilter(Intents.ACTION_CLASH_STARTED).apply { addAction(Intents.ACTION_CLASH_STOPPED) }
        context.registerReceiver(this, filter, Permissions.RECEIVE_SELF_BROADCASTS, null)
    }

    override fun onReceive(context: Context, intent: Intent) {
        clashRunning = intent.action == Intents.ACTION_CLASH_STARTED
    }
}

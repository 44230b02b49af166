// Plain stand-in for the clash library's VPN service: no engine; it broadcasts its start and stop.
package com.github.kr328.clash.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.common.constants.Permissions

class TunService : VpnService() {
    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            broadcast(Intents.ACTION_CLASH_STOPPED)
            stopSelf()
        }
    }

    override fun onCreate() {
        registerReceiver(stopReceiver, IntentFilter(Intents.ACTION_CLASH_REQUEST_STOP), Permissions.RECEIVE_SELF_BROADCASTS, null)
        broadcast(Intents.ACTION_CLASH_STARTED)
    }

    override fun onDestroy() = unregisterReceiver(stopReceiver)

    private fun broadcast(action: String) =
        sendBroadcast(Intent(action).setPackage(packageName), Permissions.RECEIVE_SELF_BROADCASTS)
}

package com.valdanix.util

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.github.kr328.clash.service.TunService

// Returns the intent that asks for VPN consent when it's needed; else starts the clash service.
fun startClashService(ctx: Context): Intent? {
    // A non-null intent means consent is missing, so the caller must launch it and start again
    // after.
    VpnService.prepare(ctx)?.let { return it }
    ctx.startService(Intent(ctx, TunService::class.java))
    return null
}

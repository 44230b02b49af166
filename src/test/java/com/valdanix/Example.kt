/*
 * Drives one module through config, start, status, stop and APK download under Robolectric,
 * printing each result instead of asserting; it relies on the helpers in VtxNativeModuleTest.kt.
 */
package com.valdanix

import com.github.kr328.clash.service.TunService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val module = reactModule()
        println("configPath: " + call(module::configPath))
        println("updateConfig: " + call { module.updateConfig("mode: rule\n", it) })
        println("startClash: " + call(module::startClash))
        // Robolectric only records startService, so building and creating the service here is what
        // sends its start broadcast before clashRunning is asked.
        Robolectric.buildService(TunService::class.java, shadowOf(app).nextStartedService).create()
        println("clashRunning: " + call(module::clashRunning))
        println("stopClash: " + call(module::stopClash))
        println("clashRunning: " + call(module::clashRunning))
        println("downloadApk: " + call { module.downloadApk("http://localhost/a.apk", it) })
        completeDownload(0)
        idle(3000)
        println("install: " + shadowOf(app).nextStartedActivity.data)
    }
}

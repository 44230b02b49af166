package com.valdanix

import com.github.kr328.clash.service.TunService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Plays React Native's part: calls each @ReactMethod and prints what it resolves.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val module = reactModule()
        val path = call(module::configPath) as String
        println("configPath: $path")
        println("updateConfig: " + call { module.updateConfig("mode: rule\n", it) })
        println("config.yaml: " + File(path).readText())
        println("startClash: " + call(module::startClash))
        Robolectric.buildService(TunService::class.java, shadowOf(app).nextStartedService).create()
        println("clashRunning: " + call(module::clashRunning))
        println("stopClash: " + call(module::stopClash))
        println("clashRunning: " + call(module::clashRunning))
        println("downloadApk: " + call { module.downloadApk("http://localhost/a.apk", it) })
        completeDownload(0)
        println("install: " + shadowOf(app).nextStartedActivity.data)
    }
}

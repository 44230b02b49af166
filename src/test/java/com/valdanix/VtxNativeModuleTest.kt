/*
 * Robolectric tests for VtxNativeModule, with top-level helpers that Example.kt also uses:
 * reactModule builds the module through VtxPackage on a ReactApplicationContext resumed with an
 * activity, and call runs a promise-taking method between main-looper idles and returns what it
 * resolved. The tests cover the config file, the consent flow, the running flag, and the APK
 * download and install.
 */
package com.valdanix

import android.app.*
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.activity.ComponentActivity
import com.facebook.react.bridge.*
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.service.util.importedDir
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

val app get() = RuntimeEnvironment.getApplication()

/**
 * Advances the main looper's clock by ms and runs what falls due, so 3000 lets work delayed by up
 * to three seconds run.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun newActivity() = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

fun reactModule(activity: Activity = newActivity()): VtxNativeModule {
    // A null prepare result means consent is already given, unless a test sets otherwise.
    ShadowVpnService.setPrepareResult(null)
    return VtxPackage().createNativeModules(ReactApplicationContext(app).apply { onHostResume(activity) })[0]
}

/**
 * Returns the first value passed to resolve, or null if nothing resolved by the second idle; the
 * first idle drains work left by earlier steps.
 */
fun call(method: (Promise) -> Unit): Any? {
    var resolved: Any? = null
    idle()
    method(PromiseImpl({ resolved = it[0] }, null))
    idle()
    return resolved
}

fun completeDownload(id: Long) {
    app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    idle()
}

@RunWith(RobolectricTestRunner::class)
class VtxNativeModuleTest {
    private val activity = newActivity()
    private val module = reactModule(activity)

    @Test
    fun configPathIsInImportedDir() {
        assertEquals(app.importedDir.resolve("config.yaml").path, call(module::configPath))
    }

    @Test
    fun updateConfigWritesTheFileElseResolvesFalse() {
        assertEquals(true, call { module.updateConfig("a: 1", it) })
        assertEquals("a: 1", app.importedDir.resolve("config.yaml").readText())
        // Replacing the folder with a plain file makes the write fail, so false is expected.
        app.importedDir.apply { deleteRecursively(); writeText("") }
        assertEquals(false, call { module.updateConfig("a: 1", it) })
    }

    @Test
    fun startClashStartsTheServiceOnlyWithConsent() {
        for (answer in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            var started: Any? = null
            ShadowVpnService.setPrepareResult(Intent("consent"))
            // The result is captured here rather than through call's return, since resolution has
            // to wait for the activity result delivered below.
            call { module.startClash(PromiseImpl({ started = it[0] }, null)) }
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(request, answer, null)
            idle()
            assertEquals(answer == Activity.RESULT_OK, started)
            // nextStartedService removes the intent it returns, so each pass sees only its own
            // start.
            assertEquals(answer == Activity.RESULT_OK, shadowOf(app).nextStartedService != null)
        }
    }

    @Test
    fun clashRunningFollowsTheServiceUntilStopClash() {
        assertEquals(false, call(module::clashRunning))
        assertEquals(true, call(module::startClash))
        // Robolectric only records started services; creating this one sends the start broadcast
        // that the clashRunning check expects.
        val service = Robolectric.buildService(TunService::class.java, shadowOf(app).nextStartedService).create().get()
        assertEquals(true, call(module::clashRunning))
        assertEquals(true, call(module::stopClash))
        // Holds only if the stub's stop receiver ran, which takes a request-stop broadcast.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(false, call(module::clashRunning))
    }

    @Test
    fun downloadApkInstallsOnlyWhenItsOwnDownloadCompletes() {
        val url = "http://localhost/a.apk"
        val apk = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.resolve("newApp.apk").apply { writeText("") }
        assertEquals(true, call { module.downloadApk(url, it) })
        assertFalse(apk.exists())
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals(url, request.uri.toString())
        assertEquals(apk.path, request.destination.path)
        completeDownload(9)
        idle(3000)
        assertNull(shadowOf(app).nextStartedActivity)
        completeDownload(0)
        // Installing waits on a delay, so nothing starts until the looper is idled.
        assertNull(shadowOf(app).nextStartedActivity)
        idle(3000)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.skyhomevpn.myapp.fileprovider/downloads/newApp.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
    }
}

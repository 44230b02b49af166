/*
 * Exposes native operations to React Native JavaScript: it reads and overwrites config.yaml under
 * the imported directory, starts and stops the Clash service, reports whether it is running, and
 * downloads and then installs an APK. Starting and stopping run as coroutines on myModuleScope.
 * startClash may first need a consent activity, and startActivityForResult turns that activity
 * into a suspending call by registering a one-off launcher on the current activity. React methods
 * resolve their Promise, and caught exceptions resolve false instead of rejecting.
 */
package com.valdanix

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.common.constants.Permissions
import com.github.kr328.clash.service.util.importedDir
import com.valdanix.remote.Remote
import com.valdanix.util.ActivityResultLifecycle
import com.valdanix.util.startClashService
import java.io.File
import java.io.FileWriter
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("Unused", "MissingPermission")
class VtxNativeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(
    reactContext
) {
    /**
     * Each activity-result registration gets a distinct registry key from getAndIncrement, so
     * overlapping requests don't share a key; the counter is atomic because calls may arrive on
     * different threads.
     */
    private val nextRequestKey = AtomicInteger(0)

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate runs a
     * launch at once when the caller is already on the main thread.
     */
    val myModuleScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Suspends until the launched activity returns. It registers on the current activity's
     * registry under a fresh key and a throwaway lifecycle, and the result callback resumes the
     * coroutine. currentActivity must be a ComponentActivity, or the cast throws.
     */
    suspend fun <I, O> startActivityForResult(
        contracts: ActivityResultContract<I, O>, input: I
    ): O {
        return withContext(Dispatchers.Main) {
            val key = nextRequestKey.getAndIncrement().toString()

            ActivityResultLifecycle().use { lifecycle, doOnCreate ->
                suspendCoroutine { ctx ->
                    val launcher =
                        (currentActivity as ComponentActivity).activityResultRegistry.register(
                            key, lifecycle, contracts
                        ) { result ->
                            ctx.resume(result)
                        }

                    doOnCreate()
                    launcher.launch(input)
                }
            }
        }
    }

    @ReactMethod
    fun configPath(promise: Promise) {
        // Only builds the path, so the file may not exist yet.
        promise.resolve(
            Global.application.baseContext.importedDir.resolve("config.yaml").absolutePath
        )
    }

    @ReactMethod
    fun updateConfig(content: String, promise: Promise) {
        val appDir = Global.application.baseContext.importedDir
        // mkdirs returns false when the directory already exists, and that result is ignored here.
        appDir.mkdirs() // 确保私有目录存在

        val file = appDir.resolve("config.yaml")

        try {
            // FileWriter truncates an existing file, so the content replaces the whole config, and
            // use closes the writer even if write throws.
            FileWriter(file).use { it.write(content) }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun startClash(promise: Promise) {
        myModuleScope.launch {
            val ctx = Global.application.baseContext

            // The code treats a null intent as nothing left to approve and reports success at
            // once. A non-null intent must be shown to the user first.
            val intent = startClashService(ctx) ?: return@launch promise.resolve(true)

            try {
                val result = startActivityForResult(
                    ActivityResultContracts.StartActivityForResult(), intent
                )

                if (result.resultCode == Activity.RESULT_OK) {
                    // After approval the start is attempted again, and any intent it returns is
                    // ignored.
                    startClashService(ctx)
                }

                // Any other result code, such as the user backing out, resolves false.
                promise.resolve(result.resultCode == Activity.RESULT_OK)
            } catch (e: Exception) {
                promise.resolve(false)
            }
        }
    }

    @ReactMethod
    fun stopClash(promise: Promise) {
        myModuleScope.launch {
            val ctx = Global.application.baseContext

            // The broadcast is limited to this package and to receivers holding the self-broadcast
            // permission. The promise resolves as soon as it is sent, not when the service has
            // stopped.
            ctx.sendBroadcast(
                Intent(Intents.ACTION_CLASH_REQUEST_STOP).setPackage(ctx.packageName),
                Permissions.RECEIVE_SELF_BROADCASTS
            )


            promise.resolve(true)
        }
    }

    @ReactMethod
    fun clashRunning(promise: Promise) {
        // Returns the current broadcast state without waiting.
        promise.resolve(Remote.broadcasts.clashRunning)
    }

    @ReactMethod
    fun downloadApk(url: String, promise: Promise) {
        val request = DownloadManager.Request(Uri.parse(url))
        val context = Global.application.baseContext // 或使用 Application Context
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setTitle("App更新")
        request.setDescription("正在下载新版本")
        request.setAllowedOverMetered(true)
        request.setAllowedOverRoaming(true)

        // 设置下载路径为私有目录
        request.setDestinationInExternalFilesDir(
            context,
            Environment.DIRECTORY_DOWNLOADS,
            "newApp.apk"
        )

        // A leftover newApp.apk is removed before the new download is queued; if the delete fails,
        // it is only logged.
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "newApp.apk")
        if (file.exists()) {
            if (!file.delete()) {
                Log.e("DownloadManager", "Failed to delete existing newApp.apk")
            }
        }
        // 获取DownloadManager系统服务
        val downloadManager: DownloadManager =
            context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // 提交下载请求，并获取下载ID
        val downloadId: Long = downloadManager.enqueue(request)
        // 注册广播接收器来监听下载完成事件
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Completion broadcasts arrive for every download, so the id check keeps only this
                // request.
                val receivedDownloadId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                // 检查是否是我们的下载任务完成了
                if (receivedDownloadId == downloadId) {
                    // 获取APK文件路径
                    val apkPath =
                        context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path + "/newApp.apk"
                    // Installation is posted on the main looper with a 3000 ms delay, and the
                    // receiver then unregisters itself so it acts only once.
                    Handler(Looper.getMainLooper()).postDelayed({ installApk(context!!, apkPath) }, 3000L)

                    // 取消广播接收器注册
                    context?.unregisterReceiver(this)
                }
            }
        }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        // Resolves true as soon as the download is queued, not when it finishes or installs.
        promise.resolve(true)
    }

    /**
     * Opens the system installer with a view intent carrying the APK MIME type. NEW_TASK is needed
     * because the context may not be an activity, and the read grant lets the installer open a
     * content URI.
     */
    fun installApk(context: Context, apkPath: String) {
        val apkFile = File(apkPath)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        val apkUri: Uri?
        // 如果是Android 7.0及以上版本，使用FileProvider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val packageName = "com.skyhomevpn.myapp" // 替换为你的包名
            apkUri = FileProvider.getUriForFile(context, "$packageName.fileprovider", apkFile)
        } else {
            apkUri = Uri.fromFile(apkFile)
        }
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        context.startActivity(intent)
    }


    /**
     * JavaScript looks up the module by this name.
     */
    override fun getName() = "VtxNativeModule"

}

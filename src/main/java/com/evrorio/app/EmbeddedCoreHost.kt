/*
 * Starts, restarts and stops an embedded core by calling static methods on a binding class found
 * through reflection, and caches the base URL the core returns. start returns the cached URL if
 * there is one; otherwise doStart reads an untyped argument map with defaults, picks a download
 * directory, finds the nine-parameter startHost and calls it. restart and stop clear the cache so
 * the next start calls the core again. activeBaseUrl is the only shared state, and it is set only
 * after the core returns a non-blank URL.
 */
package com.evrorio.app

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.lang.reflect.Method

/**
 * Hosts the embedded EvroRio core, reached through reflection on the linked AAR.
 */
class EmbeddedCoreHost(private val context: Context) {
    /**
     * Holds the URL from the last successful doStart; stop and restart reset it to null.
     */
    private var activeBaseUrl: String? = null

    fun start(args: Map<*, *>?): String {
        // Once the core is running, args are ignored, so a new configuration needs restart.
        activeBaseUrl?.let { return it }
        return doStart(args)
    }

    fun restart(args: Map<*, *>?): String {
        // Errors from stop are swallowed so that restart still tries a fresh start.
        try { stop() } catch (_: Exception) {}
        Thread.sleep(300)
        // Cleared here too because a throwing stop leaves the old URL cached.
        activeBaseUrl = null
        return doStart(args)
    }

    fun stop() {
        val clazz = try {
            Class.forName("com.evrorio.mobilebind.mobilebind.Mobilebind")
        } catch (_: ClassNotFoundException) {
            // With no binding class linked there is nothing to stop, so only the cache is reset.
            activeBaseUrl = null
            return
        }
        // Receiver is null because stopHost is static; if it is missing, the call is skipped but
        // the cache is still cleared.
        findMethod(clazz, "stopHost")?.invoke(null)
        activeBaseUrl = null
    }

    private fun doStart(args: Map<*, *>?): String {
        Log.i("EvroRioCore", "doStart called")
        val appDataDir = context.filesDir.absolutePath
        val downloadDir = resolveDownloadDir(args?.get("downloadDir") as? String)
        // A missing or blank name falls back to Build.MODEL, then "Android"; for example "  "
        // trims to "" and becomes the device model.
        val deviceName = (args?.get("deviceName") as? String)?.trim().orEmpty().ifEmpty { Build.MODEL ?: "Android" }
        // Any Number is accepted and truncated, so 8080.7 becomes 8080.
        val debugPort = (args?.get("debugPort") as? Number)?.toInt() ?: 53319
        // Values of the wrong type make as? return null, so they fall back to the default the same
        // as absent ones.
        val receiveConfirm = args?.get("receiveConfirm") as? Boolean ?: false
        val tlsEncryptionEnabled = args?.get("tlsEncryptionEnabled") as? Boolean ?: true
        val integrityCheckEnabled = args?.get("integrityCheckEnabled") as? Boolean ?: false
        val conflictStrategy = args?.get("conflictStrategy") as? String ?: "rename"

        val mobileBindClass = try {
            Class.forName("com.evrorio.mobilebind.mobilebind.Mobilebind")
        } catch (_: ClassNotFoundException) {
            throw IllegalStateException("Embedded core AAR not linked")
        }

        // Lookup must match exactly: primitive long and boolean classes are used because boxed
        // types would not match the signature.
        val startMethod = findMethod(
            mobileBindClass,
            "startHost",
            String::class.java, String::class.java, String::class.java, String::class.java,
            Long::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!,
            Boolean::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!, String::class.java,
        ) ?: throw IllegalStateException("startHost method not found")

        Log.i("EvroRioCore", "calling startHost: appData=$appDataDir download=$downloadDir device=$deviceName port=$debugPort requestedDownload=${args?.get("downloadDir") as? String}")
        val baseUrl = try {
            // Argument order follows the lookup signature; a non-String return becomes null
            // through as? and is rejected below.
            startMethod.invoke(null, appDataDir, downloadDir, deviceName, "android",
                debugPort.toLong(), receiveConfirm, tlsEncryptionEnabled, integrityCheckEnabled, conflictStrategy) as? String
        } catch (e: Exception) {
            Log.e("EvroRioCore", "startHost failed", e)
            // Rethrown after logging, so failures from inside the core reach the caller wrapped as
            // Method.invoke reports them.
            throw e
        }
        Log.i("EvroRioCore", "startHost returned: $baseUrl")

        // Throwing here leaves activeBaseUrl null, so a later start tries again.
        if (baseUrl.isNullOrBlank()) {
            throw IllegalStateException("Embedded core returned empty base URL")
        }
        activeBaseUrl = baseUrl
        return baseUrl
    }

    private fun resolveDownloadDir(requested: String?): String {
        // Prefers the app-specific external files dir and uses internal storage when external
        // storage is unavailable.
        val ext = context.getExternalFilesDir(null)
        if (ext != null) {
            val root = File(ext, "EvroRio")
            root.mkdirs()
            Log.i("EvroRioCore", "resolveDownloadDir -> ${root.absolutePath}")
            return root.absolutePath
        }
        val fallback = File(context.filesDir, "EvroRio")
        fallback.mkdirs()
        return fallback.absolutePath
    }

    private fun findMethod(clazz: Class<*>, name: String, vararg params: Class<*>): Method? {
        // getMethod sees only public methods; null lets each caller decide whether absence is
        // fatal.
        return try { clazz.getMethod(name, *params) } catch (_: NoSuchMethodException) { null }
    }
}

/*
 * Connects two method channels on the engine's messenger to native work: evrorio/core passes
 * start, restart and stop to one EmbeddedCoreHost, and evrorio/motion loads a bundle directory
 * with MotionBundleLoader and hands it to the writer that MotionPhotoWriterFactory.forDevice
 * returns. Each handled call runs inside reply, so the Dart side gets one answer per call: a
 * returned value as success, any Exception as an error. Method names the handlers don't know
 * answer notImplemented.
 */
package com.evrorio.app

import com.evrorio.app.motion.MotionBundleLoader
import com.evrorio.app.motion.MotionPhotoWriterFactory
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.InvocationTargetException

/** The app's start: joins the core host and the motion-photo writers to the Dart side's channels. */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Built once per engine configuration and captured by the core handler, so start, restart
        // and stop all reach this same host object.
        val core = EmbeddedCoreHost(applicationContext)
        MethodChannel(messenger, "evrorio/core").setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> reply(result) { core.start(call.arguments as? Map<*, *>) }
                "restart" -> reply(result) { core.restart(call.arguments as? Map<*, *>) }
                "stop" -> reply(result) { core.stop(); null }
                else -> result.notImplemented()
            }
        }
        MethodChannel(messenger, "evrorio/motion").setMethodCallHandler { call, result ->
            if (call.method != "saveMotionPhoto") return@setMethodCallHandler result.notImplemented()
            reply(result) {
                // A missing argument makes requireNotNull throw IllegalArgumentException, which
                // reply turns into an error carrying that message.
                val bundlePath = requireNotNull(call.argument<String>("bundlePath")) { "bundlePath missing" }
                val source = MotionBundleLoader.load(this, bundlePath)
                val saved = MotionPhotoWriterFactory.forDevice().write(this, source)
                mapOf(
                    "primaryAssetId" to saved.primaryAssetId,
                    "formatTag" to saved.formatTag,
                    "videoWritten" to saved.videoWritten,
                    "compatFallback" to saved.compatFallback,
                )
            }
        }
    }

    /** Replies with what work returns; an exception becomes a channel error. */
    private inline fun reply(result: MethodChannel.Result, work: () -> Any?) {
        val value = try {
            work()
        } catch (e: Exception) {
            // startHost is reached by reflection, which wraps the core's own exception.
            val cause = (e as? InvocationTargetException)?.targetException ?: e
            // Returning here leaves reply without calling success; details stay null, so only the
            // class name and message reach Dart.
            return result.error(cause.javaClass.simpleName, cause.message, null)
        }
        result.success(value)
    }
}

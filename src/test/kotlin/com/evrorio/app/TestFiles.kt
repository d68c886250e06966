package com.evrorio.app

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import org.json.JSONObject

/** A small real JPEG, made on the JVM so that it needs no Android graphics. */
fun jpegBytes(): ByteArray {
    val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
    image.setRGB(0, 0, 0xFF0000)
    return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
}

/** Clip bytes: the writers copy them as they are. */
val clipBytes = ByteArray(300) { (it * 7).toByte() }

/** A bundle directory, alone in a new temp folder, holding asset.json (unless asset is null) and the files. */
fun bundle(asset: JSONObject?, vararg files: Pair<String, ByteArray>): File {
    val dir = File(Files.createTempDirectory("evrorio").toFile(), "bundle").apply { mkdir() }
    asset?.let { File(dir, "asset.json").writeText(it.toString()) }
    for ((name, bytes) in files) File(dir, name).writeBytes(bytes)
    return dir
}

/** The usual bundle: a JPEG cover and an MP4 clip. */
fun jpegBundle(asset: JSONObject = JSONObject().put("cover", "cover.jpg").put("motion", "clip.mp4")): File =
    bundle(asset, "cover.jpg" to jpegBytes(), "clip.mp4" to clipBytes)

/** The Dart side's view of a channel reply: a value, an error, or not implemented. */
class ChannelReply : MethodChannel.Result {
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
    }
    override fun notImplemented() { notImplemented = true }

    override fun toString() = when {
        notImplemented -> "not implemented"
        errorCode != null -> "error $errorCode: $errorMessage"
        else -> "ok $value"
    }
}

/** Sends a method call to one of the activity's channels as the Dart side would. */
fun MainActivity.send(channel: String, method: String, arguments: Any? = null): ChannelReply =
    ChannelReply().also { flutterEngine!!.dartExecutor.sendFromDart(channel, MethodCall(method, arguments), it) }

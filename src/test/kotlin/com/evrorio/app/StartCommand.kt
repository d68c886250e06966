package com.evrorio.app

import android.content.ContentUris
import android.media.MediaFormat
import android.provider.MediaStore
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * The README's start command (start.sh runs it; it is not part of the test run). It launches
 * MainActivity under Robolectric, the Android host here, and plays the Dart side: it sends each
 * method call given on the command line to the channel that the method belongs to and prints the
 * reply, then copies each gallery entry that was written into the output folder.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartCommand {
    private val channels = mapOf("saveMotionPhoto" to "evrorio/motion").withDefault { "evrorio/core" }

    @Test
    fun run() {
        ShadowBuild.setManufacturer(System.getProperty("start.maker"))
        val words = File(System.getProperty("start.calls")).readText().split('\u0000').dropLast(1)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var next = 0
        while (next < words.size) {
            val method = words[next++]
            val arguments = words.getOrNull(next)?.takeIf { it.trimStart().startsWith("{") }?.let {
                next++
                JSONObject(it).let { json -> json.keys().asSequence().associateWith(json::get) }
            }
            if (method == "saveMotionPhoto") registerMovClip(arguments?.get("bundlePath") as? String)
            println("$method: ${activity.send(channels.getValue(method), method, arguments)}")
        }
        copyGalleryOut(activity, File(System.getProperty("start.out")))
    }

    /** Robolectric parses no container, so the host hands a MOV/QT clip's bytes over as one track. */
    private fun registerMovClip(bundlePath: String?) {
        val dir = File(bundlePath ?: return)
        val asset = listOf("asset.json", "manifest.json").map { File(dir, it) }.firstOrNull { it.exists() } ?: return
        val clip = File(dir, JSONObject(asset.readText()).optString("motion"))
        if (clip.isFile && clip.extension.lowercase() in setOf("mov", "qt")) {
            val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "video/avc") }
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.absolutePath), format, clip.readBytes())
        }
    }

    private fun copyGalleryOut(activity: MainActivity, out: File) {
        out.mkdirs()
        val resolver = activity.contentResolver
        val collection = MediaStore.Files.getContentUri("external")
        resolver.query(collection, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use {
            while (it.moveToNext()) {
                val target = File(out, it.getString(1))
                resolver.openInputStream(ContentUris.withAppendedId(collection, it.getLong(0)))!!.use { input ->
                    target.outputStream().use(input::copyTo)
                }
                println("copied ${target.path}")
            }
        }
    }
}

/*
 * Copies a local file into the shared image or video collection under DCIM/Camera and returns the
 * new content URI as a string, or null if any step fails. Both methods run the same steps: build
 * ContentValues, insert a row, stream the file into it, then on Android 10 and later clear the
 * pending flag. If a step fails after the insert, the row is deleted so no empty entry stays
 * behind.
 */
package com.evrorio.app.motion

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/** Insert a local file into MediaStore DCIM/Camera (Android 10+ uses relative_path). */
object MediaStoreGalleryWriter {
    private val cameraRelativePath = "${Environment.DIRECTORY_DCIM}/Camera"

    fun writeImage(
        context: Context,
        source: File,
        displayFilename: String,
        mimeType: String = "image/jpeg",
        dateTakenMs: Long? = null,
    ): String? {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayFilename)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            // On Q and later, the row is placed by relative path and marked pending, which hides
            // it from other apps until the copy finishes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, cameraRelativePath)
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            if (dateTakenMs != null) {
                put(MediaStore.Images.Media.DATE_TAKEN, dateTakenMs)
                // DATE_TAKEN is in milliseconds, but DATE_ADDED and DATE_MODIFIED are in seconds,
                // so 1234567 ms gives 1234.
                put(MediaStore.Images.Media.DATE_ADDED, dateTakenMs / 1000)
                put(MediaStore.Images.Media.DATE_MODIFIED, dateTakenMs / 1000)
            }
        }
        val resolver = context.contentResolver
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // A failed insert returns null before any data is written.
        val uri = resolver.insert(collection, values) ?: return null
        return try {
            // If no stream can be opened, the row is deleted, and return null leaves writeImage
            // itself, not just the run block.
            resolver.openOutputStream(uri, "w")?.use { out ->
                source.inputStream().use { input -> input.copyTo(out) }
            } ?: run {
                resolver.delete(uri, null, null)
                return null
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The values are cleared first so the update changes only IS_PENDING and nothing
                // else.
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            uri.toString()
        } catch (_: Exception) {
            // runCatching keeps a failing delete from replacing the null result with a new
            // exception.
            runCatching { resolver.delete(uri, null, null) }
            null
        }
    }

    /**
     * Mirrors writeImage but uses the Video columns and collection, with video/mp4 as the default
     * MIME type.
     */
    fun writeVideo(
        context: Context,
        source: File,
        displayFilename: String,
        mimeType: String = "video/mp4",
        dateTakenMs: Long? = null,
    ): String? {
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, displayFilename)
            put(MediaStore.Video.Media.MIME_TYPE, mimeType)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Video.Media.RELATIVE_PATH, cameraRelativePath)
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            if (dateTakenMs != null) {
                put(MediaStore.Video.Media.DATE_TAKEN, dateTakenMs)
                put(MediaStore.Video.Media.DATE_ADDED, dateTakenMs / 1000)
                put(MediaStore.Video.Media.DATE_MODIFIED, dateTakenMs / 1000)
            }
        }
        val resolver = context.contentResolver
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        // As in writeImage, a failed insert gives null, and each later failure deletes the
        // inserted row.
        val uri = resolver.insert(collection, values) ?: return null
        return try {
            resolver.openOutputStream(uri, "w")?.use { out ->
                source.inputStream().use { input -> input.copyTo(out) }
            } ?: run {
                resolver.delete(uri, null, null)
                return null
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.Video.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            uri.toString()
        } catch (_: Exception) {
            runCatching { resolver.delete(uri, null, null) }
            null
        }
    }
}

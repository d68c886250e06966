/*
 * Turns a bundle directory into a MotionBundleSource with a JPEG cover, an MP4 video, a display
 * stem and metadata. The directory is described by asset.json, or by manifest.json when asset.json
 * is absent. Both referenced paths must resolve inside the directory and exist before any
 * conversion starts. Non-JPEG covers are decoded, re-encoded into a temp JPEG in cacheDir, and
 * given a fixed set of copied EXIF tags. MOV/QT videos are remuxed sample by sample into a temp
 * MP4 without re-encoding. Naming and metadata parsing are handed to MotionBundleManifest after
 * the JSON is turned into plain maps.
 */
package com.evrorio.app.motion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.media.ExifInterface
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.os.Build
import java.io.File
import java.nio.ByteBuffer
import org.json.JSONObject

object MotionBundleLoader {

    /**
     * Every validation failure throws IllegalArgumentException, and the messages differ by case:
     * no manifest, blank or escaping paths, or missing files. For example, a cover of "../x.jpg"
     * resolves outside bundleDir and is rejected before its existence is checked.
     */
    fun load(context: Context, bundlePath: String): MotionBundleSource {
        val bundleDir = File(bundlePath)
        val assetFile = File(bundleDir, "asset.json")
        val manifestFile = File(bundleDir, "manifest.json")
        if (!assetFile.exists() && !manifestFile.exists()) {
            throw IllegalArgumentException("asset.json missing")
        }

        // When both files exist, asset.json wins, and manifest.json is read only as the fallback.
        val asset = if (assetFile.exists()) {
            JSONObject(assetFile.readText())
        } else {
            JSONObject(manifestFile.readText())
        }
        // With org.json, optString gives an empty string for an absent key, so a missing entry is
        // caught by the blank check below.
        val coverRelPath = asset.optString("cover")
        val motionRelPath = asset.optString("motion")

        if (coverRelPath.isBlank() || motionRelPath.isBlank()) {
            throw IllegalArgumentException("invalid motion asset")
        }

        val coverImage = File(bundleDir, coverRelPath)
        val motionVideo = File(bundleDir, motionRelPath)
        if (!isInsideDir(bundleDir, coverImage) || !isInsideDir(bundleDir, motionVideo)) {
            throw IllegalArgumentException("invalid motion asset")
        }
        if (!coverImage.exists() || !motionVideo.exists()) {
            throw IllegalArgumentException("bundle resources missing")
        }

        // Conversion runs only after every check has passed, so a rejected bundle creates no temp
        // files.
        val coverJpeg = normalizeCoverToJpeg(context, coverImage)
        val motionMp4 = normalizeMotionToMp4(context, motionVideo)
        return MotionBundleSource(
            coverJpeg = coverJpeg,
            motionMp4 = motionMp4,
            displayStem = pickDisplayStem(asset, coverImage),
            metadata = parseMetadata(asset, bundleDir),
        )
    }

    /**
     * Compares canonical paths, which resolves ".." and symlinks. The trailing separator stops
     * sibling names from matching: with base "/data/b", the candidate "/data/bx/f" fails because
     * the prefix is "/data/b/". A candidate equal to the base itself is accepted.
     */
    private fun isInsideDir(baseDir: File, candidate: File): Boolean {
        val basePath = baseDir.canonicalPath
        val candidatePath = candidate.canonicalPath
        val prefix = basePath.trimEnd(File.separatorChar) + File.separator
        return candidatePath == basePath || candidatePath.startsWith(prefix)
    }

    private fun pickDisplayStem(asset: JSONObject, coverFile: File): String =
        MotionBundleManifest.pickDisplayStem(asset.toMap(), coverFile.nameWithoutExtension)

    /**
     * metadata.json is only a fallback, because MotionBundleManifest prefers the asset's own
     * "metadata" object.
     */
    private fun parseMetadata(asset: JSONObject, bundleDir: File): MotionMetadata {
        val metadataFile = File(bundleDir, "metadata.json")
        val legacy =
            if (metadataFile.exists()) {
                JSONObject(metadataFile.readText()).toMap()
            } else {
                null
            }
        return MotionBundleManifest.parseMetadata(asset.toMap(), legacy)
    }

    /**
     * Nested objects are converted recursively and JSONObject.NULL becomes null. JSONArray values
     * pass through unchanged.
     */
    private fun JSONObject.toMap(): Map<String, Any?> =
        keys().asSequence().associate { key ->
            val value = opt(key)
            key to
                when (value) {
                    is JSONObject -> value.toMap()
                    JSONObject.NULL -> null
                    else -> value
                }
        }

    /**
     * The extension match ignores case, so "IMG.JPG" is returned as is. Any other readable image
     * becomes a new file in cacheDir at JPEG quality 95.
     */
    private fun normalizeCoverToJpeg(context: Context, input: File): File {
        val extension = input.extension.lowercase()
        if (extension == "jpg" || extension == "jpeg") {
            return input
        }

        val bitmap =
            decodeBitmap(input) ?: throw IllegalArgumentException("unsupported cover format: .$extension")

        val output = File.createTempFile("evrorio-cover-", ".jpg", context.cacheDir)
        output.outputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
        }
        // Carry EXIF over into the converted JPEG.
        copyExifTags(input, output)
        return output
    }

    /**
     * On API 28 and above, ImageDecoder throws when decoding fails instead of returning null. The
     * "unsupported cover format" message therefore comes only from the BitmapFactory path.
     */
    private fun decodeBitmap(input: File): Bitmap? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(input)) { decoder, _, _ -> decoder.isMutableRequired = false }
        } else {
            @Suppress("DEPRECATION")
            BitmapFactory.decodeFile(input.absolutePath)
        }

    /**
     * Best effort throughout: if either file cannot be opened it returns silently, and failing
     * tags and a failing save are ignored. Values are copied as strings.
     */
    private fun copyExifTags(source: File, destination: File) {
        // Copy GPS / datetime / orientation tags after the JPEG write.
        @Suppress("DEPRECATION")
        val srcExif =
            try {
                ExifInterface(source.absolutePath)
            } catch (_: Exception) {
                return
            }
        @Suppress("DEPRECATION")
        val dstExif =
            try {
                ExifInterface(destination.absolutePath)
            } catch (_: Exception) {
                return
            }

        // Only these tags are copied, so anything else in the source EXIF is dropped.
        val tags = listOf(
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_PROCESSING_METHOD,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_WHITE_BALANCE,
        )
        for (tag in tags) {
            val value =
                try {
                    srcExif.getAttribute(tag)
                } catch (_: Exception) {
                    null
                }
            // A null value means the source lacks the tag, so the destination keeps whatever it
            // already had.
            if (value != null) {
                try {
                    dstExif.setAttribute(tag, value)
                } catch (_: Exception) {
                }
            }
        }
        // Rewrites the destination JPEG in place. If this fails, the JPEG is still returned,
        // without the tags.
        try {
            dstExif.saveAttributes()
        } catch (_: Exception) {
        }
    }

    /**
     * The choice rests on the extension alone. "mp4" is returned unchanged, "mov"/"qt" are
     * remuxed, and everything else throws.
     */
    private fun normalizeMotionToMp4(context: Context, input: File): File {
        val extension = input.extension.lowercase()
        if (extension == "mp4") {
            return input
        }
        if (extension != "mov" && extension != "qt") {
            throw IllegalArgumentException("unsupported video format: .$extension")
        }
        val output = File.createTempFile("evrorio-motion-video-", ".mp4", context.cacheDir)
        remuxVideoToMp4(input, output)
        return output
    }

    /**
     * Copies compressed samples from the audio and video tracks into an MPEG-4 container. trackMap
     * translates extractor track indices into muxer track indices.
     */
    private fun remuxVideoToMp4(input: File, output: File) {
        val extractor = MediaExtractor()
        val muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val trackMap = mutableMapOf<Int, Int>()
        try {
            extractor.setDataSource(input.absolutePath)

            // The sample buffer starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE among
            // the selected tracks. For example, tracks of 512 KiB and 2 MiB give 2 MiB.
            var maxInputSize = 1024 * 1024
            var rotationDegrees: Int? = null
            for (trackIndex in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(trackIndex)
                // Tracks without a mime, or whose mime is neither audio nor video, are never
                // selected. The extractor therefore never yields their samples, which keeps the
                // trackMap lookup in the copy loop non-null.
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (!mime.startsWith("video/") && !mime.startsWith("audio/")) {
                    continue
                }
                extractor.selectTrack(trackIndex)
                trackMap[trackIndex] = muxer.addTrack(format)
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    maxInputSize = maxOf(maxInputSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                }
                // Only the first video track that carries a rotation sets the orientation.
                if (mime.startsWith("video/") && rotationDegrees == null && format.containsKey(MediaFormat.KEY_ROTATION)) {
                    rotationDegrees = format.getInteger(MediaFormat.KEY_ROTATION)
                }
            }

            if (trackMap.isEmpty()) {
                throw IllegalArgumentException("no audio/video tracks")
            }

            // MediaMuxer accepts the orientation hint and the location only before start(), which
            // is why both are set here.
            rotationDegrees?.let { muxer.setOrientationHint(it) }

            // The retriever is released even when reading fails. Any error, including setLocation
            // rejecting out-of-range values, is swallowed.
            try {
                val retriever = MediaMetadataRetriever()
                val location = try {
                    retriever.setDataSource(input.absolutePath)
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION)
                } finally {
                    retriever.release()
                }
                if (!location.isNullOrEmpty()) {
                    // Location string starts with signed latitude followed by signed longitude.
                    val coords = Regex("([+-]\\d+(?:\\.\\d+)?)([+-]\\d+(?:\\.\\d+)?)").find(location, 0)
                    val lat = coords?.groupValues?.getOrNull(1)?.toFloatOrNull()
                    val lng = coords?.groupValues?.getOrNull(2)?.toFloatOrNull()
                    if (lat != null && lng != null) {
                        muxer.setLocation(lat, lng)
                    }
                }
            } catch (_: Exception) {
                // Location metadata is optional.
            }

            val buffer = ByteBuffer.allocateDirect(maxInputSize)
            val bufferInfo = MediaCodec.BufferInfo()
            muxer.start()

            while (true) {
                bufferInfo.offset = 0
                // readSampleData returns a negative size once no samples remain, which ends the
                // loop.
                bufferInfo.size = extractor.readSampleData(buffer, 0)
                if (bufferInfo.size < 0) {
                    break
                }
                bufferInfo.presentationTimeUs = extractor.sampleTime
                bufferInfo.flags = extractor.sampleFlags
                val muxerTrack = trackMap[extractor.sampleTrackIndex]!!
                muxer.writeSampleData(muxerTrack, buffer, bufferInfo)
                extractor.advance()
            }
        } finally {
            try {
                muxer.stop()
            } catch (_: Exception) {
            }
            try {
                muxer.release()
            } catch (_: Exception) {
            }
            try {
                extractor.release()
            } catch (_: Exception) {
            }
        }
    }
}

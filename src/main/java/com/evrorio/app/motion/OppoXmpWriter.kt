/*
 * Saves an OPPO-family motion photo by reading the cover JPEG and the MP4 into memory. It inserts
 * an XMP APP1 and then an EXIF APP1 after SOI, and writes that JPEG followed by the MP4 to a cache
 * temp file. The temp file goes to MediaStoreGalleryWriter.writeImage.
 */
package com.evrorio.app.motion

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Writes a JPEG with inserted EXIF and XMP APP1 segments, followed by the MP4.
 */
class OppoXmpWriter : MotionPhotoWriter {
    override fun getFormatTag(): String = "embedded_xmp_oppo"

    @Throws(IOException::class)
    override fun write(context: Context, source: MotionBundleSource): MotionPhotoWriteResult {
        val jpeg = source.coverJpeg.readBytes()
        val mp4 = source.motionMp4.readBytes()

        val withXmp = MotionXmpBuilder.injectXmpIntoJpeg(
            jpeg,
            MotionXmpBuilder.oppoXmp(
                videoSize = mp4.size.toLong(),
                presentationTimestampUs = source.metadata.presentationTimestampUs,
            )
        )

        val exifApp1 = OppoExifBuilder.buildExifApp1()
        // Inserting EXIF after XMP puts it directly after SOI, giving SOI, EXIF APP1, XMP APP1,
        // then the original segments.
        val finalBytes = prependApp1(withXmp, exifApp1)

        val temp = File.createTempFile("evrorio-motion-", ".jpg", context.cacheDir)
        val assetId = try {
            FileOutputStream(temp).use { out ->
                out.write(finalBytes)
                out.write(mp4)
            }
            MediaStoreGalleryWriter.writeImage(
                context, temp, "${source.displayStem}.jpg", "image/jpeg", source.metadata.createdAtMs,
            )
        } finally {
            // Runs on success and failure alike. A null asset id throws IllegalStateException only
            // after this cleanup.
            temp.delete()
        } ?: error("MediaStore.Images insert failed")
        return MotionPhotoWriteResult(assetId, formatTag = getFormatTag())
    }

    private fun prependApp1(jpeg: ByteArray, app1: ByteArray): ByteArray {
        // Checks only the SOI bytes; everything after them is copied unchanged behind the new
        // segment.
        require(jpeg.size >= 2 && jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte()) { "input is not a JPEG" }
        val out = ByteArray(jpeg.size + app1.size)
        out[0] = jpeg[0]
        out[1] = jpeg[1]
        System.arraycopy(app1, 0, out, 2, app1.size)
        System.arraycopy(jpeg, 2, out, 2 + app1.size, jpeg.size - 2)
        return out
    }
}

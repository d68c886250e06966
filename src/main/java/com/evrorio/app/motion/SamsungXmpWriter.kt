/*
 * Saves a Samsung motion photo. XMP is injected into the cover JPEG, and the temp file then
 * receives that JPEG, the raw MP4 and an SEF trailer, in that order.
 * MediaStoreGalleryWriter.writeImage inserts the file, and the temp file is deleted whether or not
 * that succeeds.
 */
package com.evrorio.app.motion

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Writes a Samsung Motion Photo: JPEG with embedded XMP, followed by the MP4 and an SEF trailer.
 */
class SamsungXmpWriter : MotionPhotoWriter {
    override fun getFormatTag(): String = "embedded_xmp_samsung"

    @Throws(IOException::class)
    override fun write(context: Context, source: MotionBundleSource): MotionPhotoWriteResult {
        val jpeg = source.coverJpeg.readBytes()
        val mp4 = source.motionMp4.readBytes()

        val withXmp = MotionXmpBuilder.injectXmpIntoJpeg(
            jpeg,
            MotionXmpBuilder.samsungXmp(
                videoSize = mp4.size.toLong(),
                presentationTimestampUs = source.metadata.presentationTimestampUs,
            )
        )

        // Both arguments are the MP4 length, so the trailer places the video mp4.size bytes before
        // itself. This matches the layout because the MP4 is written directly before the trailer.
        val trailer = SamsungSefTrailer.build(
            videoOffsetFromTail = mp4.size,
            videoLength = mp4.size,
        )

        val temp = File.createTempFile("evrorio-motion-", ".jpg", context.cacheDir)
        val assetId = try {
            FileOutputStream(temp).use { out ->
                out.write(withXmp)
                out.write(mp4)
                out.write(trailer)
            }
            MediaStoreGalleryWriter.writeImage(
                context, temp, "${source.displayStem}.jpg", "image/jpeg", source.metadata.createdAtMs,
            )
        } finally {
            temp.delete()
        } ?: error("MediaStore.Images insert failed")
        return MotionPhotoWriteResult(assetId, formatTag = getFormatTag())
    }
}

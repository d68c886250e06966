/*
 * Builds a single JPEG motion photo: XMP describing the video is put into the cover image, the MP4
 * bytes are appended right after it in a cache temp file, and that file is copied into the
 * gallery. Subclasses can change the XMP packet by overriding buildXmp.
 */
package com.evrorio.app.motion

import android.content.Context

/** Single JPEG with embedded Google Motion Photo XMP and the MP4 appended. */
open class EmbeddedXmpWriter : MotionPhotoWriter {
    override fun getFormatTag(): String = "embedded_xmp_google"

    override fun write(context: Context, source: MotionBundleSource): MotionPhotoWriteResult {
        val image = source.coverJpeg.readBytes()
        val video = source.motionMp4.readBytes()
        // The XMP receives the exact video byte count because the MP4 directly follows the image
        // bytes.
        val xmp = buildXmp(video.size.toLong(), source.metadata.presentationTimestampUs)
        val withXmp = MotionXmpBuilder.injectXmpIntoJpeg(image, xmp)
        val tempOut = java.io.File.createTempFile("evrorio-motion-", ".jpg", context.cacheDir)
        val uri = try {
            tempOut.outputStream().use { out ->
                out.write(withXmp)
                out.write(video)
            }
            MediaStoreGalleryWriter.writeImage(
                context,
                tempOut,
                "${source.displayStem}.jpg",
                mimeType = "image/jpeg",
                dateTakenMs = source.metadata.createdAtMs,
            )
        } finally {
            // The temp file is deleted on success and on failure; a null URI then becomes an
            // IllegalStateException through error.
            tempOut.delete()
        } ?: error("MediaStore.Images insert failed")
        return MotionPhotoWriteResult(uri, getFormatTag(), compatFallback = false)
    }

    /** Builds the XMP packet describing the appended video. */
    protected open fun buildXmp(videoSize: Long, presentationTimestampUs: Long): String =
        MotionXmpBuilder.googleXmp(videoSize, presentationTimestampUs)
}

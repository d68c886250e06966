package com.evrorio.app.motion

import android.content.Context
import java.io.File
import java.io.FileOutputStream

/** MIUI Motion Photo 单文件：带 Exif APP1 与 MicroVideo XMP 的 jpeg 后直接追加 mp4。 */
class XiaomiMicroVideoWriter : MotionPhotoWriter {

    override fun getFormatTag(): String = "embedded_xmp_xiaomi"

    override fun write(context: Context, source: MotionBundleSource): MotionPhotoWriteResult {
        val jpeg = source.coverJpeg.readBytes()
        // Its size is passed as videoSize and must equal the exact number of bytes appended
        // after the JPEG.
        val motionBytes = source.motionMp4.readBytes()

        // 1) build APP1 Exif
        val app1Exif = XiaomiExifBuilder.buildExifApp1()

        // 2) build XMP with MicroVideo tags
        val xmpPayload = MotionXmpBuilder.xiaomiMicroVideoXmp(
            videoSize = motionBytes.size.toLong(),
            presentationTimestampUs = source.metadata.presentationTimestampUs
        )

        // 3) inject XMP into JPEG
        val xmpInjected = MotionXmpBuilder.injectXmpIntoJpeg(jpeg, xmpPayload)

        // 4) prepend Exif APP1 after SOI (so Exif before XMP)
        val finalJpeg = prependApp1(xmpInjected, app1Exif)

        // 5) write temp JPEG + append video → MediaStore insert
        val tmp = File.createTempFile("evrorio-motion-", ".jpg", context.cacheDir)
        val uri = try {
            FileOutputStream(tmp).use { out ->
                out.write(finalJpeg)
                out.write(motionBytes)
            }
            MediaStoreGalleryWriter.writeImage(
                context,
                tmp,
                "${source.displayStem}.jpg",
                "image/jpeg",
                source.metadata.createdAtMs
            )
        } finally {
            tmp.delete()
        } ?: throw IllegalStateException("MediaStore.Images insert failed")
        // The video is embedded in the image file and no separate Video entry is inserted, so this
        // is always false.
        return MotionPhotoWriteResult(uri, getFormatTag(), videoWritten = false)
    }

    private fun prependApp1(jpeg: ByteArray, app1: ByteArray): ByteArray {
        require(jpeg.size >= 2 && jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte()) {
            "input is not a JPEG"
        }
        val out = ByteArray(jpeg.size + app1.size)
        out[0] = 0xFF.toByte()
        out[1] = 0xD8.toByte()
        app1.copyInto(out, destinationOffset = 2)
        // Skips the input's own SOI, which is already written once. For example, a 1000-byte JPEG
        // plus a 54-byte APP1 gives 1054 bytes, with APP1 at 2..55.
        jpeg.copyInto(out, destinationOffset = 2 + app1.size, startIndex = 2, endIndex = jpeg.size)
        return out
    }
}

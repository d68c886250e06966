package com.evrorio.app.motion

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Writes Huawei's dynamic-photo layout: cover JPEG + MP4 + Huawei trailer.
 * The file keeps a `.jpg` name, but the byte payload is not a strict JPEG.
 */
class RawConcatWriter : MotionPhotoWriter {
    override fun getFormatTag(): String = "raw_concat_huawei"

    @Throws(IOException::class)
    override fun write(context: Context, source: MotionBundleSource): MotionPhotoWriteResult {
        val jpeg = source.coverJpeg.readBytes()
        val mp4 = source.motionMp4.readBytes()
        val trailer = HuaweiLiveTrailer.build()

        val temp = File.createTempFile("evrorio-motion-", ".jpg", context.cacheDir)
        val assetId = try {
            FileOutputStream(temp).use { out ->
                out.write(jpeg)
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

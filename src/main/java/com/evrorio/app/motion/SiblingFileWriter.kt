/*
 * Saves a live photo as two gallery entries sharing one stem: a JPEG with a JSON trailer and then
 * a binary trailer, and an MP4 with the same binary trailer. Each is first built as a temp file in
 * the cache directory, and the image is inserted first. A failed image insert throws, while a
 * failed video insert only gives a photo-only result.
 */
package com.evrorio.app.motion

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream

/**
 * vivo 实况照片：两个独立 MediaStore 条目——主图 name.jpg + vivo trailer（Images），
 * 视频 name.mp4 + binary trailer（Video），同名不同扩展名。
 * Video 插入失败 → 降级仅图，返回 videoWritten=false。
 */
class SiblingFileWriter : MotionPhotoWriter {

    override fun getFormatTag(): String = "sibling_file_vivo"

    override fun write(context: Context, source: MotionBundleSource): MotionPhotoWriteResult {
        val displayStem = source.displayStem

        // ── 主图 name.jpg
        val livephotoId = VivoTrailerBuilder.buildLivephotoId(source.metadata.createdAtMs)
        // One livephotoId feeds both trailers, so the image and the video end with byte-identical
        // binary trailers.
        val binaryTrailer = VivoTrailerBuilder.buildBinaryTrailer(livephotoId)
        val photoJsonTrailer = VivoTrailerBuilder.buildJsonTrailer(livephotoId)

        val photoTmp = File.createTempFile("evrorio-vivo-", ".jpg", context.cacheDir)
        FileOutputStream(photoTmp).use { out ->
            out.write(source.coverJpeg.readBytes())
            out.write(photoJsonTrailer)   // JSON trailer
            out.write(binaryTrailer)       // binary trailer
        }

        // ── 视频 trailer 与图的 binary trailer 字节相同
        val videoTmp = File.createTempFile("evrorio-vivo-", ".mp4", context.cacheDir)
        FileOutputStream(videoTmp).use { out ->
            out.write(source.motionMp4.readBytes())
            out.write(binaryTrailer)
        }

        // MediaStore: 主图插 Images
        val imageUri = MediaStoreGalleryWriter.writeImage(context, photoTmp, "$displayStem.jpg", "image/jpeg", source.metadata.createdAtMs)
        // The video is never inserted after an image failure, so both temp files are removed
        // before throwing.
        if (imageUri == null) {
            photoTmp.delete()
            videoTmp.delete()
            throw IllegalStateException("MediaStore.Images insert failed")
        }

        photoTmp.delete()

        // 视频插 Video
        val videoUri = MediaStoreGalleryWriter.writeVideo(context, videoTmp, "$displayStem.mp4", "video/mp4", source.metadata.createdAtMs)
        videoTmp.delete()

        if (videoUri == null) {
            // Video insert 失败 → 降级仅图
            Log.w("EvroRioMotion", "SiblingFileWriter: video insert failed, photo-only")
        }

        // The image URI is returned either way, and videoWritten tells whether the video insert
        // gave a URI.
        return MotionPhotoWriteResult(imageUri, getFormatTag(), videoWritten = videoUri != null)
    }
}

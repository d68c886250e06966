package com.evrorio.app.motion

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Builds the little-endian SEF (Samsung Extended Format) Motion Photo trailer appended to a
 * Samsung Motion Photo JPEG.
 */
object SamsungSefTrailer {
    private val SEFH_MAGIC = "SEFH".toByteArray(Charsets.US_ASCII)
    private val SEFT_MAGIC = "SEFT".toByteArray(Charsets.US_ASCII)
    private val MOTION_PHOTO_NAME = "MotionPhoto_Data".toByteArray(Charsets.US_ASCII)
    private const val SEF_VERSION = 0x0101
    private const val DATA_TYPE_MOTION_PHOTO = 0x0A00

    /**
     * @param videoOffsetFromTail offset of the video, counted backwards from the trailer.
     * @param videoLength byte length of the embedded video.
     */
    fun build(videoOffsetFromTail: Int, videoLength: Int): ByteArray {
        // Header and footer fields plus the record name.
        val trailerSize = MOTION_PHOTO_NAME.size + 44
        val trailer = ByteBuffer.allocate(trailerSize).order(ByteOrder.LITTLE_ENDIAN)

        trailer.put(SEFH_MAGIC)
        trailer.putInt(SEF_VERSION)
        trailer.putInt(DATA_TYPE_MOTION_PHOTO)
        trailer.putInt(MOTION_PHOTO_NAME.size)
        trailer.put(MOTION_PHOTO_NAME)
        trailer.putInt(videoOffsetFromTail)
        trailer.putInt(videoLength)
        trailer.putInt(0)
        trailer.put(SEFT_MAGIC)
        trailer.putInt(SEF_VERSION)
        trailer.putInt(1)
        trailer.putInt(trailerSize)
        return trailer.array()
    }
}

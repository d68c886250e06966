package com.evrorio.app.motion

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Builds a minimal big-endian EXIF APP1 segment whose Exif IFD holds a single UserComment
 * entry made of [ASCII_CHARCODE] followed by [SIGNATURE].
 */
object OppoExifBuilder {
    private val SIGNATURE: ByteArray = "oplus_10485792".toByteArray(Charsets.US_ASCII)
    private val ASCII_CHARCODE: ByteArray = "ASCII\u0000\u0000\u0000".toByteArray(Charsets.US_ASCII)

    fun buildExifApp1(): ByteArray {
        // Big-endian ("MM") TIFF at offset 0.
        val out = ByteBuffer.allocate(44 + ASCII_CHARCODE.size + SIGNATURE.size)
            .order(ByteOrder.BIG_ENDIAN)
        out.put('M'.code.toByte()).put('M'.code.toByte()) // byte order
        out.putShort(0x002A)                              // TIFF magic
        out.putInt(8)                                     // offset of IFD0
        out.putShort(1)                                   // IFD0 entry count
        out.putShort(0x8769.toShort())                    // Exif IFD pointer tag
        out.putShort(4)                                   // type = LONG
        out.putInt(1)                                     // count
        out.putInt(26)                                    // offset of the Exif IFD
        out.putInt(0)                                     // no next IFD
        out.putShort(1)                                   // Exif IFD entry count
        out.putShort(0x9286.toShort())                    // UserComment tag
        out.putShort(7)                                   // type = UNDEFINED
        out.putInt(SIGNATURE.size + ASCII_CHARCODE.size)  // value count
        out.putInt(44)                                    // value offset: the value follows the Exif IFD
        out.putInt(0)                                     // no next IFD
        out.put(ASCII_CHARCODE)
        out.put(SIGNATURE)

        // APP1 wrapper: marker, 2-byte length (including itself), then the Exif header and TIFF data.
        val exifHeader = "Exif\u0000\u0000".toByteArray(Charsets.US_ASCII)
        val tiff = out.array()
        val payload = exifHeader + tiff
        val length = payload.size + 2
        val app1 = ByteBuffer.allocate(2 + 2 + payload.size).order(ByteOrder.BIG_ENDIAN)
        app1.put(0xFF.toByte()).put(0xE1.toByte())
        app1.putShort(length.toShort())
        app1.put(payload)
        return app1.array()
    }
}

package com.evrorio.app.motion

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 最小 Exif APP1 段构建器。
 *
 * 返回完整 APP1 段（含 FF E1 + length + "Exif\0\0" + TIFF），插入 JPEG 的 SOI(FF D8) 之后。
 *
 * 布局：TIFF big-endian `"MM" 2A`→IFD0@8(1 entry 0x8769)→IFD@26(1 entry 0x8897, BYTE 值 1)，共 44B。
 */
object XiaomiExifBuilder {

    /**
     * 构建完整 APP1 Exif 段字节（包含 FF E1 + length）。
     */
    fun buildExifApp1(): ByteArray {
        // 44 = 8 header + 18 for IFD0 (2 count + 12 entry + 4 next) + 18 for the Exif IFD.
        val tiff = ByteBuffer.allocate(44).order(ByteOrder.BIG_ENDIAN)

        // ── 0..8: header
        tiff.put('M'.code.toByte())
        tiff.put('M'.code.toByte())
        tiff.putShort(0x002A.toShort())              // TIFF magic
        tiff.putInt(8)                               // IFD0 offset

        // ── 8..26: IFD0 @8, count=1, entry 0x8769 (Exif IFD pointer)
        tiff.putShort(0x0001.toShort())              // count
        tiff.putShort(0x8769.toShort())              // tag
        tiff.putShort(0x0004.toShort())              // type LONG
        tiff.putInt(1)                               // count
        // Offsets are counted from the start of the TIFF data ("MM"), not from the APP1 marker. 26
        // is where IFD0 ends.
        tiff.putInt(26)                              // value = Exif IFD offset
        tiff.putInt(0)                               // nextIFD

        // ── 26..44: Exif IFD @26, count=1, entry 0x8897 (BYTE, 值内联于 4 B 字段)
        tiff.putShort(0x0001.toShort())              // count
        tiff.putShort(0x8897.toShort())              // tag
        tiff.putShort(0x0001.toShort())              // type BYTE
        tiff.putInt(1)                               // count
        // 值 1，其余 3 字节填充
        tiff.put(0x01)                              // byte0
        tiff.put(0x00)                              // byte1
        tiff.put(0x00)                              // byte2
        tiff.put(0x00)                              // byte3
        tiff.putInt(0)                               // nextIFD

        // ── 44: APP1 wrapper: "Exif\0\0" + TIFF
        val exifHeader = "Exif\u0000\u0000".toByteArray(Charsets.US_ASCII)
        val app1Content = exifHeader + tiff.array()

        // ── APP1 marker: FF E1 + 2B length (includes 2B length itself) + content
        val app1Length = app1Content.size + 2
        val output = ByteBuffer.allocate(2 + app1Length).order(ByteOrder.BIG_ENDIAN)
        output.put(0xFF.toByte())
        output.put(0xE1.toByte())
        output.putShort(app1Length.toShort())
        output.put(app1Content)

        return output.array()
    }
}

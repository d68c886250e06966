package com.evrorio.app.motion

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom

/**
 * vivo livephoto trailer 构建器。
 */
object VivoTrailerBuilder {

    /** vivo binary trailer 尾随固定签名（11B）。 */
    internal val SIGNATURE_TAIL = byteArrayOf(
        0x1B, 0x2A, 0x39, 0x48, 0x57, 0x66, 0x75, 0x84.toByte(),
        0x93.toByte(), 0xA2.toByte(), 0xB3.toByte()
    )

    /**
     * vivo binary trailer（big-endian）：总长度 + livephotoId + 0xFFFFFFFF 分隔 + 固定签名。
     *
     * @param livephotoId 28 个 ASCII 字符
     * @return trailer 字节（主图与视频使用相同字节）
     */
    fun buildBinaryTrailer(livephotoId: String): ByteArray {
        require(livephotoId.length == 28) { "livephotoId must be 28 ASCII chars" }
        val idBytes = livephotoId.toByteArray(Charsets.US_ASCII)
        // Layout is 4 + 28 + 4 + 11 = 47 bytes, and the leading length field counts itself.
        val total = 4 + idBytes.size + 4 + SIGNATURE_TAIL.size
        val buf = ByteBuffer.allocate(total).order(ByteOrder.BIG_ENDIAN)
        buf.putInt(total)
        buf.put(idBytes)
        // 0xFFFFFFFF.toInt() is -1, which is written as four 0xFF bytes.
        buf.putInt(0xFFFFFFFF.toInt())   // separator
        buf.put(SIGNATURE_TAIL)
        return buf.array()
    }

    /**
     * vivo JSON trailer（主图专用，每段以 `\n` 结尾）。
     *
     * @param livephotoId 与 binary trailer 相同的 livephotoId
     */
    fun buildJsonTrailer(livephotoId: String): ByteArray {
        val albumMarker = "cameralbum!\n"
        val tmpPath = "/$livephotoId"
        val s = buildString {
            append("vivo{\"com.android.camera.livephoto\":\"")
            append(livephotoId)
            append("\",\"version\":2012,\"reserve\":\"\",\"source\":\"airtok\"}")
            append('\n')
            append(albumMarker)
            append(tmpPath)
            append('\n')
        }
        return s.toByteArray(Charsets.UTF_8)
    }

    /** 生成 28 ASCII livephotoId（milliseconds ASCII padded 13B + 15 hex）。 */
    fun buildLivephotoId(createdAtMs: Long?): String {
        // Null, zero or negative times fall back to the current clock.
        val ms = if (createdAtMs != null && createdAtMs > 0) createdAtMs else System.currentTimeMillis()
        // Pads to 13 digits, for example 42 becomes "0000000000042". takeLast keeps only the low
        // 13 digits of a longer value.
        val msAscii = ms.toString().padStart(13, '0').takeLast(13)
        val rand = ByteArray(8).also { SecureRandom().nextBytes(it) }
        // 8 random bytes give 16 hex chars, cut to 15. Then 13 + 15 = 28, which matches the check
        // in buildBinaryTrailer.
        val hex = rand.joinToString("") { "%02x".format(it) }.take(15)
        return msAscii + hex
    }
}

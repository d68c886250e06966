/*
 * Writes one fixed bundle through the writer that MotionPhotoWriterFactory.forDevice picks once
 * the manufacturer is set, then reads the stored entry back through the content resolver and
 * checks its bytes. Each layout test finds the pieces by offset: XMP APP1 segments are parsed as
 * XML through xmpAt, the clip sits at a known position, and trailers are read from the end of the
 * file. The bundle's creation time 1_700_000_000_123 and presentation timestamp 1234 show up again
 * in XMP attributes and in the live photo id.
 */
package com.evrorio.app.motion

import android.content.Context
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import com.evrorio.app.clipBytes
import com.evrorio.app.jpegBundle
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.w3c.dom.Element

/** Each maker's layout, written as the program writes it: the factory's writer on a loaded bundle. */
@RunWith(RobolectricTestRunner::class)
class MotionPhotoWritersTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The display_name "Shot" names the stored entries, so the video entry can be found as
     * "Shot.mp4".
     */
    private val bundle = jpegBundle(
        JSONObject().put("cover", "cover.jpg").put("motion", "clip.mp4").put("display_name", "Shot")
            .put("metadata", JSONObject().put("created_at_ms", 1_700_000_000_123L).put("presentation_timestamp_us", 1234)),
    )
    /**
     * The cover's exact bytes, compared against the parts of each output that copy them.
     */
    private val jpeg = File(bundle, "cover.jpg").readBytes()

    private fun save(maker: String): Pair<MotionPhotoWriteResult, ByteArray> {
        // Set before forDevice is called, so the factory's choice follows this manufacturer.
        ShadowBuild.setManufacturer(maker)
        val result = MotionPhotoWriterFactory.forDevice().write(context, MotionBundleLoader.load(context, bundle.path))
        return result to read(result.primaryAssetId)
    }

    private fun read(uri: String) = context.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }

    private fun ByteArray.endsWith(tail: ByteArray) = size >= tail.size && copyOfRange(size - tail.size, size).contentEquals(tail)

    /** The XMP packet's rdf:Description, parsed as XML from the APP1 segment that starts at [at]. */
    private fun xmpAt(file: ByteArray, at: Int): Element {
        assertEquals(0xFF.toByte(), file[at]); assertEquals(0xE1.toByte(), file[at + 1])
        val id = "http://ns.adobe.com/xap/1.0/\u0000".toByteArray()
        assertArrayEquals(id, file.copyOfRange(at + 4, at + 4 + id.size))
        // The packet runs from just past the namespace id to the end of the segment, which
        // app1Length gives.
        val packet = file.copyOfRange(at + 4 + id.size, at + app1Length(file, at))
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(packet.inputStream())
        return doc.getElementsByTagNameNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Description").item(0) as Element
    }

    /**
     * Segment size counted from the marker: the two big-endian length bytes count themselves but
     * not the two marker bytes, so 2 is added; length bytes 0x01 0x2C give 300, so 302.
     */
    private fun app1Length(file: ByteArray, at: Int) = 2 + (((file[at + 2].toInt() and 0xFF) shl 8) or (file[at + 3].toInt() and 0xFF))

    @Test
    fun factoryPicksTheWriterForEachMaker() {
        val tags = listOf("HUAWEI", "HONOR", "vivo", "samsung", "OPPO", "OnePlus", "realme", "Xiaomi", "Redmi", "Google")
            .map { ShadowBuild.setManufacturer(it); MotionPhotoWriterFactory.forDevice().getFormatTag() }
        // Ten manufacturer strings map onto six tags, so several makers share one writer.
        assertEquals(
            listOf("raw_concat_huawei", "raw_concat_huawei", "sibling_file_vivo", "embedded_xmp_samsung", "embedded_xmp_oppo",
                "embedded_xmp_oppo", "embedded_xmp_oppo", "embedded_xmp_xiaomi", "embedded_xmp_xiaomi", "embedded_xmp_google"),
            tags,
        )
    }

    @Test
    fun huaweiWritesJpegClipAndLiveTrailer() {
        val (result, file) = save("HUAWEI")
        assertEquals("raw_concat_huawei", result.formatTag)
        assertArrayEquals(jpeg + clipBytes, file.copyOfRange(0, jpeg.size + clipBytes.size))
        // The ASCII trailer after the clip must match this whole pattern, ending in LIVE_ and
        // eight digits.
        assertTrue(Regex("v2_f35\t409:1000\tLIVE_\\d{8}").matches(String(file.copyOfRange(jpeg.size + clipBytes.size, file.size), Charsets.US_ASCII)))
    }

    @Test
    fun googleEmbedsMotionPhotoXmpAndAppendsClip() {
        val (result, file) = save("Google")
        assertEquals("embedded_xmp_google", result.formatTag)
        assertFalse(result.compatFallback)
        // Offset 2 is just past the JPEG start-of-image marker, so the XMP segment comes first.
        val xmp = xmpAt(file, 2)
        // The offset equals the clip's length because the clip is the last thing in this file.
        assertEquals("${clipBytes.size}", xmp.getAttribute("GCamera:MicroVideoOffset"))
        assertEquals("1234", xmp.getAttribute("GCamera:MotionPhotoPresentationTimestampUs"))
        val end = 2 + app1Length(file, 2)
        // After the inserted segment comes the original JPEG without its own start marker, then
        // the clip.
        assertArrayEquals(jpeg.copyOfRange(2, jpeg.size) + clipBytes, file.copyOfRange(end, file.size))
    }

    @Test
    fun samsungAppendsClipAndSefTrailer() {
        val (result, file) = save("samsung")
        assertEquals("embedded_xmp_samsung", result.formatTag)
        assertEquals("${clipBytes.size}", xmpAt(file, 2).getAttribute("GCamera:MicroVideoOffset"))
        val name = "MotionPhoto_Data".toByteArray()
        // "MotionPhoto_Data" is 16 bytes, so the trailer is 60 bytes: magic 4, three ints 12, name
        // 16, three ints 12, magic 4, three ints 12.
        val trailerSize = 44 + name.size
        val trailer = ByteBuffer.wrap(file, file.size - trailerSize, trailerSize).slice().order(ByteOrder.LITTLE_ENDIAN)
        // The clip sits directly before the trailer, not at the end of the file.
        assertArrayEquals(clipBytes, file.copyOfRange(file.size - trailerSize - clipBytes.size, file.size - trailerSize))
        val magic = ByteArray(4)
        trailer.get(magic); assertEquals("SEFH", String(magic))
        assertEquals(listOf(0x0101, 0x0A00, name.size), List(3) { trailer.int })
        val readName = ByteArray(name.size).also { trailer.get(it) }
        assertArrayEquals(name, readName)
        assertEquals(listOf(clipBytes.size, clipBytes.size, 0), List(3) { trailer.int })
        trailer.get(magic); assertEquals("SEFT", String(magic))
        // The last int is the trailer's own size, 60.
        assertEquals(listOf(0x0101, 1, trailerSize), List(3) { trailer.int })
    }

    @Test
    fun oppoWritesUserCommentSignatureXmpAndClip() {
        val (result, file) = save("OPPO")
        assertEquals("embedded_xmp_oppo", result.formatTag)
        // Here the XMP is the second segment, right after the first APP1.
        val xmp = xmpAt(file, 2 + app1Length(file, 2))
        assertEquals("${clipBytes.size}", xmp.getAttribute("OpCamera:VideoLength"))
        assertTrue(file.endsWith(clipBytes))
        // ExifInterface reads from a path, so the bytes go to a temp file first.
        val copy = File.createTempFile("oppo", ".jpg").apply { writeBytes(file) }
        assertEquals("oplus_10485792", ExifInterface(copy.path).getAttribute(ExifInterface.TAG_USER_COMMENT))
    }

    @Test
    fun xiaomiWritesExifThenMicroVideoXmpAndClip() {
        val (result, file) = save("Xiaomi")
        assertEquals("embedded_xmp_xiaomi", result.formatTag)
        assertFalse(result.videoWritten)
        // Bytes 6 to 11 are the first segment's identifier (marker at 2, length at 4), so Exif
        // comes before the XMP.
        assertEquals("Exif\u0000\u0000", String(file.copyOfRange(6, 12), Charsets.US_ASCII))
        val xmp = xmpAt(file, 2 + app1Length(file, 2))
        assertEquals("${clipBytes.size}", xmp.getAttribute("GCamera:MicroVideoOffset"))
        assertEquals("1234", xmp.getAttribute("GCamera:MicroVideoPresentationTimestampUs"))
        assertTrue(file.endsWith(clipBytes))
    }

    @Test
    fun vivoWritesImageAndVideoEntriesWithOneLivePhotoId() {
        val (result, image) = save("vivo")
        assertEquals("sibling_file_vivo", result.formatTag)
        assertTrue(result.videoWritten)
        val video = context.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf("Shot.mp4"), null)!!.use {
            assertTrue(it.moveToFirst())
            read("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/${it.getLong(0)}")
        }
        // The video entry is the clip followed by a 47-byte trailer, and the photo ends with those
        // same bytes.
        val binaryTrailer = video.copyOfRange(clipBytes.size, video.size)
        assertArrayEquals(clipBytes, video.copyOfRange(0, clipBytes.size))
        assertEquals(47, binaryTrailer.size)
        assertTrue(image.endsWith(binaryTrailer))
        // Bytes 4 to 31 of that trailer hold the live photo id, which starts with the bundle's
        // creation time in milliseconds.
        val id = String(binaryTrailer.copyOfRange(4, 32), Charsets.US_ASCII)
        assertTrue(id.startsWith("1700000000123"))
        // Between the cover's bytes and the trailer, the photo carries a prefixed JSON object that
        // names the same id.
        val json = String(image.copyOfRange(jpeg.size, image.size - binaryTrailer.size), Charsets.UTF_8)
        assertTrue(json.startsWith("vivo{\"com.android.camera.livephoto\":\"$id\""))
    }

    @Test
    fun vivoKeepsThePhotoWhenTheVideoInsertFails() {
        // The image entry takes id 1, so the video takes 2: its copy fails.
        shadowOf(context.contentResolver).registerOutputStream(
            Uri.parse("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/2"),
            object : OutputStream() { override fun write(b: Int) = throw IOException("disk full") },
        )
        val (result, image) = save("vivo")
        // A failed video copy must not cost the photo: videoWritten is false, and the stored photo
        // still begins with the cover's bytes.
        assertFalse(result.videoWritten)
        assertArrayEquals(jpeg, image.copyOfRange(0, jpeg.size))
    }
}

/*
 * Checks how MotionBundleLoader.load turns a bundle directory into a source: which descriptor file
 * it reads, how the cover and motion names are resolved or refused, which formats it accepts or
 * converts, how the display stem is derived and cleaned, and which metadata source wins. The
 * bundles come from the shared helpers, each in a new temp folder. Failures are compared by
 * exception message through loadError.
 */
package com.evrorio.app.motion

import android.content.Context
import android.graphics.Bitmap
import android.media.ExifInterface
import android.media.MediaFormat
import com.evrorio.app.bundle
import com.evrorio.app.clipBytes
import com.evrorio.app.jpegBundle
import com.evrorio.app.jpegBytes
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MotionBundleLoaderTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun loadsJpegAndMp4BundleWithItsMetadata() {
        // The latitude is given as the string "48.5" and must come back as the number 48.5; the
        // missing longitude must come back as null, and 1500 as 1500L.
        val asset = asset().put("display_name", "Holiday.heic")
            .put("metadata", JSONObject().put("created_at_ms", 1_700_000_000_000L)
                .put("presentation_timestamp_us", 1500).put("latitude", "48.5").put("asset_identifier", "A1"))
        val dir = jpegBundle(asset)

        val source = MotionBundleLoader.load(context, dir.path)

        assertEquals(File(dir, "cover.jpg"), source.coverJpeg)
        assertEquals(File(dir, "clip.mp4"), source.motionMp4)
        assertEquals("Holiday", source.displayStem)
        assertEquals(MotionMetadata(1_700_000_000_000L, 48.5, null, 1500L, "A1"), source.metadata)
    }

    private fun asset(cover: String = "cover.jpg", motion: String = "clip.mp4") = JSONObject().put("cover", cover).put("motion", motion)

    /**
     * Asserts that load throws some Exception and returns that exception's message.
     */
    private fun loadError(dir: File) = assertThrows(Exception::class.java) { MotionBundleLoader.load(context, dir.path) }.message

    @Test
    fun readsManifestJsonWhenAssetJsonIsMissing() {
        val dir = bundle(null, "cover.jpg" to jpegBytes(), "clip.mp4" to clipBytes)
        // With neither descriptor present, the message still names asset.json.
        assertEquals("asset.json missing", loadError(dir))
        File(dir, "manifest.json").writeText(asset().toString())
        // manifest.json is read when asset.json is absent; with no display_name, the stem falls
        // back to the cover file's name, "cover".
        assertEquals("cover", MotionBundleLoader.load(context, dir.path).displayStem)
    }

    @Test
    fun rejectsBlankEscapingAndMissingPaths() {
        val dir = jpegBundle(asset(cover = " "))
        assertEquals("invalid motion asset", loadError(dir))
        File(dir, "asset.json").writeText(asset(motion = "../clip.mp4").toString())
        File(dir.parentFile, "clip.mp4").writeBytes(clipBytes)
        // The file really exists one level up, so the refusal comes from the path leaving the
        // bundle, not from a missing file.
        assertEquals("invalid motion asset", loadError(dir))
        File(dir, "asset.json").writeText(asset(motion = "../${dir.name}2/clip.mp4").toString())
        File(dir.parentFile, "${dir.name}2").mkdir()
        File(dir.parentFile, "${dir.name}2/clip.mp4").writeBytes(clipBytes)
        // The sibling folder's name begins with the bundle's own name, so a check that only
        // compared path strings by prefix would let this through.
        assertEquals("invalid motion asset", loadError(dir))
        File(dir, "asset.json").writeText(asset(motion = "gone.mp4").toString())
        // A name that stays inside the bundle but points at no file gets a different message from
        // an invalid one.
        assertEquals("bundle resources missing", loadError(dir))
    }

    @Test
    fun rejectsUnsupportedCoverAndVideoFormats() {
        assertEquals("unsupported video format: .avi", loadError(bundle(asset(motion = "clip.avi"), "cover.jpg" to jpegBytes(), "clip.avi" to clipBytes)))
        // Only the throw is checked here; the message for a non-image cover is not fixed.
        loadError(bundle(asset(cover = "cover.txt"), "cover.txt" to "not an image".toByteArray(), "clip.mp4" to clipBytes))
    }

    @Test
    fun picksAndCleansTheDisplayStem() {
        fun stem(asset: JSONObject) = MotionBundleLoader.load(context, jpegBundle(asset).path).displayStem
        val named = asset().put("display_name", "top.jpg")
        assertEquals("top", stem(named))
        // original_filename under resources.cover wins over display_name: its folder and extension
        // are dropped and ':' becomes '_', giving "IMG_01".
        assertEquals("IMG_01", stem(named.put("resources", JSONObject().put("cover", JSONObject().put("original_filename", "photos/IMG:01.HEIC")))))
        // A blank display_name is passed over, so the stem comes from the cover file.
        assertEquals("cover", stem(asset().put("display_name", " ")))
        assertEquals("__", stem(asset().put("display_name", "??.jpg")))
        // A name whose stem is blank gets a generated name starting with motion_photo_, not the
        // cover's name.
        assertTrue(stem(asset().put("display_name", " .jpg")).startsWith("motion_photo_"))
    }

    @Test
    fun prefersAssetMetadataThenMetadataJson() {
        val legacy = JSONObject().put("metadata", JSONObject().put("created_at_ms", "42").put("longitude", 2.5)).toString()
        val withBoth = jpegBundle(asset().put("metadata", JSONObject().put("created_at_ms", 7.9)))
        File(withBoth, "metadata.json").writeText(legacy)
        // The metadata in asset.json wins as a whole: the longitude in metadata.json is not merged
        // in, and 7.9 is cut to 7, not rounded to 8.
        assertEquals(MotionMetadata(7L, null, null, 0L, null), MotionBundleLoader.load(context, withBoth.path).metadata)
        val legacyOnly = jpegBundle()
        File(legacyOnly, "metadata.json").writeText(legacy)
        // Without metadata in asset.json, metadata.json is used, and its string "42" becomes 42L;
        // a missing presentation timestamp reads as 0.
        assertEquals(MotionMetadata(42L, null, 2.5, 0L, null), MotionBundleLoader.load(context, legacyOnly.path).metadata)
        assertEquals(MotionMetadata(null, null, null, 0L, null), MotionBundleLoader.load(context, jpegBundle().path).metadata)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun convertsPngCoverToJpegKeepingExif() {
        val dir = bundle(asset(cover = "cover.png"), "clip.mp4" to clipBytes)
        val png = File(dir, "cover.png")
        // The NATIVE graphics mode set on this test lets Bitmap really encode the PNG that the
        // loader must convert.
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        ExifInterface(png.path).apply { setAttribute(ExifInterface.TAG_MAKE, "EvroCam"); saveAttributes() }

        val cover = MotionBundleLoader.load(context, dir.path).coverJpeg

        assertEquals("jpg", cover.extension)
        // The converted cover starts with the JPEG start-of-image marker and keeps the EXIF Make
        // tag that was written into the PNG.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), cover.readBytes().copyOf(2))
        assertEquals("EvroCam", ExifInterface(cover.path).getAttribute(ExifInterface.TAG_MAKE))
    }

    @Test
    fun remuxesMovClipToMp4() {
        val dir = bundle(asset(motion = "clip.mov"), "cover.jpg" to jpegBytes(), "clip.mov" to clipBytes)
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "video/avc") }
        // Robolectric parses no container: the host registers the clip's single track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(dir, "clip.mov").absolutePath), format, clipBytes)

        val clip = MotionBundleLoader.load(context, dir.path).motionMp4

        assertEquals("mp4", clip.extension)
        // With one registered track, the remuxed MP4 must hold exactly that track's bytes.
        assertArrayEquals(clipBytes, clip.readBytes())
    }
}

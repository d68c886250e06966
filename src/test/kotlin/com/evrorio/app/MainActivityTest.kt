/*
 * Drives MainActivity the way the Dart side would, through send on its two channels, and checks
 * each reply against a real effect: the saved gallery entry is read back through the content
 * resolver, and the core's loopback URL is probed with an HTTP request. The core tests check that
 * a second start answers with the same URL, that stop closes the listener, that restart moves it
 * to a new port, and that a failed bind comes back as an error and still lets a later start work.
 */
package com.evrorio.app

import android.net.Uri
import com.evrorio.mobilebind.mobilebind.Mobilebind
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The jobs as the Dart side reaches them: method calls on the channels that MainActivity registers. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup runs onCreate, whose configureFlutterEngine registers both channel handlers before any
     * test sends a call.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // The core stand-in's listener is static and would outlive the test.
    @After
    fun stopCore() = Mobilebind.stopHost()

    private fun core(method: String, arguments: Map<String, Any?>? = null) = activity.send("evrorio/core", method, arguments)

    /**
     * True when a GET to url returns a non-empty body; once the listener is closed, openStream
     * throws ConnectException instead.
     */
    private fun answers(url: String) = URL(url).openStream().use { it.readBytes().isNotEmpty() }

    @Test
    fun saveMotionPhotoRepliesWithTheSavedEntry() {
        val reply = activity.send("evrorio/motion", "saveMotionPhoto", mapOf("bundlePath" to jpegBundle().path))

        val saved = reply.value as Map<*, *>
        assertEquals("embedded_xmp_google", saved["formatTag"])
        assertEquals(false, saved["videoWritten"])
        assertEquals(false, saved["compatFallback"])
        // primaryAssetId is a content URI string, and the stored entry must hold more bytes than
        // the clip alone.
        val bytes = activity.contentResolver.openInputStream(Uri.parse(saved["primaryAssetId"] as String))!!.use { it.readBytes() }
        assertTrue(bytes.size > clipBytes.size)
    }

    @Test
    fun badBundleAndUnknownMethodsReachDartAsErrors() {
        val bad = activity.send("evrorio/motion", "saveMotionPhoto", mapOf("bundlePath" to "/no/such/bundle"))
        // The loader fails before any write, and the exception's simple class name becomes the
        // error code.
        assertEquals("IllegalArgumentException", bad.errorCode)
        assertEquals("asset.json missing", bad.errorMessage)
        assertTrue(activity.send("evrorio/motion", "deleteMotionPhoto").notImplemented)
        assertTrue(core("pause").notImplemented)
    }

    @Test
    fun startRepliesWithTheCoreUrlOnceAndStopLetsItStartAgain() {
        val url = core("start", mapOf("debugPort" to 0, "deviceName" to "Pixel")).value as String
        assertTrue(url.startsWith("http://127.0.0.1:"))
        assertTrue(answers(url))
        // A second start with another port still answers with the first URL, so a running core is
        // left as it is.
        assertEquals(url, core("start", mapOf("debugPort" to 1)).value)

        assertNull(core("stop").value)
        assertThrows(ConnectException::class.java) { answers(url) }
        val again = core("start", mapOf("debugPort" to 0)).value as String
        assertTrue(answers(again))
    }

    @Test
    fun restartStartsTheCoreAnewOnTheNewPort() {
        val first = core("start", mapOf("debugPort" to 0)).value as String
        // Gets a free port number by binding a socket and closing it at once, so restart can bind
        // that port.
        val port = ServerSocket(0).use { it.localPort }

        val second = core("restart", mapOf("debugPort" to port)).value as String

        assertEquals("http://127.0.0.1:$port", second)
        assertNotEquals(first, second)
        assertTrue(answers(second))
        assertThrows(ConnectException::class.java) { answers(first) }
    }

    @Test
    fun failedStartReachesDartAsAnErrorAndALaterStartWorks() {
        // While this socket holds the port on the loopback, start can't bind it; use closes the
        // socket before the next start.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { taken ->
            val reply = core("start", mapOf("debugPort" to taken.localPort))
            assertEquals("BindException", reply.errorCode)
        }
        assertTrue(answers(core("start", mapOf("debugPort" to 0)).value as String))
    }
}

/*
 * Builds XMP packets that mark a JPEG as a motion photo and splices one into a JPEG as an APP1
 * segment. Each template fills in the same two numbers as decimal text: the MP4 byte size and the
 * presentation timestamp in microseconds. Writers pick a template, pass its string to
 * injectXmpIntoJpeg, and append the MP4 to the new array it returns.
 */
package com.evrorio.app.motion

import java.io.ByteArrayOutputStream
import java.io.IOException

object MotionXmpBuilder {
    /**
     * Widest template: the Google MotionPhoto and MicroVideo flags plus the OpCamera OLivePhoto
     * fields. videoSize fills both MicroVideoOffset and VideoLength.
     */
    fun googleXmp(videoSize: Long, presentationTimestampUs: Long): String = """
    <x:xmpmeta xmlns:x="adobe:ns:meta/" x:xmptk="XMP Core 6.0.0">
      <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
        <rdf:Description
            xmlns:GCamera="http://ns.google.com/photos/1.0/camera/"
            xmlns:OpCamera="http://ns.oplus.com/photos/1.0/camera/"
            xmlns:MiCamera="http://ns.xiaomi.com/photos/1.0/camera/"
            GCamera:MotionPhoto="1" GCamera:MotionPhotoVersion="1"
            GCamera:MotionPhotoPresentationTimestampUs="$presentationTimestampUs"
            GCamera:MicroVideo="1" GCamera:MicroVideoVersion="1"
            GCamera:MicroVideoOffset="$videoSize"
            OpCamera:OLivePhotoVersion="2"
            OpCamera:VideoLength="$videoSize"/>
      </rdf:RDF>
    </x:xmpmeta>
  """.trimIndent()

    /**
     * Same Google fields as googleXmp, with the OpCamera attributes replaced by the
     * SamsungMotionPhoto flag and version.
     */
    fun samsungXmp(videoSize: Long, presentationTimestampUs: Long): String = """
    <x:xmpmeta xmlns:x="adobe:ns:meta/" x:xmptk="XMP Core 6.0.0">
      <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
        <rdf:Description
            xmlns:GCamera="http://ns.google.com/photos/1.0/camera/"
            xmlns:MiCamera="http://ns.xiaomi.com/photos/1.0/camera/"
            xmlns:SamsungMotionPhoto="http://ns.samsung.com/motion_photo/1.0/"
            GCamera:MotionPhoto="1" GCamera:MotionPhotoVersion="1"
            GCamera:MotionPhotoPresentationTimestampUs="$presentationTimestampUs"
            GCamera:MicroVideo="1" GCamera:MicroVideoVersion="1"
            GCamera:MicroVideoOffset="$videoSize"
            SamsungMotionPhoto:MotionPhoto="1"
            SamsungMotionPhoto:MotionPhotoVersion="1"/>
      </rdf:RDF>
    </x:xmpmeta>
  """.trimIndent()

    /**
     * Google fields plus the OpCamera owner, OLivePhoto version and VideoLength.
     */
    fun oppoXmp(videoSize: Long, presentationTimestampUs: Long): String = """
    <x:xmpmeta xmlns:x="adobe:ns:meta/" x:xmptk="XMP Core 6.0.0">
      <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
        <rdf:Description
            xmlns:GCamera="http://ns.google.com/photos/1.0/camera/"
            xmlns:OpCamera="http://ns.oplus.com/photos/1.0/camera/"
            GCamera:MotionPhoto="1" GCamera:MotionPhotoVersion="1"
            GCamera:MotionPhotoPresentationTimestampUs="$presentationTimestampUs"
            GCamera:MicroVideo="1" GCamera:MicroVideoVersion="1"
            GCamera:MicroVideoOffset="$videoSize"
            OpCamera:MotionPhotoOwner="oplus"
            OpCamera:OLivePhotoVersion="2"
            OpCamera:VideoLength="$videoSize"/>
      </rdf:RDF>
    </x:xmpmeta>
  """.trimIndent()

    /**
     * MicroVideo fields only, with the timestamp stored as MicroVideoPresentationTimestampUs.
     */
    fun xiaomiMicroVideoXmp(videoSize: Long, presentationTimestampUs: Long): String = """
    <x:xmpmeta xmlns:x="adobe:ns:meta/" x:xmptk="XMP Core 6.0.0">
      <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
        <rdf:Description
            xmlns:GCamera="http://ns.google.com/photos/1.0/camera/"
            xmlns:MiCamera="http://ns.xiaomi.com/photos/1.0/camera/"
            GCamera:MicroVideo="1" GCamera:MicroVideoVersion="1"
            GCamera:MicroVideoOffset="$videoSize"
            GCamera:MicroVideoPresentationTimestampUs="$presentationTimestampUs"/>
      </rdf:RDF>
    </x:xmpmeta>
  """.trimIndent()

    /**
     * Inserts an APP1/XMP segment immediately after the original JPEG SOI marker.
     */
    @Throws(IOException::class)
    fun injectXmpIntoJpeg(jpeg: ByteArray, xmp: String): ByteArray {
        // XMP APP1 signature; its trailing NUL belongs to it, making 29 bytes.
        val identifier = "http://ns.adobe.com/xap/1.0/\u0000".toByteArray(Charsets.US_ASCII)
        val xmpBytes = xmp.toByteArray(Charsets.UTF_8)
        // The length counts its own two bytes plus the signature and the packet. A 1,000-byte
        // packet gives 29 + 2 + 1000 = 1031, which is written below as 0x04 0x07.
        val xmpSegmentLength = identifier.size + 2 + xmpBytes.size
        // The length must fit the 16-bit field, and a larger packet throws
        // IllegalArgumentException rather than IOException.
        require(xmpSegmentLength < 65_536) { "XMP segment too large for a single APP1" }
        val output = ByteArrayOutputStream(jpeg.size + xmpSegmentLength + 4)
        output.write(0xff); output.write(0xd8)
        output.write(0xff); output.write(0xe1)
        output.write((xmpSegmentLength ushr 8) and 0xff)
        output.write(xmpSegmentLength and 0xff)
        output.write(identifier)
        output.write(xmpBytes)
        // Skips the input's first two bytes, assumed to be its SOI without a check. An input
        // shorter than two bytes makes the negative length throw.
        output.write(jpeg, 2, jpeg.size - 2)
        return output.toByteArray()
    }
}

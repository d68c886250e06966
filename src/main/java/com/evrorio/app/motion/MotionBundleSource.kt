/*
 * Holds a loaded bundle's JPEG cover, MP4 video, stem and metadata.
 */
package com.evrorio.app.motion

import java.io.File

data class MotionBundleSource(
    val coverJpeg: File,
    val motionMp4: File,
    val displayStem: String,
    val metadata: MotionMetadata,
)

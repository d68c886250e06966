/*
 * Picks a motion-photo writer by matching the upper-cased Build.MANUFACTURER against brand
 * substrings, tested top to bottom. The first match wins, and any other maker gets
 * EmbeddedXmpWriter. Several brands share one writer, as the three mapped to OppoXmpWriter do.
 */
package com.evrorio.app.motion

import android.os.Build

object MotionPhotoWriterFactory {
    fun forDevice(): MotionPhotoWriter {
        val manufacturer = Build.MANUFACTURER.uppercase()
        return when {
            manufacturer.contains("HUAWEI") -> RawConcatWriter()
            manufacturer.contains("HONOR") -> RawConcatWriter()
            manufacturer.contains("VIVO") -> SiblingFileWriter()
            manufacturer.contains("SAMSUNG") -> SamsungXmpWriter()
            manufacturer.contains("OPPO") -> OppoXmpWriter()
            manufacturer.contains("ONEPLUS") -> OppoXmpWriter()
            manufacturer.contains("REALME") -> OppoXmpWriter()
            manufacturer.contains("XIAOMI") -> XiaomiMicroVideoWriter()
            manufacturer.contains("REDMI") -> XiaomiMicroVideoWriter()
            else -> EmbeddedXmpWriter()
        }
    }
}

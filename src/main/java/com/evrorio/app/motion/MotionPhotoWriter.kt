/*
 * Contract the per-device writers share: save a motion photo and report its format tag.
 */
package com.evrorio.app.motion

import android.content.Context
import java.io.IOException

interface MotionPhotoWriter {
    @Throws(IOException::class)
    fun write(context: Context, source: MotionBundleSource): MotionPhotoWriteResult
    fun getFormatTag(): String
}

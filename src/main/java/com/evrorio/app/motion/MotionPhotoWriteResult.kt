/*
 * Holds the gallery asset id and format tag a writer returns.
 */
package com.evrorio.app.motion

data class MotionPhotoWriteResult(
    val primaryAssetId: String,
    val formatTag: String,
    val videoWritten: Boolean = false,
    val compatFallback: Boolean = false,
)

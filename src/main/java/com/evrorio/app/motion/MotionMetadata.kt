/*
 * Holds a bundle's parsed creation time, location, presentation timestamp and identifier.
 */
package com.evrorio.app.motion

data class MotionMetadata(
    val createdAtMs: Long?,
    val latitude: Double?,
    val longitude: Double?,
    val presentationTimestampUs: Long,
    val assetIdentifier: String?,
)

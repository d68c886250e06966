package com.evrorio.app.motion

data class MotionPhotoWriteResult(
    val primaryAssetId: String,
    val formatTag: String,
    val wroteSibling: Boolean = false,
)

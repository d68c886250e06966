/*
 * Derives a display stem and a MotionMetadata from maps built out of bundle JSON. The chosen name
 * loses its directory parts and last extension, has characters illegal in filenames replaced, and
 * falls back to a timestamped name when nothing remains. Metadata comes from the asset's
 * "metadata" map, then from the legacy map, else from an all-null record with a zero timestamp.
 * Numbers may arrive as JSON numbers or as numeric strings.
 */
package com.evrorio.app.motion

/** Display-name and metadata parsing for motion bundles. */
object MotionBundleManifest {

    /**
     * Resolves the user-visible stem (no extension) for the bundle.
     *
     * Priority: `resources.cover.original_filename` → top-level `display_name` → fallback.
     */
    fun pickDisplayStem(asset: Map<String, Any?>, coverFileStem: String): String {
        @Suppress("UNCHECKED_CAST")
        val resources = asset["resources"] as? Map<String, Any?>
        val cover = resources?.get("cover") as? Map<String, Any?>
        val fromCover = (cover?.get("original_filename") as? String)?.takeIf { it.isNotBlank() }
        val fromTop = (asset["display_name"] as? String)?.takeIf { it.isNotBlank() }
        val raw = fromCover ?: fromTop ?: coverFileStem
        // Both separator styles are stripped: "C:\\pics\\IMG_01.HEIC" becomes "IMG_01",
        // "a/b.c.jpg" becomes "b.c", and a name without a dot stays whole.
        val stem = raw.substringAfterLast('/').substringAfterLast('\\').substringBeforeLast('.')
        val cleaned = stem.replace(ILLEGAL_FILENAME_CHARS, "_").trim()
        // For example, ".jpg" or a blank name ends up empty and gets the timestamped fallback.
        return cleaned.ifEmpty { "motion_photo_${System.currentTimeMillis()}" }
    }

    /**
     * A "metadata" entry that is not a map counts as absent and falls through to the legacy map.
     */
    fun parseMetadata(asset: Map<String, Any?>, legacy: Map<String, Any?>? = null): MotionMetadata {
        @Suppress("UNCHECKED_CAST")
        val metadata = asset["metadata"] as? Map<String, Any?>
        if (metadata != null) {
            return toMotionMetadata(metadata)
        }
        @Suppress("UNCHECKED_CAST")
        val legacyMetadata = legacy?.get("metadata") as? Map<String, Any?>
        if (legacyMetadata != null) {
            return toMotionMetadata(legacyMetadata)
        }
        return MotionMetadata(
            createdAtMs = null,
            latitude = null,
            longitude = null,
            presentationTimestampUs = 0L,
            assetIdentifier = null,
        )
    }

    private fun toMotionMetadata(map: Map<String, Any?>): MotionMetadata =
        MotionMetadata(
            createdAtMs = longOrNull(map, "created_at_ms"),
            latitude = doubleOrNull(map, "latitude"),
            longitude = doubleOrNull(map, "longitude"),
            presentationTimestampUs = longOrNull(map, "presentation_timestamp_us") ?: 0L,
            assetIdentifier = (map["asset_identifier"] as? String)?.takeIf { it.isNotBlank() },
        )

    /**
     * Numbers are truncated, so 1.9 becomes 1. A string like "12.5" does not parse as a Long and
     * yields null.
     */
    private fun longOrNull(map: Map<String, Any?>, key: String): Long? =
        when (val v = map[key]) {
            is Number -> v.toLong()
            is String -> v.toLongOrNull()
            else -> null
        }

    private fun doubleOrNull(map: Map<String, Any?>, key: String): Double? =
        when (val v = map[key]) {
            is Number -> v.toDouble()
            is String -> v.toDoubleOrNull()
            else -> null
        }

    private val ILLEGAL_FILENAME_CHARS = Regex("""[\\/:*?"<>|]""")
}

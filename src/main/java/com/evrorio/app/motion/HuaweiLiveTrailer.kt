package com.evrorio.app.motion

import kotlin.random.Random

/**
 * Builds the Huawei Live Photo trailer: a fixed header followed by eight random digits.
 */
object HuaweiLiveTrailer {
    fun build(): ByteArray {
        // Eight decimal digits, each 0 to 9, so the ASCII trailer is always the same length.
        val suffix = buildString {
            repeat(8) {
                append(Random.nextInt(10))
            }
        }
        return "v2_f35\t409:1000\tLIVE_$suffix".toByteArray(Charsets.US_ASCII)
    }
}

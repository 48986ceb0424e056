/*
 * Decodes iBeacon payloads into Beacon values, returning null for short or wrongly prefixed data,
 * and computes an integer median.
 */
package be.dornetix.survey

import java.nio.ByteBuffer
import java.util.UUID
import kotlin.math.roundToInt

internal const val LIVE_WINDOW_MS = 4000L

internal const val APPLE_COMPANY_ID = 76

internal fun parseIBeacon(data: ByteArray?): Beacon? {
    // Apple iBeacon advertisement: 02 15 <16B uuid> <2B major> <2B minor> <1B measured power>
    if (data == null || data.size < 23) {
        // Needs 23 bytes: two prefix bytes, 16 uuid bytes, two major, two minor, one power byte.
        return null
    }
    if (data[0] != 2.toByte() || data[1] != 21.toByte()) {
        return null
    }
    val bb: ByteBuffer = ByteBuffer.wrap(data, 2, 16)
    val uuid: String = UUID(bb.getLong(), bb.getLong()).toString()
    // Big-endian with 0xFF masking against sign extension: bytes 0x01 0x02 give 258.
    val major: Int = ((data[18].toInt() and 0xFF) shl 8) or (data[19].toInt() and 0xFF)
    val minor: Int = ((data[20].toInt() and 0xFF) shl 8) or (data[21].toInt() and 0xFF)
    // Kept signed, so byte 0xC5 becomes -59.
    val txPower: Int = data[22].toInt()
    return Beacon(uuid, major, minor, txPower)
}

internal fun median(xs: List<Int>): Int {
    if (xs.isEmpty()) {
        return 0
    }
    val s: List<Int> = xs.sorted()
    if (s.size % 2 == 1) {
        return s[s.size / 2]
    }
    // Even counts average the middle pair and round half up: -70 and -65 give -67.
    return ((s[s.size / 2 - 1] + s[s.size / 2]) / 2.0).roundToInt()
}

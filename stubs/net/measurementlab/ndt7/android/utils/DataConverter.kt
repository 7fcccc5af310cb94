// Stand-in for the M-Lab ndt7 Android client's DataConverter (served by no registry here).
package net.measurementlab.ndt7.android.utils

import net.measurementlab.ndt7.android.models.ClientResponse

object DataConverter {
    /** Megabits per second, as text with two decimals; bits per microsecond are megabits per second. */
    fun convertToMbps(response: ClientResponse): String {
        val micros = response.elapsedTime.coerceAtLeast(1L)
        return "%.2f".format(response.numBytes * 8.0 / micros)
    }
}

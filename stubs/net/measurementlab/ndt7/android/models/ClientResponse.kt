// Stand-in for the M-Lab ndt7 Android client's models (served by no registry here): the members
// SpeedTestActivity uses.
package net.measurementlab.ndt7.android.models

/** What a test phase has moved so far: [numBytes] in [elapsedTime] microseconds. */
data class ClientResponse(val elapsedTime: Long, val numBytes: Long)

/** A server-side measurement; the stand-in server sends none. */
class Measurement

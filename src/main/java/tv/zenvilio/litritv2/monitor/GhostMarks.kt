/*
 * Pair of timestamps that DetectedAppState.state compares to choose OPEN or CLOSED.
 */
package tv.zenvilio.litritv2.monitor

data class GhostMarks(
    val ghostAlive: Long,
    val ghostUserClosed: Long,
)

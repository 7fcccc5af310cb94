/*
 * One observed notification, passed to FireForegroundSignals.updateSignal.
 */
package tv.zenvilio.litritv2.firelab

data class FireNotifSignal(
    val packageName: String,
    val channelId: String?,
    val isOngoing: Boolean,
    val postTime: Long, // epoch millis
)

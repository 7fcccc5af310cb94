package tv.zenvilio.litritv2.monitor

/**
 * One package's record in AppOpenLog. Times are epoch milliseconds, 0 when never recorded.
 */
data class AppLogEntry(
    val packageName: String,
    val lastForegroundTime: Long,
    val lastBackgroundTime: Long,
    val openedCount: Int,
    val state: LoggedState
)

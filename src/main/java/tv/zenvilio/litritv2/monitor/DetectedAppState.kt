/*
 * Bundles one package's usage signals and ghost timestamps, and derives an OPEN or CLOSED state
 * from them, with ghost marks overriding every live signal.
 */
package tv.zenvilio.litritv2.monitor

data class DetectedAppState(
    val packageName: String,
    val isRecentlyUsed: Boolean,
    val hasRecentForegroundEvent: Boolean,
    val lastForegroundEventTs: Long,
    val isInRunningProcesses: Boolean,
    val hasRunningService: Boolean,
    val isInRecentTasks: Boolean,
    val isFireStrongSignalNow: Boolean,
    val isFireWeakSignalNow: Boolean,
    val ghosts: GhostMarks
) {
    val appearsRunningNow: Boolean
        get() = isInRunningProcesses || hasRunningService || isInRecentTasks || isFireStrongSignalNow
    val appearsActiveRecently: Boolean
        get() = isRecentlyUsed || hasRecentForegroundEvent || isFireWeakSignalNow

    val state: AppRunState
        get() {
            val hasGhostMarks = ghosts.ghostAlive != 0L || ghosts.ghostUserClosed != 0L
            if (hasGhostMarks) {
                // Ties resolve to CLOSED: alive 500 with closed 500 gives CLOSED, while alive 600
                // gives OPEN.
                return if (ghosts.ghostAlive > ghosts.ghostUserClosed) {
                    AppRunState.OPEN
                } else {
                    AppRunState.CLOSED
                }
            }
            // Without ghost marks, any single running or recent-activity signal is enough for
            // OPEN.
            if (!appearsRunningNow && !appearsActiveRecently) {
                return AppRunState.CLOSED
            }
            return AppRunState.OPEN
        }
}

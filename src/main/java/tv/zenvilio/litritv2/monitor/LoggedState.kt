/*
 * Two-value state, OPEN or CLOSED, with no members beyond its constants.
 */
package tv.zenvilio.litritv2.monitor

enum class LoggedState {
    OPEN,
    CLOSED
}

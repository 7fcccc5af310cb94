/*
 * Declares the two run states an app can be in: OPEN or CLOSED.
 */
package tv.zenvilio.litritv2.monitor

enum class AppRunState {
    OPEN,
    CLOSED
}

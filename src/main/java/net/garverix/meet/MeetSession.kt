/*
 * Holds approval, email, call feature flags and CSRF token for one session.
 */
package net.garverix.meet

data class MeetSession(
    val approved: Boolean,
    val email: String,
    val callsEnabled: Boolean,
    val csrfToken: String,
    val directCallsEnabled: Boolean,
)

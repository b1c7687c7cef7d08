/*
 * Immutable record of a private call's state and allowed join, answer and end actions.
 */
package net.garverix.meet

internal data class PrivateCall(
    val id: String, val phase: String, val expiresAt: Long,
    val incoming: Boolean, val peer: String,
    val canJoin: Boolean, val canAnswer: Boolean, val canEnd: Boolean,
)

/*
 * Immutable pair of a nonce string and a web client id string.
 */
package net.garverix.meet

internal data class SignInChallenge(val nonce: String, val webClientId: String)

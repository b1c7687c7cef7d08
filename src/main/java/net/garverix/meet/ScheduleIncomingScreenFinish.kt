/*
 * Waits until the call expires, then closes the incoming screen only if it still shows this id.
 */
package net.garverix.meet

import kotlinx.coroutines.delay

internal suspend fun MainActivity.finishIncomingScreenWhenExpired(call: PrivateCall, id: String) {
  delay((call.expiresAt * 1000L - System.currentTimeMillis()).coerceAtLeast(0L))
  if (incomingScreenId == id) finishIncomingScreen()
}

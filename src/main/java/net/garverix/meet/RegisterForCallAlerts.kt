/*
 * Turns on Firebase Messaging auto-init if it is off, then calls register.
 */
package net.garverix.meet

import com.google.firebase.messaging.FirebaseMessaging

internal fun registerForCallAlerts() {
  val messaging = FirebaseMessaging.getInstance()
  if (!messaging.isAutoInitEnabled) messaging.isAutoInitEnabled = true
  messaging.register()
}

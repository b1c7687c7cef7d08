/*
 * Wraps the activity's refreshSession call as a no-argument function value.
 */
package net.garverix.meet

private class SessionRetryAction(private val activity: MainActivity) : () -> Unit {
  override fun invoke() = activity.refreshSession()
}

/*
 * Wraps the activity's refreshSession call as a no-argument function value.
 */
package net.garverix.meet

internal class RetryRefreshAction(private val activity: MainActivity) : () -> Unit {
  override fun invoke() = activity.refreshSession()
}

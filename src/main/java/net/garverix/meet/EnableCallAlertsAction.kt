/*
 * Wraps the activity's enableCallAlerts call as a no-argument function value.
 */
package net.garverix.meet

internal class EnableCallAlertsAction(private val activity: MainActivity) : () -> Unit {
  override fun invoke() = activity.enableCallAlerts()
}

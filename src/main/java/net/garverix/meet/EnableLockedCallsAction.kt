/*
 * Wraps the activity's enableLockedCalls call as a no-argument function value.
 */
package net.garverix.meet

internal class EnableLockedCallsAction(private val activity: MainActivity) : () -> Unit {
  override fun invoke() = activity.enableLockedCalls()
}

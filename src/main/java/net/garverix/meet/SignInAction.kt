/*
 * Wraps the activity's signIn call as a no-argument function value.
 */
package net.garverix.meet

internal class SignInAction(private val activity: MainActivity) : () -> Unit {
  override fun invoke() = activity.signIn()
}

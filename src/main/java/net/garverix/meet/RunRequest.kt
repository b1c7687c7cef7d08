/*
 * Runs a suspend request and turns each failure into a screen. Coroutine cancellation is rethrown.
 * Credential cancellation or a missing account shows the session view. A 404 API failure offers a
 * retry panel, and other errors show the given message. pending is cleared on every outcome.
 */
package net.garverix.meet

import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

internal suspend fun MainActivity.runRequest(
    request: suspend () -> Unit,
    failureMessage: Int,
) {
  try {
    request()
  } catch (error: CancellationException) {
    throw error
  } catch (error: GetCredentialCancellationException) {
    showSession()
  } catch (error: NoCredentialException) {
    showSession(R.string.no_google_account)
  } catch (error: MeetApi.Failure) {
    if (error.status == HttpURLConnection.HTTP_NOT_FOUND) {
      action(
          panel(
              getString(R.string.app_name),
              getString(R.string.android_unavailable),
          ),
          R.string.try_again,
          true,
          RetryRefreshAction(this),
      )
    } else {
      showSession(failureMessage)
    }
  } catch (error: Exception) {
    showSession(failureMessage)
  } finally {
    pending = false
  }
}

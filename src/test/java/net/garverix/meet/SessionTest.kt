package net.garverix.meet

import kotlinx.coroutines.runBlocking
import net.garverix.meet.stubs.Host
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @Test
    fun signInReachesTheFamilyAndSignOutReturns() {
        val activity = signedIn("ana@example.com")
        activity.await(R.string.family_room)
        activity.await(R.string.call_member, "Ben")
        assertTrue(activity.shows(activity.getString(R.string.version_footer, BuildConfig.VERSION_NAME)))
        activity.tap(R.string.sign_out)
        activity.await(R.string.sign_in_title)
    }

    @Test
    fun noGoogleAccountSaysSo() {
        launch(null).apply { tap(R.string.sign_in) }.await(R.string.no_google_account)
    }

    @Test
    fun unapprovedAccountWaitsUntilRefreshFindsItApproved() {
        val activity = signedIn("cleo@example.com")
        activity.await(R.string.waiting_title)
        Host.server.account("cleo@example.com").put("approved", true)
        activity.tap(R.string.refresh_access)
        activity.await(R.string.family_room)
        assertFalse(activity.shows(activity.getString(R.string.no_call_members)))
    }

    @Test
    fun missingAndroidApiGivesTheRetryPanelAndOtherFailuresTheMessage() {
        val activity = launch("ana@example.com").apply { await(R.string.sign_in_title) }
        runBlocking { activity.runRequest({ throw MeetApi.Failure(404) }, R.string.sign_in_failed) }
        activity.await(R.string.android_unavailable)
        activity.tap(R.string.try_again)
        activity.await(R.string.sign_in_title)
        runBlocking { activity.runRequest({ throw MeetApi.Failure(500) }, R.string.sign_in_failed) }
        activity.await(R.string.sign_in_failed)
    }
}

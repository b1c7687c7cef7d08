package net.garverix.meet

import android.Manifest
import android.app.AlertDialog
import android.widget.Button
import com.google.firebase.messaging.FirebaseMessaging
import net.garverix.meet.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class AlertsAndUpdatesTest {
    @Test
    fun enablingCallAlertsRegistersTheDeviceToken() {
        val activity = signedIn("ana@example.com")
        activity.tap(R.string.enable_call_alerts)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(1))
        Host.settle { Host.server.devices["ana@example.com"] == FirebaseMessaging.getInstance().token.result }
        assertFalse(activity.shows(activity.getString(R.string.enable_call_alerts)))
    }

    @Test
    fun anUpdateIsOfferedOnlyWhileTheServerHasANewerRelease() {
        val activity = launch(null)
        activity.tap(R.string.update_to, "0.3.0")
        assertEquals("${Host.server.origin}/android/download/14", shadowOf(activity).nextStartedActivity.dataString)
        Host.server.data.getJSONObject("release").put("version_code", BuildConfig.VERSION_CODE)
        Host.views(activity).filterIsInstance<UpdateBar>().single().checkForUpdate()
        Host.settle { !activity.shows(activity.getString(R.string.update_to, "0.3.0")) }
    }

    @Test
    fun theMenuShowsTheVersionInSettings() {
        val activity = launch(null)
        Host.views(activity).filterIsInstance<Button>().single { it.contentDescription == activity.getString(R.string.app_menu) }.performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.let { it.performIdentifierAction(it.getItem(0).itemId, 0) }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.app_version, BuildConfig.VERSION_NAME), shadowOf(dialog).message)
    }
}

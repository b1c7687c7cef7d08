package net.garverix.meet

import android.Manifest
import android.net.Uri
import android.webkit.PermissionRequest
import android.widget.ImageButton
import net.garverix.meet.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoomTest {
    private val activity = signedIn("ana@example.com").apply { tap(R.string.open_room) }
    private val room = Host.views(activity).filterIsInstance<RoomView>().single()

    private class Request(private val from: String) : PermissionRequest() {
        var granted: List<String>? = null
        override fun getOrigin() = Uri.parse(from)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { granted = emptyList() }
    }

    @Test
    fun opensTheRoomAndBackReleasesIt() {
        assertEquals("${Host.server.origin}/android/room?join_video=1", shadowOf(room).lastLoadedUrl)
        activity.await(R.string.room_loading)
        Host.views(activity).filterIsInstance<ImageButton>().single { it.contentDescription == activity.getString(R.string.back) }.performClick()
        activity.await(R.string.family_room)
        assertTrue(shadowOf(room).wasDestroyCalled())
    }

    @Test
    fun cameraAndMicrophoneFollowTheAndroidGrantForTheRoomOriginOnly() {
        val chrome = shadowOf(room).webChromeClient!!
        val foreign = Request("https://elsewhere.example").also(chrome::onPermissionRequest)
        assertEquals(emptyList<String>(), foreign.granted)
        val request = Request(Host.server.origin).also(chrome::onPermissionRequest)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(setOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toSet())
        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2))
        assertEquals(request.resources.toList(), request.granted)
    }
}

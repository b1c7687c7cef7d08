package net.garverix.meet

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import net.garverix.meet.stubs.Host
import net.garverix.meet.stubs.MeetServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallTest {
    private fun RoomView.url() = shadowOf(this).lastLoadedUrl

    private fun MainActivity.roomUrl(): String? {
        Host.settle { Host.views(this).any { it is RoomView } }
        return Host.views(this).filterIsInstance<RoomView>().single().url()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val manager = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun callingAMemberRingsUntilTheyAnswerThenJoinsTheCallRoom() {
        val activity = signedIn("ana@example.com")
        activity.tap(R.string.call_member, "Ben")
        activity.await(R.string.direct_ringing)
        val call = Host.server.calls.single()
        assertEquals("ben@example.com", call.to)
        call.phase = "accepted"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("${Host.server.origin}/android/call/${call.id}", activity.roomUrl())
    }

    private fun ringBen(): Notification {
        signedIn("ben@example.com").await(R.string.family_room)
        val call = MeetServer.Call(MeetServer.token(), "ana@example.com", "ben@example.com", System.currentTimeMillis() / 1000 + 30, "ringing")
        Host.server.calls += call
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push(call.id, call.expiresAt)
        return manager.allNotifications.single()
    }

    private fun push(id: String, expiresAt: Long) {
        val message = RemoteMessage.Builder("meet").addData("call_id", id).addData("expires_at", "$expiresAt").build()
        Robolectric.setupService(MeetMessagingService::class.java).onMessageReceived(message)
    }

    @Test
    fun pushRingsAndAnsweringOpensTheCallRoom() {
        val answer = shadowOf(ringBen().actions[1].actionIntent).savedIntent
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, answer).setup().get()
        val call = Host.server.calls.single()
        assertEquals("${Host.server.origin}/android/call/${call.id}", screen.roomUrl())
        assertEquals("accepted", call.phase)
        assertTrue(manager.allNotifications.isEmpty())
    }

    @Test
    fun declineFromTheNotificationDeclinesOnTheServer() {
        val decline = shadowOf(ringBen().actions[0].actionIntent).savedIntent
        DeclineCallReceiver().onReceive(app, decline)
        Host.settle { Host.server.calls.single().phase == "declined" }
        assertTrue(manager.allNotifications.isEmpty())
    }

    @Test
    fun pushWithAMalformedIdOrPastExpiryPostsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val now = System.currentTimeMillis() / 1000
        push("ABC", now + 30)
        push(MeetServer.token(), now - 1)
        assertTrue(manager.allNotifications.isEmpty())
    }
}

package net.garverix.meet

import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MeetMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val id = IncomingCalls.id(message.data["call_id"]) ?: return
        IncomingCalls.show(this, id, message.data["expires_at"]?.toLongOrNull() ?: return)
    }

    override fun onNewToken(token: String) {
        withSession { registerNotifications(token, it) }
    }
}

/** Hands the messaging token with the signed-in session to the Meet server. */
internal fun FirebaseMessaging.register() {
    token.addOnSuccessListener { token -> withSession { registerNotifications(token, it) } }
}

/** Runs [request] off the main thread with the signed-in session, if any; a failed request is dropped. */
internal fun withSession(request: suspend MeetApi.(MeetSession) -> Unit): Job =
    CoroutineScope(Dispatchers.IO).launch {
        val api = MeetApi(CookieManager.getInstance(), BuildConfig.MEET_ORIGIN)
        try {
            api.session()?.let { api.request(it) }
        } catch (_: IOException) {
        }
    }

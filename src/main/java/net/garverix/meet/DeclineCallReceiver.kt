package net.garverix.meet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DeclineCallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = IncomingCalls.id(intent.getStringExtra(IncomingCalls.CALL_ID)) ?: return
        IncomingCalls.dismiss(context, id)
        val result = goAsync()
        withSession { respond(id, "decline", it) }.invokeOnCompletion { result.finish() }
    }
}

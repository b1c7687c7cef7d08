// Stand-in for Play services' token service behind Firebase Cloud Messaging, which is not on this host:
// FirebaseMessaging takes its token from here, a token this service makes.
package net.garverix.meet.stubs

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal

class TokenService : FirebaseInstanceIdInternal {
    private val token = MeetServer.token()

    override fun getId() = token.take(11)

    override fun getToken() = token

    override fun getTokenTask(): Task<String> = Tasks.forResult(token)

    override fun deleteToken(senderId: String, scope: String) = throw UnsupportedOperationException()

    /**
     * The listener is dropped here, unlike Firebase's token service, which calls it with each new
     * token.
     */
    override fun addNewTokenListener(listener: FirebaseInstanceIdInternal.NewTokenListener) {}

    class Registrar : ComponentRegistrar {
        override fun getComponents() =
            listOf(Component.builder(FirebaseInstanceIdInternal::class.java).factory { TokenService() }.build())
    }
}

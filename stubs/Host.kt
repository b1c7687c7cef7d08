// Stand-in for the device that hosts the app under Robolectric: the Meet server stand-in on loopback, the device's
// Google account, its Credential Manager and its messaging token service, and reading what the screen shows.
package net.garverix.meet.stubs

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.firebase.components.ComponentDiscoveryService
import java.io.File
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

object Host {
    private val family = File("stubs/family.json")
    val server by lazy { MeetServer(JSONObject(family.readText())).also { System.setProperty("meet.origin", it.origin) } }

    /** Starts a fresh server state and a device whose Google account is [email], or none. */
    fun start(email: String?) {
        server.reset(JSONObject(family.readText()))
        val app = RuntimeEnvironment.getApplication()
        email?.let { shadowOf(AccountManager.get(app)).addAccount(Account(it, "com.google")) }
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val packages = shadowOf(app.packageManager)
        packages.addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName
            name = GoogleAccountProvider::class.java.name
            metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", name) }
        })
        val discovery = ComponentName(app, ComponentDiscoveryService::class.java)
        val firebase = app.packageManager.getServiceInfo(discovery, PackageManager.GET_META_DATA)
        firebase.metaData.putString("com.google.firebase.components:${TokenService.Registrar::class.java.name}", "com.google.firebase.components.ComponentRegistrar")
        packages.addOrUpdateService(firebase)
        FirebaseApp.clearInstancesForTest()
    }

    /** Runs the main looper until [done] holds, for at most ten seconds. */
    fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun texts(activity: Activity) = views(activity).filterIsInstance<TextView>().map { it.text.toString() }

    /** The views that show on the activity's screen. */
    fun views(activity: Activity) = views(activity.window.decorView)

    private fun views(view: View): List<View> =
        when {
            view.visibility != View.VISIBLE -> emptyList()
            view is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
            else -> listOf(view)
        }
}

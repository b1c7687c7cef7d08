package net.garverix.meet

import android.app.Activity
import android.widget.Button
import net.garverix.meet.stubs.Host
import org.robolectric.Robolectric

fun launch(email: String?): MainActivity {
    Host.start(email)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun signedIn(email: String) = launch(email).apply { tap(R.string.sign_in) }

fun Activity.shows(text: String) = text in Host.texts(this)

fun Activity.await(label: Int, vararg args: Any) = getString(label, *args).also { text -> Host.settle { shows(text) } }

fun Activity.tap(label: Int, vararg args: Any) {
    val text = await(label, *args)
    Host.views(this).filterIsInstance<Button>().first { it.text == text }.performClick()
}

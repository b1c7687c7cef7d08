// Stand-in for the phone: launches MainActivity under Robolectric against the Meet server stand-in (or the server
// at -Dmeet.origin), prints the texts on its first screen and writes target/screen.png.
package net.garverix.meet.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import net.garverix.meet.MainActivity
import net.garverix.meet.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        if (System.getProperty("meet.origin") == null) Host.start(System.getProperty("account"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val checking = activity.getString(R.string.checking)
        Host.settle { checking !in Host.texts(activity) }
        Host.texts(activity).forEach(::println)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

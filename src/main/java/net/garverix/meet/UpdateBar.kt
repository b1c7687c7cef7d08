/*
 * A bar aligned to the end that holds a hidden update button and a menu button. checkForUpdate
 * launches a coroutine in the given scope that asks AppUpdates for the latest release, stores it
 * and shows or hides the button. Clicking the button opens that release's download URL in a
 * browser activity. The menu offers a settings dialog showing the app version.
 */
package net.garverix.meet

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class UpdateBar(
    private val activity: ComponentActivity,
    private val scope: CoroutineScope,
) : LinearLayout(activity) {
    private val updates = AppUpdates(activity.applicationContext, BuildConfig.MEET_ORIGIN)
    /**
     * Last release found; null means none, or not yet checked, and then clicks do nothing.
     */
    private var latest: AndroidRelease? = null
    /**
     * Kept so that a check still running blocks a second one.
     */
    private var check: Job? = null
    private val button = Button(activity, null, android.R.attr.borderlessButtonStyle).apply {
        isAllCaps = false
        setTextColor(activity.getColor(R.color.accent))
        setOnClickListener {
            val current = latest ?: return@setOnClickListener
            try {
                // BROWSABLE limits the view intent to activities that accept browser links; if
                // none exists, a toast is shown instead.
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(updates.downloadUrl(current)))
                        .addCategory(Intent.CATEGORY_BROWSABLE),
                )
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(activity, R.string.update_browser_unavailable, Toast.LENGTH_SHORT).show()
            }
        }
        // Stays hidden until a check returns a release.
        visibility = GONE
    }

    init {
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        val menu = Button(activity, null, android.R.attr.borderlessButtonStyle).apply {
            text = "\u22ee"
            textSize = 24f
            minWidth = dp(48)
            // TextView's minWidth and View's minimumWidth are separate limits, and setting both
            // keeps the button at least 48 dp wide.
            minimumWidth = dp(48)
            contentDescription = activity.getString(R.string.app_menu)
            setOnClickListener { showMenu(this) }
        }
        addView(button, LayoutParams(LayoutParams.WRAP_CONTENT, dp(48)))
        addView(menu, LayoutParams(dp(48), dp(48)))
    }

    fun checkForUpdate() {
        // A finished or cancelled job lets a new check start.
        if (check?.isActive == true) return
        check = scope.launch {
            // Cancellation is rethrown so that scope cancellation still stops the job. Any other
            // failure ends quietly, keeping the previous button state.
            val release = try { updates.latest() } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) { return@launch }
            try {
                latest = release
                // A null result hides the button and clears latest, so later clicks do nothing.
                button.visibility = if (release == null) GONE else VISIBLE
                release?.let { button.text = activity.getString(R.string.update_to, it.name) }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                return@launch
            }
        }
    }

    private fun showMenu(anchor: Button) {
        PopupMenu(activity, anchor).apply {
            menu.add(R.string.settings).setOnMenuItemClickListener {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.settings)
                    .setMessage(activity.getString(R.string.app_version, BuildConfig.VERSION_NAME))
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                // True marks the menu click as handled.
                true
            }
            show()
        }
    }

    /**
     * Rounds to the nearest pixel; for example, 48 at density 1.33 gives 63.84 + 0.5, which
     * truncates to 64.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}

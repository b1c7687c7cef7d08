/*
 * Posts, checks and withdraws ringing notifications for incoming video calls. Callers check an id
 * with id first. show then skips expired, disabled or already dismissed calls, recreates the
 * ringtone channel through prepare, and posts a notification tagged with the call id. dismiss
 * records the id in the same preferences file that show reads and cancels that tag. Every
 * notification uses one numeric id, so the tag alone tells calls apart.
 */
package net.garverix.meet

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.FirebaseApp

object IncomingCalls {
  const val ANSWER = "answer_private_call"
  const val CALL_ID = "private_call_id"
  const val CHANNEL_ID = "incoming_video_calls"

  private const val NOTIFICATION_ID = 1
  /**
   * Accepts exactly 32 lowercase hex characters, and matches requires the whole string to fit.
   */
  private val validId = Regex("[0-9a-f]{32}")

  /**
   * Returns the value unchanged when it fits the pattern, otherwise null, and null input gives
   * null.
   */
  fun id(value: String?): String? = value?.takeIf(validId::matches)

  fun configured(context: Context): Boolean = FirebaseApp.getApps(context).isNotEmpty()

  /**
   * Before Android 14 no runtime check exists, so this is true, and from 14 on the system decides.
   */
  fun canShowLocked(context: Context): Boolean {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
        context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
  }

  /**
   * Notification permission is implicit before Android 13.
   */
  fun enabled(context: Context): Boolean {
    val manager = context.getSystemService(NotificationManager::class.java)
    val granted =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
    if (!granted || !NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
    // A channel not created yet gives null, which is not IMPORTANCE_NONE, so it counts as enabled.
    return manager.getNotificationChannel(CHANNEL_ID)?.importance !=
        NotificationManager.IMPORTANCE_NONE
  }

  /**
   * Recreating an existing channel id keeps the importance the user chose, so this can run before
   * every post.
   */
  fun prepare(context: Context) {
    val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    val channel =
        NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.incoming_call_channel),
                NotificationManager.IMPORTANCE_HIGH,
            )
            .apply {
              setSound(sound, AudioAttributes.Builder()
                  .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                  .build())
              enableVibration(true)
              lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
    context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
  }

  /**
   * Only the latest dismissed id is kept, so dismissing a second call lets the first ring again.
   */
  fun dismiss(context: Context, id: String) {
    context
        .getSharedPreferences(CHANNEL_ID, Context.MODE_PRIVATE)
        .edit()
        .putString("dismissed", id)
        .apply()
    NotificationManagerCompat.from(context).cancel(id, NOTIFICATION_ID)
  }

  fun show(context: Context, id: String, expiresAt: Long) {
    // expiresAt is in seconds, e.g. 1000 with now at 990000 ms gives 10000 ms, and longer waits
    // cap at 45000.
    val timeout =
        (expiresAt * 1000L - System.currentTimeMillis()).coerceAtMost(45_000L)
    if (timeout <= 0L || !enabled(context)) return
    // Skip a call the user has already dismissed.
    val preferences = context.getSharedPreferences(CHANNEL_ID, Context.MODE_PRIVATE)
    if (preferences.getString("dismissed", null) == id) return

    prepare(context)
    val answerIntent =
        Intent(context, IncomingCallActivity::class.java).apply {
          // Distinct data URIs keep the three PendingIntents with request code 0 apart, since
          // intent matching compares data but not extras.
          data = Uri.parse("familymeet:answer/$id")
          putExtra(CALL_ID, id)
          putExtra(ANSWER, true)
        }
    // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
    val answer =
        PendingIntent.getActivity(
            context,
            0,
            answerIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    val ringIntent =
        Intent(context, IncomingCallActivity::class.java).apply {
          data = Uri.parse("familymeet:ring/$id")
          putExtra(CALL_ID, id)
        }
    val fullscreen =
        PendingIntent.getActivity(
            context,
            0,
            ringIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    val declineIntent =
        Intent(context, DeclineCallReceiver::class.java).apply {
          data = Uri.parse("familymeet:decline/$id")
          putExtra(CALL_ID, id)
        }
    val decline =
        PendingIntent.getBroadcast(
            context,
            0,
            declineIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    val notification =
        NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_incoming_call)
            .setContentTitle(context.getString(R.string.incoming_call_notification))
            .setContentIntent(fullscreen)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setTimeoutAfter(timeout)
            .setOnlyAlertOnce(true)
            .addAction(0, context.getString(R.string.direct_decline), decline)
            .addAction(0, context.getString(R.string.direct_answer), answer)
    // Without permission it stays a heads-up notification that uses the same content intent.
    if (canShowLocked(context)) notification.setFullScreenIntent(fullscreen, true)
    val built = notification.build()
    // FLAG_INSISTENT repeats the sound until the user responds or the notification is cancelled or
    // times out.
    built.flags = built.flags or Notification.FLAG_INSISTENT
    // Tagging with the call id lets dismiss cancel exactly this notification.
    NotificationManagerCompat.from(context).notify(id, NOTIFICATION_ID, built)
  }
}

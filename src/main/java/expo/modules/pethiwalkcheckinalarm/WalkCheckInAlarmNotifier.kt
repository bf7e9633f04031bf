/*
 * Builds and posts one notification per call: a check-in reminder or an auto-end notice, picked by
 * kind, on either a sounding alarm channel or a vibrate-only channel, picked by soundEnabled. show
 * first makes sure both channels exist and derives a per-session id. It then wraps the app's
 * launch intent, carrying the session id and kind as extras, and posts the notification.
 * resolveAlarmSound supplies the sound for both the alarm channel and the builder.
 */
package expo.modules.pethiwalkcheckinalarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * 통합 알람 표시. kind:
 *  - auto-end : 자동 종료 알림
 *  - 그 외    : 산책 확인 알림 (소리 설정 시 알람음 사용)
 */
object WalkCheckInAlarmNotifier {
  /**
   * The alarm channel plays the resolved sound with alarm audio usage and bypasses Do Not Disturb;
   * the quiet channel only vibrates.
   */
  private const val CHANNEL_ALARM = "walk-checkin-native-alarm-v1"
  private const val CHANNEL_QUIET = "walk-checkin-native-quiet-v1"
  /**
   * Worked example: if the masked hash is 5, the check-in id is 88001 + 10 = 88011 and the
   * auto-end id is 88002 + 10 = 88012.
   */
  private const val NOTIF_CHECK_IN_BASE = 88001
  private const val NOTIF_AUTO_END_BASE = 88002

  fun show(context: Context, sessionId: String, intervalMin: Int, soundEnabled: Boolean, kind: String) {
    ensureChannels(context)
    // Any kind other than exactly "auto-end" is shown as a check-in.
    val isAutoEnd = kind == "auto-end"
    val channelId = if (soundEnabled) CHANNEL_ALARM else CHANNEL_QUIET
    // The doubled masked hash is even, so check-in ids are odd and auto-end ids even: one session's
    // check-in never takes another's auto-end id. A repeat for the same session and kind replaces
    // the earlier notification.
    val notifId = (if (isAutoEnd) NOTIF_AUTO_END_BASE else NOTIF_CHECK_IN_BASE) + (sessionId.hashCode() and 0x7fff) * 2

    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
      addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      putExtra("walkCheckInSessionId", sessionId)
      putExtra("walkCheckInKind", if (isAutoEnd) "walk-checkin-auto-end" else "walk-checkin")
    }
    // Using notifId as the request code gives each session and kind its own PendingIntent. Extras
    // are ignored when intents are matched, so with a shared code FLAG_UPDATE_CURRENT would
    // overwrite another notification's extras.
    val pending = PendingIntent.getActivity(
      context,
      notifId,
      launchIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    val title = if (isAutoEnd) "PetHi · 산책 자동 종료" else "PetHi · 산책 확인 알람"
    val body = if (isAutoEnd) {
      "진행 확인에 응답하지 않아 산책 기록을 저장했어요."
    } else {
      "${intervalMin}분이 지났어요. 아직 산책 중이신가요? 앱을 열어 계속·중단을 선택해 주세요."
    }

    val builder = NotificationCompat.Builder(context, channelId)
      .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setAutoCancel(true)
      .setContentIntent(pending)
      .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
      .setOnlyAlertOnce(false)

    // The builder's sound only matters below API 26. From API 26 the channel's sound applies, so
    // an auto-end on the alarm channel still plays it.
    if (soundEnabled && !isAutoEnd) {
      builder.setSound(resolveAlarmSound(context))
    }

    NotificationManagerCompat.from(context).notify(notifId, builder.build())
  }

  private fun ensureChannels(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val alarmSound = resolveAlarmSound(context)
    val audioAttrs = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ALARM)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()

    // Creating a channel whose id already exists leaves its sound, vibration and bypass settings
    // unchanged, so edits here reach only channels that have not been created yet.
    NotificationChannel(CHANNEL_ALARM, "산책 확인 알람 (네이티브)", NotificationManager.IMPORTANCE_HIGH).apply {
      description = "화면 꺼짐·다른 앱 사용 중 산책 확인 알람"
      enableVibration(true)
      // The pattern in milliseconds starts at once, vibrates 500, pauses 200, vibrates 500, pauses
      // 200, then vibrates 700.
      vibrationPattern = longArrayOf(0, 500, 200, 500, 200, 700)
      setBypassDnd(true)
      setSound(alarmSound, audioAttrs)
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }.also { manager.createNotificationChannel(it) }

    NotificationChannel(CHANNEL_QUIET, "산책 확인 (진동)", NotificationManager.IMPORTANCE_HIGH).apply {
      enableVibration(true)
      vibrationPattern = longArrayOf(0, 500, 200, 500, 200, 700)
      setSound(null, null)
    }.also { manager.createNotificationChannel(it) }
  }

  private fun resolveAlarmSound(context: Context): Uri {
    // getIdentifier returns 0 when no raw resource named walk_checkin_alarm is bundled. The
    // default alarm sound is then used, or the default notification sound if no alarm sound is
    // set.
    val resId = context.resources.getIdentifier("walk_checkin_alarm", "raw", context.packageName)
    if (resId != 0) return Uri.parse("android.resource://${context.packageName}/$resId")
    return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
      ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
  }
}

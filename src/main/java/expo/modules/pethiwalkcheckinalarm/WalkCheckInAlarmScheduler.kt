package expo.modules.pethiwalkcheckinalarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** 세션별 산책 확인·자동 종료 알람. 울리면 WalkCheckInAlarmReceiver가 알림을 띄운다. */
object WalkCheckInAlarmScheduler {
  fun schedule(context: Context, sessionId: String, startedAtMs: Long, deadlineMs: Long, intervalMin: Int, soundEnabled: Boolean) {
    val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // The same session and kind give the same PendingIntent, so scheduling again replaces it.
    val checkIn = alarmIntent(context, sessionId, "check-in", intervalMin, soundEnabled)
    alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startedAtMs + intervalMin * 60_000L, checkIn)
    val autoEnd = alarmIntent(context, sessionId, "auto-end", intervalMin, soundEnabled)
    alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deadlineMs, autoEnd)
  }

  fun cancel(context: Context, sessionId: String) {
    val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    for (kind in listOf("check-in", "auto-end")) alarm.cancel(alarmIntent(context, sessionId, kind, 0, false))
  }

  // The request code differs per session and kind; UPDATE_CURRENT refreshes the extras.
  private fun alarmIntent(context: Context, sessionId: String, kind: String, intervalMin: Int, soundEnabled: Boolean): PendingIntent {
    val intent = Intent(context, WalkCheckInAlarmReceiver::class.java)
      .putExtra("sessionId", sessionId)
      .putExtra("intervalMin", intervalMin)
      .putExtra("soundEnabled", soundEnabled)
      .putExtra("kind", kind)
    return PendingIntent.getBroadcast(
      context,
      "$kind:$sessionId".hashCode(),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }
}

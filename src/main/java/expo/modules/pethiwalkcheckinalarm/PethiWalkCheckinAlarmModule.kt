/*
 * Exposes four synchronous functions to JavaScript under the name PethiWalkCheckinAlarm. They
 * report whether exact alarms may be scheduled, open the matching system settings screen, and pass
 * schedule and cancel requests for a session on to WalkCheckInAlarmScheduler. Each function gets
 * the React context through getContext, so any of them throws IllegalStateException once that
 * context is gone.
 */
package expo.modules.pethiwalkcheckinalarm

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PethiWalkCheckinAlarmModule : Module() {
  private fun getContext(): Context =
    appContext.reactContext ?: throw IllegalStateException("React context lost")

  override fun definition() = ModuleDefinition {
    Name("PethiWalkCheckinAlarm")

    // 조회용 동기 함수 — 반환값을 결정적으로 확정한다 (Promise/비동기 없음)
    Function("canScheduleExactAlarms") {
      val alarm = getContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
      // AlarmManager.canScheduleExactAlarms exists only from API 31, so older versions report true
      // without asking AlarmManager.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        alarm.canScheduleExactAlarms()
      } else {
        true
      }
    }

    Function("openExactAlarmSettings") {
      val ctx = getContext()
      // From API 31 the intent opens this package's exact-alarm permission screen; older versions
      // lack that screen, so the app details page opens instead. NEW_TASK is set because
      // startActivity is called from a context that need not be an Activity.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
          data = Uri.parse("package:${ctx.packageName}")
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
      } else {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
          data = Uri.parse("package:${ctx.packageName}")
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
      }
    }

    // JS에서 넘어온 밀리초 값(Double)은 Long으로 바꿔 스케줄러에 전달한다.
    Function("scheduleWalkCheckInAlarms") { sessionId: String, startedAtMs: Double, deadlineMs: Double, intervalMin: Int, soundEnabled: Boolean ->
      WalkCheckInAlarmScheduler.schedule(
        getContext(),
        sessionId,
        startedAtMs.toLong(),
        deadlineMs.toLong(),
        intervalMin,
        soundEnabled
      )
    }

    Function("cancelWalkCheckInAlarms") { sessionId: String ->
      WalkCheckInAlarmScheduler.cancel(getContext(), sessionId)
    }
  }
}

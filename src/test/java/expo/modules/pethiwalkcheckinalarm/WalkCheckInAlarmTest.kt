/*
 * Checks each module function through its own WalkCheckInAlarmExample host: the exact-alarm grant,
 * the settings intent, scheduling and replacing a session's two alarms, cancelling one session
 * without touching another, the notifications that fired alarms produce with their channels, texts
 * and tap target, and the error once the React context is gone. Expected trigger times are start
 * plus minutes × 60,000 ms.
 */
package expo.modules.pethiwalkcheckinalarm

import android.app.Notification
import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class WalkCheckInAlarmTest {
  private val host = WalkCheckInAlarmExample()
  private val js = host.js
  /**
   * Kept as a Double because JS numbers reach the module as Double.
   */
  private val start = 1_800_000_000_000.0

  /**
   * The deadline is always one hour on, so every auto-end lands at 1,800,003,600,000.
   */
  private fun schedule(sessionId: String, intervalMin: Double, soundEnabled: Boolean = true) =
    js.call("scheduleWalkCheckInAlarms", sessionId, start, start + 3_600_000, intervalMin, soundEnabled)

  @Test
  fun canScheduleExactAlarmsFollowsTheGrant() {
    assertEquals(false, js.call("canScheduleExactAlarms"))
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    assertEquals(true, js.call("canScheduleExactAlarms"))
  }

  @Test
  fun openExactAlarmSettingsStartsTheScreenForThisPackage() {
    js.call("openExactAlarmSettings")
    val intent = shadowOf(host.app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, intent.action)
    assertEquals("package:${host.app.packageName}", intent.dataString)
    // Only NEW_TASK is set, which Android needs to start an activity from the application context.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
  }

  @Test
  fun scheduleSetsCheckInAndAutoEndAndAgainReplacesThem() {
    schedule("walk-1", 30.0)
    assertEquals(listOf("walk-1 auto-end 1800003600000", "walk-1 check-in 1800001800000"), host.scheduled())
    // The same session again with 15 minutes replaces rather than adds: check-in moves to
    // 1,800,000,900,000 and still only two alarms remain.
    schedule("walk-1", 15.0)
    assertEquals(listOf("walk-1 auto-end 1800003600000", "walk-1 check-in 1800000900000"), host.scheduled())
  }

  @Test
  fun cancelRemovesOnlyThatSessionsAlarms() {
    schedule("walk-1", 30.0)
    schedule("walk-2", 15.0)
    js.call("cancelWalkCheckInAlarms", "walk-1")
    assertEquals(listOf("walk-2 auto-end 1800003600000", "walk-2 check-in 1800000900000"), host.scheduled())
  }

  // walk-1, walk-2 hash one apart (ids must differ); walk-2's quiet check-in comes first.
  @Test
  fun alarmsShowEachNotificationOnItsChannelAndTheTapOpensTheApp() {
    schedule("walk-1", 30.0)
    schedule("walk-2", 15.0, false)
    host.fireAll()
    // Keys come from the tap intent's extras; four distinct keys show each of the four alarms left
    // its own notification.
    val shown = host.notifications.allNotifications.associateBy {
      host.tap(it).getStringExtra("walkCheckInSessionId") + " " + host.tap(it).getStringExtra("walkCheckInKind")
    }
    assertEquals(setOf("walk-1 walk-checkin", "walk-1 walk-checkin-auto-end", "walk-2 walk-checkin", "walk-2 walk-checkin-auto-end"), shown.keys)
    val checkIn = shown.getValue("walk-1 walk-checkin")
    assertEquals("walk-checkin-native-alarm-v1", checkIn.channelId)
    // The sound-enabled session's channel plays the default alarm alert.
    assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI, host.manager?.getNotificationChannel(checkIn.channelId)?.sound)
    assertEquals("PetHi · 산책 확인 알람", checkIn.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("30분이 지났어요. 아직 산책 중이신가요? 앱을 열어 계속·중단을 선택해 주세요.", checkIn.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("${host.app.packageName}.MainActivity", host.tap(checkIn).component?.className)
    val autoEnd = shown.getValue("walk-2 walk-checkin-auto-end")
    // walk-2 was scheduled with soundEnabled false, so its notification goes to the quiet channel.
    assertEquals("walk-checkin-native-quiet-v1", autoEnd.channelId)
    assertEquals("진행 확인에 응답하지 않아 산책 기록을 저장했어요.", autoEnd.extras.getString(Notification.EXTRA_TEXT))
  }

  @Test
  fun aCallAfterTheReactContextIsLostThrows() {
    // Dropping the context, as the host does when it is lost, makes this call throw.
    host.expo.reactContext = null
    val error = assertThrows(IllegalStateException::class.java) { js.call("cancelWalkCheckInAlarms", "walk-1") }
    assertEquals("React context lost", error.message)
  }
}

/*
 * Drives the module under Robolectric the way the app would: it wires the module to an AppContext
 * holding the test application, registers a launcher MainActivity, and reads results from the
 * shadow AlarmManager and NotificationManager. walk() calls the module's functions in order,
 * checking the exact-alarm grant before and after opening settings, scheduling three sessions,
 * cancelling one, firing the rest and printing each notification. WalkCheckInAlarmTest reuses
 * these fields and helpers.
 */
package expo.modules.pethiwalkcheckinalarm

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/**
 * The start (see README). Plays the React Native app: its launcher activity, the module given its
 * context as Expo does, and the JS that calls each function; prints what the walker gets.
 */
@RunWith(RobolectricTestRunner::class)
class WalkCheckInAlarmExample {
  val app = RuntimeEnvironment.getApplication()
  val expo = AppContext(app)
  /**
   * appContext is set before any call because the module's functions read expo.reactContext from
   * it.
   */
  val js = PethiWalkCheckinAlarmModule().apply { appContext = expo }.definition()
  val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
  val manager = app.getSystemService(NotificationManager::class.java)
  val notifications = shadowOf(manager)

  init {
    // Registered so a launcher-activity lookup for this package finds MainActivity; taps are
    // expected to open it.
    val launcher = ComponentName(app, "${app.packageName}.MainActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    val filter = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
    shadowOf(app.packageManager).addIntentFilterForActivity(launcher, filter)
  }

  /** "sessionId kind triggerAtMs" of each alarm set, sorted. */
  fun scheduled() = alarms.scheduledAlarms.map {
    val extras = shadowOf(it.operation).savedIntent.extras!!
    "${extras.getString("sessionId")} ${extras.getString("kind")} ${it.triggerAtMs}"
  }.sorted()

  fun fireAll() {
    // Idling the main looper runs the queued broadcasts through the receiver, so the notifications
    // exist once this returns.
    alarms.scheduledAlarms.forEach { alarms.fireAlarm(it) }
    shadowOf(Looper.getMainLooper()).idle()
  }

  fun tap(notification: Notification): Intent = shadowOf(notification.contentIntent).savedIntent

  @Test
  fun walk() {
    println("canScheduleExactAlarms: ${js.call("canScheduleExactAlarms")}")
    js.call("openExactAlarmSettings")
    val settings = shadowOf(app).nextStartedActivity
    println("settings opened: ${settings.action} ${settings.data}")
    ShadowAlarmManager.setCanScheduleExactAlarms(true) // the walker allows exact alarms there
    println("canScheduleExactAlarms: ${js.call("canScheduleExactAlarms")}")

    val start = 1_800_000_000_000.0
    // walk-1's check-in is due at start + 30 × 60,000 = 1,800,001,800,000 ms and its auto-end one
    // hour later, at 1,800,003,600,000.
    js.call("scheduleWalkCheckInAlarms", "walk-1", start, start + 3_600_000, 30.0, true)
    js.call("scheduleWalkCheckInAlarms", "walk-2", start, start + 7_200_000, 15.0, false)
    js.call("scheduleWalkCheckInAlarms", "walk-3", start, start + 7_200_000, 20.0, true)
    println("alarms: ${scheduled()}")
    // Both of walk-3's alarms go, leaving four to fire.
    js.call("cancelWalkCheckInAlarms", "walk-3")
    println("alarms after cancelling walk-3: ${scheduled()}")
    fireAll()
    for (n in notifications.allNotifications) {
      println("[${n.channelId}] ${n.extras.getString("android.title")}: ${n.extras.getString("android.text")}")
      println("  tap opens ${tap(n).component?.className} with ${tap(n).extras}")
    }
  }
}

/*
 * Turns each fired alarm broadcast into a call to WalkCheckInAlarmNotifier.show with the intent's
 * extras.
 */
package expo.modules.pethiwalkcheckinalarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** WalkCheckInAlarmScheduler가 건 알람이 울리면 그 세션의 알림을 띄운다. */
class WalkCheckInAlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A missing sessionId returns early; other absent extras become 0, false or an empty kind.
    WalkCheckInAlarmNotifier.show(
      context,
      intent.getStringExtra("sessionId") ?: return,
      intent.getIntExtra("intervalMin", 0),
      intent.getBooleanExtra("soundEnabled", false),
      intent.getStringExtra("kind") ?: ""
    )
  }
}

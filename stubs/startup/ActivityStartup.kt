// Stand-in for Expo's activity start-up hook; on a device it hands the activity to the packages'
// activity listeners, and no package here has one.
package startup

import android.app.Activity

object ActivityStartup {
  fun register(activity: Activity) {}
}

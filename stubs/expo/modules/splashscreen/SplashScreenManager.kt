// Stand-in for expo-splash-screen's manager; on a device it keeps the splash screen over the
// activity until the app is ready, and there is no screen to draw here.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}

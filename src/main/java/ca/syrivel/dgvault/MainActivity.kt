package ca.syrivel.dgvault

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Saved instance state is deliberately discarded.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // Registered before super.onCreate, which is where the React delegate is created.
    SplashScreenManager.registerOnActivity(this)
    super.onCreate(null)
  }

  /**
   * Returns the [ReactActivityDelegate] for this activity, wrapped around a
   * [DefaultReactActivityDelegate].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
        this,
        true,
        object : DefaultReactActivityDelegate(
            this,
            mainComponentName,
            DefaultNewArchitectureEntryPoint.fabricEnabled) {})
  }

  /**
   * On Android 11 and below, the task is moved to the back instead of being finished.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack returns false when the task could not be moved, and only then does the
      // default back handling run.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      // Returning here keeps the default handler from running after the task was moved.
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}

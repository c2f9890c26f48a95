// Stand-in for Expo's integration with React Native: the delegate wrapper, the host factory and the
// application lifecycle dispatcher. No Expo package here has lifecycle listeners to dispatch to.
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import expo.modules.kotlin.modules.Module

class ReactActivityDelegateWrapper(activity: Activity, isNewArchitectureEnabled: Boolean, private val delegate: ReactActivityDelegate) :
  ReactActivityDelegate(activity, null) {
  /**
   * Only onCreate reaches the wrapped delegate here, while Expo's wrapper forwards every lifecycle
   * callback.
   */
  override fun onCreate() = delegate.onCreate()
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<Class<out Module>>): ReactHost = ReactHost(context, packageList)
}

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

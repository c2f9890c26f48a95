// Stand-in for Expo's integration with React Native: the delegate wrapper, the host factory and the
// application lifecycle dispatcher. No Expo package here has lifecycle listeners to dispatch to.
package integration

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import expo.modules.kotlin.modules.Module

class ReactActivityDelegateWrapper(activity: Activity, isNewArchitectureEnabled: Boolean, private val delegate: ReactActivityDelegate) :
  ReactActivityDelegate(activity, null) {
  override fun onCreate() = delegate.onCreate()
}

fun createReactHost(context: Context, packages: List<Class<out Module>>): ReactHost = ReactHost(context, packages)

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

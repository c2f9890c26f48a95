/*
 * Starts the React Native app process: onCreate sets the new-architecture release level, loads
 * React Native, then tells Expo's lifecycle dispatcher the app was created. Configuration changes
 * also go to that dispatcher. The React host is built from the autolinked package list.
 */
package ca.syrivel.dgvault

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first read, not when the application object is constructed.
   */
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(applicationContext, PackageList(this).packages)
  }

  override fun onCreate() {
    super.onCreate()
    // "stable" uppercases to STABLE, the exact constant name valueOf needs; any unknown name
    // throws IllegalArgumentException and falls back to STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (_: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    // Runs after the release level is set and before Expo modules are notified.
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}

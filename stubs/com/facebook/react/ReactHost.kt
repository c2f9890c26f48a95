// Stand-in for React Native's host (ReactHost, ReactApplication, ReactActivityDelegate, the
// autolinked PackageList and the native-library start-up loadReactNative). It creates the app's
// Expo modules when a component loads, lets the JS side (here whoever holds the host) call their
// functions by name, and keeps the events they send for the JS side to read.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.CopyOnWriteArrayList

interface ReactApplication {
  val reactHost: ReactHost
}

class ReactHost(private val context: Context, private val packages: List<Class<out Module>>) {
  private val modules = LinkedHashMap<String, ModuleDefinition>()

  /** The component the activity loaded; null before. */
  var component: String? = null
    private set

  /** The events the modules sent, oldest first, as the JS side receives them. */
  val events: MutableList<Pair<String, Bundle?>> = CopyOnWriteArrayList()

  /** Loads a component; the first load creates the modules and runs their OnCreate. */
  fun loadComponent(name: String) {
    component = name
    if (modules.isNotEmpty()) return
    for (type in packages) {
      val module = type.getDeclaredConstructor().newInstance()
      module.appContext = AppContext(context) { event, body -> events.add(event to body) }
      val definition = module.definition()
      modules[definition.name] = definition
      definition.onCreate?.invoke()
    }
  }

  /** Calls a module's Function or AsyncFunction by name, as the JS side does. */
  fun call(module: String, function: String, vararg args: Any?): Any? =
    modules.getValue(module).functions.getValue(function)(args.toList())

  /** Destroys the host: each module's OnDestroy runs. */
  fun destroy() {
    modules.values.forEach { it.onDestroy?.invoke() }
    modules.clear()
  }
}

/** The list that autolinking generates at build time: the app's Expo modules. */
class PackageList(application: Application) {
  val packages: List<Class<out Module>> = listOf(ca.syrivel.intake.IntakeModule::class.java)
}

/** On a device this loads React Native's native libraries; there are none to load here. */
object ReactNativeApplicationEntryPoint {
  fun loadReactNative(context: Context) {}
}

/** Loads the activity's main component on the application's host. */
open class ReactActivityDelegate(private val activity: Activity, private val mainComponentName: String?) {
  open fun onCreate() {
    (activity.application as ReactApplication).reactHost.loadComponent(mainComponentName ?: return)
  }
}

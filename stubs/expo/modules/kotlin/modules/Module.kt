// Stand-in for Expo's module API: a module, and the definition that its DSL builds and the host
// runs.
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Bundle?) = appContext.onEvent(name, body)
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  internal val functions = HashMap<String, (List<Any?>) -> Any?>()
  internal var onCreate: (() -> Unit)? = null
  internal var onDestroy: (() -> Unit)? = null

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {}

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) {
    // Expo converts each argument to the declared type and rejects a mismatch at the call. This
    // stub casts unchecked, so a wrong type fails only where the value is used.
    functions[name] = { body(it[0] as P0) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> Any?) {
    functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  }
}

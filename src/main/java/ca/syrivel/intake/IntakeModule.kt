/*
 * Exposes a native module named DeliveryIntake to JS. It forwards intake deliveries from
 * EventBridge as onIntake events while the module exists, and it stores the upload session and the
 * caller allowlist. It also reports queue diagnostics and schedules UploadWorker uploads. Every
 * native call needs the React context and throws NO_CONTEXT without it; configure saves the
 * session before it enqueues an upload.
 */
package ca.syrivel.intake

import android.os.Bundle

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.json.JSONObject

class IntakeModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("DeliveryIntake")

    Events("onIntake")

    // Route intake deliveries into the JS event stream.
    OnCreate {
      // Each delivery's body is turned into a string and parsed again as a JSONObject, so a body
      // that is not valid JSON makes JSONObject throw. The kind is then put under "kind", which
      // replaces any "kind" key already in the body.
      EventBridge.INSTANCE.setListener { kind, body ->
        sendEvent("onIntake", jsonToBundle(JSONObject(body.toString()).put("kind", kind)))
      }
    }
    // Removing the listener stops deliveries from being sent to a module that has been torn down.
    OnDestroy { EventBridge.INSTANCE.setListener(null) }

    Function("isSupported") { true }
    // Builds the authority from the host package name, e.g. "com.example.app" gives
    // "com.example.app.deliveries".
    Function("authority") {
      val ctx = appContext.reactContext ?: throw CodedException("NO_CONTEXT", "The app is not ready.", null)
      "${ctx.packageName}.deliveries"
    }

    // Setup from JS.
    AsyncFunction("configure") { apiBase: String, token: String, extra: String ->
      if (apiBase.isBlank() || token.isBlank()) {
        throw CodedException("BAD_CONFIG", "apiBase and token are required.", null)
      }
      val ctx = appContext.reactContext ?: throw CodedException("NO_CONTEXT", "The app is not ready.", null)
      SessionStore.INSTANCE.saveSession(ctx, SessionStore.Session(apiBase, token, extra))
      // A token may now exist — make sure uploading is scheduled.
      UploadWorker.enqueueUpload(ctx)
      true
    }
    AsyncFunction("clear") {
      val ctx = appContext.reactContext ?: throw CodedException("NO_CONTEXT", "The app is not ready.", null)
      SessionStore.INSTANCE.clearSession(ctx)
      true
    }

    // The callers allowlist: [{source, package, sha256, label}].
    AsyncFunction("setCallers") { list: List<Map<String, Any?>> ->
      val ctx = appContext.reactContext ?: throw CodedException("NO_CONTEXT", "The app is not ready.", null)
      // A missing or non-string field becomes "". Entries are then dropped when the package is
      // empty or the sha256 is not exactly 64 characters long, so a 32-character hash is dropped.
      // The characters themselves are not checked.
      val callers = list.map {
        CallerVerifier.AllowedCaller(
          (it["source"] as? String) ?: "",
          (it["package"] as? String) ?: "",
          (it["sha256"] as? String) ?: "",
          (it["label"] as? String) ?: ""
        )
      }.filter { it.pkg.isNotEmpty() && it.sha256.length == 64 }
      CallerVerifier.INSTANCE.saveCallers(ctx, callers)
      true
    }
    Function("callers") {
      val ctx = appContext.reactContext ?: throw CodedException("NO_CONTEXT", "The app is not ready.", null)
      CallerVerifier.INSTANCE.loadCallers(ctx).map {
        mapOf("source" to it.source, "package" to it.pkg, "sha256" to it.sha256, "label" to it.label)
      }
    }

    // Diagnostics.
    Function("status") {
      val ctx = appContext.reactContext ?: throw CodedException("NO_CONTEXT", "The app is not ready.", null)
      mapOf(
        "signedIn" to SessionStore.INSTANCE.hasSession(ctx),
        "queued" to DeliveryDatabase.obtain(ctx).countQueued(),
        "callers" to CallerVerifier.INSTANCE.loadCallers(ctx).size,
        "callersRefreshedTs" to CallerVerifier.INSTANCE.getRefreshedTs(ctx)
      )
    }
    AsyncFunction("recent") { limit: Int ->
      val ctx = appContext.reactContext ?: throw CodedException("NO_CONTEXT", "The app is not ready.", null)
      // The limit is clamped before the query, so 0 asks for 1 row and 500 asks for 200.
      DeliveryDatabase.obtain(ctx).getRecentRows(limit.coerceIn(1, 200)).map { recordToMap(it) }
    }
    AsyncFunction("flushNow") {
      val ctx = appContext.reactContext ?: throw CodedException("NO_CONTEXT", "The app is not ready.", null)
      val status = UploadWorker.pendingStatus(ctx)
      // An upload is enqueued only when rows are pending. The returned number is the count read
      // before enqueuing, not the count after the upload.
      if (status.remaining > 0) {
        UploadWorker.enqueueUpload(ctx)
      }
      status.remaining
    }
  }

  /**
   * Copies each row field under the same name so JS receives a plain map.
   */
  private fun recordToMap(r: DeliveryDatabase.DeliveryRow): Map<String, Any?> = mapOf(
    "id" to r.id,
    "source" to r.source,
    "transactionId" to r.transactionId,
    "callerPackage" to r.callerPackage,
    "unitId" to r.unitId,
    "productId" to r.productId,
    "volume" to r.volume,
    "volumeUnit" to r.volumeUnit,
    "volumeBasis" to r.volumeBasis,
    "ticketNumber" to r.ticketNumber,
    "completedAt" to r.completedAt,
    "receivedTs" to r.receivedTs,
    "state" to r.state,
    "attempts" to r.attempts,
    "lastAttemptTs" to r.lastAttemptTs,
    "lastError" to r.lastError,
    "uploadedTs" to r.uploadedTs,
    "receipt" to r.receipt,
    "serverStatus" to r.serverStatus,
    "serverCode" to r.serverCode,
    "serverMessage" to r.serverMessage,
    "shipmentId" to r.shipmentId,
    "docNumber" to r.docNumber,
    "remaining" to r.remaining
  )

  // Flatly convert a JSONObject → Bundle for sendEvent; other values are stored as strings.
  private fun jsonToBundle(obj: JSONObject): Bundle {
    val bundle = Bundle()
    obj.keys().forEach { key ->
      val value = obj.opt(key)
      // The null checks come first. A Long becomes a double, so values above 2^53 lose precision.
      // Nested objects and arrays fall through to toString and arrive in JS as JSON strings.
      when {
        value == null || value == JSONObject.NULL -> bundle.putString(key, null)
        value is String -> bundle.putString(key, value)
        value is Int -> bundle.putInt(key, value)
        value is Long -> bundle.putDouble(key, value.toDouble())
        value is Double -> bundle.putDouble(key, value)
        value is Boolean -> bundle.putBoolean(key, value)
        else -> bundle.putString(key, value.toString())
      }
    }
    return bundle
  }
}

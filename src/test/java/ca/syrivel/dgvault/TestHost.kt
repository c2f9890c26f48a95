/*
 * Prepares each Robolectric test with what a device would supply: the AndroidKeyStore provider,
 * the delivery content provider, a synchronous WorkManager and a fresh delivery database.
 * installCaller installs a signed calling package whose uid Binder reports, and can put it on the
 * allow list. call, delivery and statusServer give tests the provider, a valid payload and a local
 * server that answers with a chosen status. start comes first in every setup, because the other
 * helpers need the application it returns and the state it resets.
 */
package ca.syrivel.dgvault

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Bundle
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import ca.syrivel.intake.CallerVerifier
import ca.syrivel.intake.DeliveryDatabase
import ca.syrivel.intake.DeliveryProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.Security
import keystore.AndroidKeyStoreProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

/** What a device's platform does for the app and Robolectric does not; every app test starts here. */
object TestHost {
  const val AUTHORITY = "ca.syrivel.dgvault.deliveries"
  const val CALLER = "com.acme.producer"
  /** The allow list's source for CALLER: not its package, as the queue keys deliveries by source. */
  const val SOURCE = "acme-erp"
  /**
   * Binder reports this uid for incoming calls, and the package manager maps it back to CALLER.
   */
  private const val CALLER_UID = 10123
  private val signature = Signature("3082010a0282010100c0ffee")
  /**
   * The SHA-256 of the signing certificate as upper-case hex: the form the allow list stores and
   * ping reports.
   */
  val callerSha256 = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02X".format(it) }

  fun start(): MainApplication {
    // Each Robolectric sandbox has its own class loader, so the provider is installed anew.
    Security.removeProvider("AndroidKeyStore")
    // removeProvider comes first because Security.addProvider does nothing when a provider with
    // that name is already registered.
    Security.addProvider(AndroidKeyStoreProvider())
    val app = RuntimeEnvironment.getApplication() as MainApplication
    Robolectric.setupContentProvider(DeliveryProvider::class.java, AUTHORITY)
    // SynchronousExecutor runs work on the calling thread, so a test can check results as soon as
    // the work has run.
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    // The queue's singleton outlives a test's application; a new test starts on a new database.
    DeliveryDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.run {
      (get(null) as DeliveryDatabase?)?.close()
      set(null, null)
    }
    return app
  }

  /** Installs the calling app with its signing certificate; calls then come from its uid. */
  fun installCaller(allowed: Boolean) {
    val app = RuntimeEnvironment.getApplication()
    // The package, its uid and its signing certificate must all be known to the package manager,
    // so the provider can resolve the caller's package and hash.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
      packageName = CALLER
      applicationInfo = ApplicationInfo().apply { packageName = CALLER; uid = CALLER_UID }
      signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signature)) }
    })
    shadowOf(app.packageManager).setPackagesForUid(CALLER_UID, CALLER)
    // Binder.getCallingUid in the provider now returns this uid, even though the calls stay in the
    // test's own process.
    ShadowBinder.setCallingUid(CALLER_UID)
    // With allowed false the package is still installed but missing from the allow list, which
    // gives the caller_not_allowed path.
    if (allowed) CallerVerifier.INSTANCE.saveCallers(app, listOf(CallerVerifier.AllowedCaller(SOURCE, CALLER, callerSha256, "Acme")))
  }

  /**
   * Throws when the provider returns no Bundle, so a missing reply fails the test.
   */
  fun call(method: String, arg: String? = null): Bundle =
    RuntimeEnvironment.getApplication().contentResolver.call(Uri.parse("content://$AUTHORITY"), method, arg, null)!!

  /**
   * A payload that DeliveryParser accepts as it stands. Tests vary only transactionId and unitId.
   */
  fun delivery(transactionId: String, unitId: String = "U1"): String = JSONObject()
    .put("transactionId", transactionId).put("unitId", unitId).put("productId", "DSL")
    .put("volumeDelivered", 1250.5).put("volumeUnit", "L").put("volumeBasis", "NET")
    .put("completedAt", "2026-10-26T13:45:00-04:00").toString()

  /**
   * A server on 127.0.0.1 that answers each request with the HTTP status its path starts with
   * (/409/... gives 409) and {"code": "in_progress"}, after running onRequest.
   */
  fun statusServer(onRequest: () -> Unit = {}): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
      createContext("/") { exchange ->
        onRequest()
        val body = """{"code": "in_progress"}""".toByteArray()
        // Element 1 of "/409/x".split("/") is "409". A path with no number there makes toInt throw
        // in the handler.
        exchange.sendResponseHeaders(exchange.requestURI.path.split("/")[1].toInt(), body.size.toLong())
        exchange.responseBody.use { it.write(body) }
      }
      // The server is started before it is returned, so callers can read address.port at once.
      // Each test stops it with stop(0).
      start()
    }
}

/*
 * Drives DeliveryProvider through the content resolver as an installed calling app would, using
 * TestHost.call. ping reports the app, the session, the queue and the caller. submitDelivery
 * checks the caller against the allow list, parses the payload, stores it once per source and
 * transaction, enqueues the upload work and tells the JS side. getStatus reads a stored row back.
 * Refusals arrive as Bundles carrying a status and a code, not as exceptions.
 */
package ca.syrivel.intake

import androidx.work.WorkInfo
import androidx.work.WorkManager
import ca.syrivel.dgvault.MainActivity
import ca.syrivel.dgvault.MainApplication
import ca.syrivel.dgvault.TestHost
import ca.syrivel.dgvault.TestHost.call
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderTest {
  private lateinit var app: MainApplication

  @Before
  fun setUp() {
    app = TestHost.start()
  }

  @Test
  fun pingDescribesTheAppAndAnyCaller() {
    TestHost.installCaller(allowed = false)
    val ping = call("ping")
    assertEquals("ok", ping.getString("status"))
    assertTrue(ping.getBoolean("available"))
    assertEquals("ca.syrivel.dgvault", ping.getString("appPackage"))
    assertEquals("1.0.0 (1)", ping.getString("appVersion"))
    assertEquals(TestHost.AUTHORITY, ping.getString("authority"))
    assertFalse(ping.getBoolean("signedIn"))
    // The caller's package and hash are reported even when the caller is not allowed.
    assertFalse(ping.getBoolean("callerAllowed"))
    assertEquals(TestHost.CALLER, ping.getString("callerPackage"))
    assertEquals(TestHost.callerSha256, ping.getString("callerSha256"))
    assertEquals(0, ping.getInt("queued"))
    // This stays 0 until an allow list is saved. installCaller(true) below saves one, so the
    // second ping shows a positive time.
    assertEquals(0L, ping.getLong("callersRefreshedAt"))

    TestHost.installCaller(allowed = true)
    call("submitDelivery", TestHost.delivery("T-1"))
    val again = call("ping")
    assertTrue(again.getBoolean("callerAllowed"))
    assertEquals(1, again.getInt("queued"))
    assertTrue(again.getLong("callersRefreshedAt") > 0)
  }

  @Test
  fun submitStoresQueuesUploadAndTellsJs() {
    TestHost.installCaller(allowed = true)
    // The activity makes the host create the module, so the received event reaches
    // reactHost.events.
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val reply = call("submitDelivery", TestHost.delivery("T-1"))
    assertEquals("accepted", reply.getString("code"))
    assertTrue(reply.getLong("receiptId") > 0)
    // receivedAt is text, and only its first two digits are checked.
    assertTrue(reply.getString("receivedAt")!!.startsWith("20"))
    // Rows are looked up by the allow list's source, not by the caller package, which is stored as
    // a separate column.
    val row = DeliveryDatabase.obtain(app).findByTransaction(TestHost.SOURCE, "T-1")!!
    assertEquals(listOf(TestHost.CALLER, "queued", "1250.5"), listOf(row.callerPackage, row.state, row.volume))
    // Uploads are unique work under this name. The request waits ENQUEUED until its constraints
    // are met.
    val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("dgv-intake-upload").get()
    assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    val (event, body) = app.reactHost.events.single()
    assertEquals("onIntake", event)
    assertEquals(listOf("received", "T-1", "U1"), listOf(body!!.getString("kind"), body.getString("transactionId"), body.getString("unitId")))
  }

  @Test
  fun sameTransactionAgainIsADuplicateWithItsStoredState() {
    TestHost.installCaller(allowed = true)
    val first = call("submitDelivery", TestHost.delivery("T-1"))
    val dup = call("submitDelivery", TestHost.delivery("T-1"))
    assertEquals("duplicate", dup.getString("status"))
    // The duplicate reply carries the first receipt time and the stored state, and adds no second
    // row.
    assertEquals(first.getString("receivedAt"), dup.getString("firstReceivedAt"))
    assertEquals("queued", dup.getString("state"))
    assertEquals(1, DeliveryDatabase.obtain(app).countQueued())
  }

  @Test
  fun submitRejectsBadPayloadsStrangersAndUnknownMethods() {
    TestHost.installCaller(allowed = false)
    val stranger = call("submitDelivery", TestHost.delivery("T-1"))
    // A caller missing from the allow list is refused with caller_not_allowed, and nothing is
    // stored.
    assertEquals(listOf("rejected", "caller_not_allowed"), listOf(stranger.getString("status"), stranger.getString("code")))
    TestHost.installCaller(allowed = true)
    val empty = call("submitDelivery", TestHost.delivery("T-1", unitId = ""))
    // A field failure gives the code invalid_ plus the field name, and names the field itself.
    assertEquals(listOf("rejected", "invalid_unitId", "unitId"), listOf(empty.getString("status"), empty.getString("code"), empty.getString("field")))
    // Text that is not JSON gives invalid_message, which is not a field code. An unknown method
    // gives unknown_method.
    assertEquals("invalid_message", call("submitDelivery", "not json").getString("code"))
    assertEquals("unknown_method", call("deleteAll").getString("code"))
    // None of the refused submits left a queued row.
    assertEquals(0, DeliveryDatabase.obtain(app).countQueued())
  }

  @Test
  fun getStatusReportsTheStoredState() {
    TestHost.installCaller(allowed = true)
    call("submitDelivery", TestHost.delivery("T-1"))
    // The id is trimmed, so " T-1 " finds T-1.
    val status = call("getStatus", " T-1 ")
    assertEquals(listOf("ok", "queued", "T-1"), listOf(status.getString("status"), status.getString("state"), status.getString("transactionId")))
    assertEquals(0, status.getInt("attempts"))
    // An unknown id is answered with status unknown, not an error. A blank id gives
    // invalid_transactionId.
    assertEquals("unknown", call("getStatus", "T-2").getString("status"))
    assertEquals("invalid_transactionId", call("getStatus", "  ").getString("code"))
  }
}

/*
 * Runs the intake upload work against a local CompanyServer and checks what each outcome leaves in
 * the delivery rows. Deliveries enter through the provider, and the session is set through the
 * module's configure. runUploads stands in for the device's scheduler, so a run that enqueues
 * another is run as well. The tests cover success, a malformed row, a refused token, a server
 * still deciding, a network error, no session, and flushNow.
 */
package ca.syrivel.intake

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import ca.syrivel.dgvault.MainActivity
import ca.syrivel.dgvault.MainApplication
import ca.syrivel.dgvault.TestHost
import ca.syrivel.dgvault.TestHost.call
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.CompanyServer

@RunWith(RobolectricTestRunner::class)
class UploadTest {
  private lateinit var app: MainApplication
  private val server = CompanyServer(0, "driver-token")
  private val base = "http://127.0.0.1:${server.port}"

  @Before
  fun setUp() {
    // Order matters: start resets the state, the allowed caller lets submits through, and the
    // activity creates the module that configure and events need.
    app = TestHost.start()
    TestHost.installCaller(allowed = true)
    Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  @After
  fun tearDown() = server.close()

  private fun js(function: String, vararg args: Any?) = app.reactHost.call("DeliveryIntake", function, *args)

  private fun uploads() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("dgv-intake-upload").get()

  /** The device's scheduler: each enqueued upload run gets its constraints met once; gives their states in run order. */
  private fun runUploads(): List<WorkInfo.State> {
    val met = LinkedHashSet<java.util.UUID>()
    while (true) {
      // Each id is met at most once, so a run that asks to retry stays ENQUEUED and ends the loop
      // instead of running forever.
      val next = uploads().firstOrNull { it.state == WorkInfo.State.ENQUEUED && it.id !in met }
        ?: return met.map { id -> uploads().single { it.id == id }.state }
      met.add(next.id)
      WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(next.id)
    }
  }

  /** Signs in from the JS side and lets the upload run that this enqueues finish on the empty queue. */
  private fun signIn(apiBase: String, token: String) {
    js("configure", apiBase, token, "")
    // Running it here keeps that run out of the results of the test's own runUploads call.
    runUploads()
  }

  private fun submit(vararg transactionIds: String) = transactionIds.forEach { call("submitDelivery", TestHost.delivery(it)) }

  /**
   * Rows are keyed by source and transaction id; !! fails the test when the row is missing.
   */
  private fun row(transactionId: String) = DeliveryDatabase.obtain(app).findByTransaction(TestHost.SOURCE, transactionId)!!

  @Test
  fun submittedDeliveryIsUploadedOnceSignedIn() {
    submit("T-1")
    js("configure", base, "driver-token", "2.1.0")
    // By now the submit and configure have each left a run, and both succeed.
    assertEquals(listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED), runUploads())
    // The server's receipt and document number are written back into the row.
    assertEquals(listOf("uploaded", 1L, "DG-000001"), row("T-1").let { listOf(it.state, it.receipt, it.docNumber) })
    val status = call("getStatus", "T-1")
    assertEquals(listOf("uploaded", "recorded"), listOf(status.getString("state"), status.getString("serverStatus")))
    // The server keys deliveries as source/transactionId. It receives the caller package, the
    // session's app version and the original payload.
    val sent = server.deliveries.getValue("${TestHost.SOURCE}/T-1")
    assertEquals(listOf(TestHost.CALLER, "2.1.0", "U1"), listOf(sent.getString("callerPackage"), sent.getString("appVersion"), sent.getJSONObject("payload").getString("unitId")))
    // A successful upload also sends an uploaded event with the server's status to the JS side.
    val uploaded = app.reactHost.events.map { it.second!! }.single { it.getString("kind") == "uploaded" }
    assertEquals(listOf("T-1", "recorded"), listOf(uploaded.getString("transactionId"), uploaded.getString("status")))
  }

  @Test
  fun malformedRowIsRejectedAndTheRunGoesOn() {
    signIn(base, "driver-token")
    submit("T-1", "T-2")
    // Writes over T-1's stored payload directly in SQLite, so the upload cannot read it back.
    DeliveryDatabase.obtain(app).writableDatabase.execSQL("UPDATE deliveries SET payload = ? WHERE transaction_id = ?", arrayOf("not json", "T-1"))
    assertEquals(listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED), runUploads())
    // The bad row is closed as uploaded with rejected and invalid_payload, and T-2 is still sent
    // in the same run.
    assertEquals(listOf("uploaded", "rejected", "invalid_payload"), row("T-1").let { listOf(it.state, it.serverStatus, it.serverCode) })
    assertEquals("recorded", row("T-2").serverStatus)
  }

  @Test
  fun refusedTokenStopsWithoutRetry() {
    signIn(base, "old-token")
    submit("T-1")
    // A refused token ends the run as SUCCEEDED, so no retry is scheduled. The row stays queued
    // with one attempt and the 401 text.
    assertEquals(WorkInfo.State.SUCCEEDED, runUploads().single())
    assertEquals(listOf("queued", 1, "http 401: unauthorized"), row("T-1").let { listOf(it.state, it.attempts, it.lastError) })
    assertTrue(server.deliveries.isEmpty())
  }

  @Test
  fun serverStillDecidingStopsTheRunAndRetries() {
    val deciding = TestHost.statusServer()
    // The /409 prefix makes the status server answer 409 to every upload.
    signIn("http://127.0.0.1:${deciding.address.port}/409", "driver-token")
    submit("T-1", "T-2")
    // The run asks to retry and stays ENQUEUED, and runUploads meets it only once.
    assertEquals(listOf(WorkInfo.State.ENQUEUED), runUploads())
    deciding.stop(0)
    assertEquals(listOf("queued", 1, "server still deciding"), row("T-1").let { listOf(it.state, it.attempts, it.lastError) })
    // The run stopped at T-1, so T-2 was never tried.
    assertEquals(0, row("T-2").attempts)
  }

  @Test
  fun networkErrorRetries() {
    // A closed server's port gives a refused connection, which counts as no network.
    signIn("http://127.0.0.1:${CompanyServer(0, "x").use { it.port }}", "driver-token")
    submit("T-1")
    assertEquals(WorkInfo.State.ENQUEUED, runUploads().single())
    assertEquals(listOf("queued", 1, "no network"), row("T-1").let { listOf(it.state, it.attempts, it.lastError) })
  }

  @Test
  fun withoutSessionNothingIsSent() {
    submit("T-1")
    // Without a session the run succeeds without sending, and attempts stay at 0.
    assertEquals(listOf(WorkInfo.State.SUCCEEDED), runUploads())
    assertEquals(listOf("queued", 0), row("T-1").let { listOf(it.state, it.attempts) })
  }

  @Test
  fun flushNowReportsTheQueueAndEnqueuesWhenRowsRemain() {
    // flushNow returns the queued count and enqueues nothing while the queue is empty.
    assertEquals(0, js("flushNow"))
    assertTrue(uploads().isEmpty())
    val caller = CallerVerifier.VerifiedCaller(TestHost.SOURCE, TestHost.CALLER, TestHost.callerSha256)
    // Inserted straight into the database, so no upload is enqueued until flushNow.
    for (id in listOf("T-1", "T-2")) DeliveryDatabase.obtain(app).insertDelivery(caller, DeliveryParser.INSTANCE.parse(TestHost.delivery(id)), 1L)
    assertEquals(2, js("flushNow"))
    assertEquals(WorkInfo.State.ENQUEUED, uploads().single().state)
  }
}

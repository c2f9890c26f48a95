/*
 * Checks Outbox, a queue of events and reports held per app and keyed by name, against a local
 * CompanyServer. flush sends the items, removes those the server took or can never take, and
 * returns how many remain. The test also checks that ChannelFactory builds a notification channel
 * that NotificationManager stores with its importance.
 */
package ca.syrivel.collision

import android.app.NotificationManager
import ca.syrivel.dgvault.TestHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.CompanyServer

@RunWith(RobolectricTestRunner::class)
class OutboxTest {
  private val app = TestHost.start()
  /**
   * Port 0 lets the system pick a free port, which base reads back. The second argument is the
   * token the server accepts, as the old-token flush below shows.
   */
  private val server = CompanyServer(0, "driver-token")
  private val base = "http://127.0.0.1:${server.port}"

  @After
  fun tearDown() = server.close()

  @Test
  fun flushSendsEventsAndReportsToTheServer() {
    Outbox.add(app, "event", "e1", JSONObject().put("type", "impact").put("g", 5.5))
    Outbox.add(app, "report", "r1", JSONObject().put("reason", "stopped_after_impact"))
    assertEquals(0, Outbox.flush(app, base, "driver-token", "2.1.0"))
    assertEquals("impact", server.events.single().getString("type"))
    assertEquals("stopped_after_impact", server.reports.single().getString("reason"))
    assertEquals(0, Outbox.size(app))
  }

  @Test
  fun addDedupesByKeyMovesItLastAndKeepsTheNewest500() {
    // The range 0..500 adds 501 distinct keys, one more than the 500 kept, so k0 is dropped.
    // Re-adding k1 then removes its old copy and appends the new one, so the size stays 500.
    for (i in 0..500) Outbox.add(app, "event", "k$i", JSONObject().put("n", i))
    Outbox.add(app, "event", "k1", JSONObject().put("n", -1))
    assertEquals(500, Outbox.size(app))
    Outbox.flush(app, base, "driver-token", "")
    // Traced order on the server: k0 was dropped and k1 moved, so index 0 is k2 (n = 2), index 498
    // is k500 and index 499 is the re-added k1 with n = -1.
    assertEquals(listOf(2, 500, -1), listOf(0, 498, 499).map { server.events[it].getInt("n") })
  }

  @Test
  fun flushRemovesOnlyWhatTheServerTookOrCanNeverTake() {
    val statusServer = TestHost.statusServer()
    val status = "http://127.0.0.1:${statusServer.address.port}"
    // Opening and then closing a server yields a port nothing listens on, so the last flush cannot
    // connect.
    val closedPort = CompanyServer(0, "x").use { it.port }
    // Each pass re-adds r1, which replaces the same key. Replies 400, 403 and 404 remove it. A 500
    // reply and a refused connection keep it, so one report is left.
    val left = listOf("$status/400", "$status/403", "$status/404", "$status/500", "http://127.0.0.1:$closedPort")
      .map { apiBase ->
        Outbox.add(app, "report", "r1", JSONObject())
        Outbox.flush(app, apiBase, "driver-token", "")
      }
    statusServer.stop(0)
    assertEquals(listOf(0, 0, 0, 1, 1), left)
    // A token the server does not accept also leaves the report queued.
    assertEquals(1, Outbox.flush(app, base, "old-token", ""))
  }

  @Test
  fun itemReAddedWithANewBodyDuringFlushStays() {
    Outbox.add(app, "event", "e1", JSONObject().put("n", 1))
    // The hook re-adds e1 with a new body while the flush is still sending the old one. The 200
    // reply then must not remove the newer copy.
    val status = TestHost.statusServer { Outbox.add(app, "event", "e1", JSONObject().put("n", 2)) }
    assertEquals(1, Outbox.flush(app, "http://127.0.0.1:${status.address.port}/200", "driver-token", ""))
    status.stop(0)
    Outbox.flush(app, base, "driver-token", "")
    assertEquals(2, server.events.single().getInt("n"))
  }

  @Test
  fun channelFactoryMakesAChannelNotificationManagerAccepts() {
    val manager = app.getSystemService(NotificationManager::class.java)!!
    manager.createNotificationChannel(ChannelFactory.create("dgv-alarm", "Accident alarm", NotificationManager.IMPORTANCE_HIGH))
    assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("dgv-alarm").importance)
  }
}

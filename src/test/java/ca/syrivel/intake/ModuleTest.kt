/*
 * Calls IntakeModule's functions by name through the React host, as the JS side would.
 * MainActivity is started first so that loading its component creates the module. The tests cover
 * the caller allow list, the session saved encrypted in SharedPreferences, the status and recent
 * queries, and the authority and isSupported constants.
 */
package ca.syrivel.intake

import ca.syrivel.dgvault.MainActivity
import ca.syrivel.dgvault.MainApplication
import ca.syrivel.dgvault.TestHost
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** IntakeModule as the JS side calls it, through the host, by function name. */
@RunWith(RobolectricTestRunner::class)
class ModuleTest {
  private lateinit var app: MainApplication

  @Before
  fun setUp() {
    app = TestHost.start()
    // Without this the host has created no modules, and js would find no DeliveryIntake module.
    Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  private fun js(function: String, vararg args: Any?) = app.reactHost.call("DeliveryIntake", function, *args)

  @Test
  fun setCallersKeepsCompleteEntriesOnly() {
    val hash = "ab".repeat(32)
    // Only the first entry is kept. The second has no package, and the third's sha256 "AB:CD" is
    // refused, while 64 hex digits are kept in upper case.
    js("setCallers", listOf(
      mapOf("source" to "erp", "package" to "com.a", "sha256" to hash, "label" to "A"),
      mapOf("source" to "erp", "sha256" to hash),
      mapOf("source" to "erp", "package" to "com.c", "sha256" to "AB:CD"),
    ))
    assertEquals(listOf(mapOf("source" to "erp", "package" to "com.a", "sha256" to hash.uppercase(), "label" to "A")), js("callers"))
    // The status count follows the entries kept, not the entries sent.
    assertEquals(1, (js("status") as Map<*, *>)["callers"])
  }

  @Test
  fun configureSavesTheSessionEncryptedAndClearForgetsIt() {
    assertEquals(true, js("configure", "https://dgv.example", "secret-token", "2.1.0"))
    val stored = app.getSharedPreferences("dgv_intake_session", 0).getString("token", null)!!
    // The stored token is encoded, so the plain token never appears in it, yet loadSession returns
    // it decoded.
    assertFalse(stored.contains("secret-token"))
    assertEquals(SessionStore.Session("https://dgv.example", "secret-token", "2.1.0"), SessionStore.INSTANCE.loadSession(app))
    assertEquals(true, (js("status") as Map<*, *>)["signedIn"])
    js("clear")
    assertEquals(false, (js("status") as Map<*, *>)["signedIn"])
    // A blank API base and an empty token each throw CodedException with code BAD_CONFIG.
    for ((apiBase, token) in listOf(" " to "t", "https://dgv.example" to "")) {
      try {
        js("configure", apiBase, token, "")
        fail("configured with '$apiBase' and '$token'")
      } catch (e: CodedException) {
        assertEquals("BAD_CONFIG", e.code)
      }
    }
  }

  @Test
  fun statusRecentAndConstants() {
    val db = DeliveryDatabase.obtain(app)
    val caller = CallerVerifier.VerifiedCaller("erp", "com.a", "AB")
    // 201 rows with timestamps 1 to 201, so T-201 is the newest. Direct inserts leave the caller
    // count at 0 and its refresh time at 0.
    for (i in 1..201) db.insertDelivery(caller, DeliveryParser.INSTANCE.parse(TestHost.delivery("T-$i")), i.toLong())
    val status = js("status") as Map<*, *>
    assertEquals(listOf(false, 201, 0, 0L), listOf(status["signedIn"], status["queued"], status["callers"], status["callersRefreshedTs"]))
    val recent = js("recent", 2) as List<*>
    assertEquals(listOf("T-201", "T-200"), recent.map { (it as Map<*, *>)["transactionId"] })
    assertEquals("queued", (recent[0] as Map<*, *>)["state"])
    // recent clamps its count: 0 gives 1 row and 500 gives 200.
    assertEquals(1, (js("recent", 0) as List<*>).size)
    assertEquals(200, (js("recent", 500) as List<*>).size)
    assertEquals(TestHost.AUTHORITY, js("authority"))
    assertEquals(true, js("isSupported"))
  }
}

/*
 * Checks DeliveryParser.parse on JSON payloads: how it normalises accepted fields, and which field
 * and reason it gives for each input it refuses. payload builds a valid delivery and applies
 * changes to it, so each case breaks one field. rejects asserts that parse throws
 * DeliveryException naming that field, with a reason containing the given text.
 */
package ca.syrivel.intake

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class DeliveryParserTest {
  private fun payload(vararg changes: Pair<String, Any?>): String {
    val json = JSONObject()
      .put("transactionId", "T-1").put("unitId", "U1").put("productId", "DSL")
      .put("volumeDelivered", "1250.50").put("volumeUnit", "l").put("volumeBasis", "net")
      .put("completedAt", "2026-10-26T13:45:00-04:00")
    // A null value removes the key instead of storing JSON null, so null cases test a missing
    // field.
    for ((key, value) in changes) if (value == null) json.remove(key) else json.put(key, value)
    return json.toString()
  }

  @Test
  fun parsesAndNormalisesADelivery() {
    // Traced: the number 4711 becomes "4711", "007" loses its leading zeros to "7", "l" becomes L,
    // "corrected" is read as NET, and " 88 " is trimmed to "88".
    val d = DeliveryParser.INSTANCE.parse(payload("transactionId" to 4711, "volumeDelivered" to "007", "volumeBasis" to "corrected", "ticketNumber" to " 88 "))
    assertEquals(listOf("4711", "U1", "DSL", "7", "L", "NET", "88"),
      listOf(d.transactionId, d.unitId, d.productId, d.volumeDelivered, d.volumeUnit, d.volumeBasis, d.ticketNumber))
    // 1250.5004 comes out as 1250.5. The volume keeps at most three decimals, and trailing zeros
    // are dropped.
    assertEquals("1250.5", DeliveryParser.INSTANCE.parse(payload("volumeDelivered" to 1250.5004)).volumeDelivered)
  }

  private fun rejects(input: String?, field: String, reason: String) {
    try {
      DeliveryParser.INSTANCE.parse(input)
      fail("accepted $input")
    } catch (e: DeliveryParser.DeliveryException) {
      // The input is the assertion message, so a failure shows which payload was misjudged.
      assertEquals(input, field, e.field)
      assertTrue("$input: ${e.reason}", e.reason.contains(reason))
    }
  }

  @Test
  fun rejectsTheInputAsAWhole() {
    // Blank text and a JSON array are both refused for the whole input, with an empty field name.
    rejects(" ", "", "JSON object")
    rejects("[1]", "", "JSON object")
    // A schema of 0 is not positive, and 2 is newer than the parser accepts. A missing schema
    // passes, since the base payload has none.
    rejects(payload("schema" to 0), "schema", "positive")
    rejects(payload("schema" to 2), "schema", "newer")
  }

  @Test
  fun rejectsTheIdentifiers() {
    rejects(payload("transactionId" to null), "transactionId", "required")
    // A leading dash is refused with the same reason as 129 characters, so 128 is the longest id
    // allowed.
    rejects(payload("transactionId" to "-x"), "transactionId", "up to 128")
    rejects(payload("transactionId" to "x".repeat(129)), "transactionId", "up to 128")
    rejects(payload("unitId" to JSONObject()), "unitId", "must be a string")
    rejects(payload("productId" to "p".repeat(65)), "productId", "up to 64")
  }

  @Test
  fun rejectsTheVolume() {
    // 0.0004 reduces to zero at three decimals, so it fails the greater-than-zero rule.
    rejects(payload("volumeDelivered" to 0.0004), "volumeDelivered", "greater than zero")
    rejects(payload("volumeDelivered" to "-5"), "volumeDelivered", "no separators")
    // A negative string and a missing volume both fail the format rule before any range check.
    rejects(payload("volumeDelivered" to null), "volumeDelivered", "no separators")
    rejects(payload("volumeDelivered" to "1000000.001"), "volumeDelivered", "at most 1000000")
    // Exactly 1000000 is accepted while 1000000.001 is not, so the upper bound is inclusive.
    assertEquals("1000000", DeliveryParser.INSTANCE.parse(payload("volumeDelivered" to 1000000)).volumeDelivered)
    rejects(payload("volumeUnit" to "litres-15C"), "volumeUnit", "up to 8")
    rejects(payload("volumeBasis" to "gross-ish"), "volumeBasis", "GROSS or NET")
  }

  @Test
  fun rejectsTicketAndTime() {
    rejects(payload("ticketNumber" to "t".repeat(65)), "ticketNumber", "up to 64")
    rejects(payload("completedAt" to null), "completedAt", "required")
    rejects(payload("completedAt" to "2026-10-26T13:45:00"), "completedAt", "offset")
  }
}

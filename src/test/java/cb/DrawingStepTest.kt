/*
 * Checks the two reversing steps on a mutable list of ops. An enabled step reverses all or part of
 * the list in place, and a disabled one leaves the list as it is.
 */
package cb

import org.junit.Assert.assertEquals
import org.junit.Test

class DrawingStepTest {
  @Test
  fun fullReverseIsOnByDefaultAndCanBeSwitched() {
    val step = FullReverseStep()
    val ops = mutableListOf("a", "b", "c")
    step.apply(ops)
    assertEquals(listOf("c", "b", "a"), ops)
    step.disable()
    step.apply(ops)
    assertEquals(listOf("c", "b", "a"), ops)
    step.enable()
    step.apply(ops)
    assertEquals(listOf("a", "b", "c"), ops)
  }

  @Test
  fun partialReverseTurnsTheTailFromItsStart() {
    val ops = mutableListOf("a", "b", "c", "d")
    // Reversing from index 1 to the end turns a,b,c,d into a,d,c,b. From index 3 the tail has one
    // element, so nothing changes.
    PartialReverseStep(1).apply(ops)
    assertEquals(listOf("a", "d", "c", "b"), ops)
    PartialReverseStep(3).apply(ops)
    assertEquals(listOf("a", "d", "c", "b"), ops)
    val off = PartialReverseStep(0).also { it.disable() }
    off.apply(ops)
    assertEquals(listOf("a", "d", "c", "b"), ops)
  }
}

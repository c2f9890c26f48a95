/*
 * Checks that Judge.judge with default Settings gives the expected verdict and reason for each
 * collision case. Every case comes from one baseline, and each changes only one or two fields, so
 * the changed fields alone decide which rule fires.
 */
package ca.syrivel.collision

import org.junit.Assert.assertEquals
import org.junit.Test

class JudgeTest {
  /**
   * Baseline: peak 5.0, before 50.0, after 0.0, stopped 10.0, deg 0.0, GPS on. With default
   * Settings this baseline alone is judged stopped_after_impact.
   */
  private fun m(peak: Double? = 5.0, before: Double? = 50.0, after: Double? = 0.0, stopped: Double? = 10.0, deg: Double? = 0.0, gps: Boolean = true) =
    Measurements(peak, before, after, stopped, deg, gps)

  @Test
  fun eachRuleGivesItsVerdict() {
    // The table pins these boundaries. A peak of 3.9 is below the alarm but 5.0 is not. A before
    // of 9.9 is too slow but 10.0 passes. With stopped missing, a peak of 6.0 counts as large but
    // 5.0 does not. A missing before is judged like GPS being off.
    val cases = listOf(
      m(peak = null) to Verdict(false, "impact_below_alarm"),
      m(peak = 3.9) to Verdict(false, "impact_below_alarm"),
      m(before = 9.9) to Verdict(false, "too_slow_before"),
      m(deg = 60.0) to Verdict(true, "stopped_and_rolled"),
      m(before = 10.0, after = null) to Verdict(true, "stopped_after_impact"),
      m(after = 20.0, deg = 90.0) to Verdict(false, "orientation_changed_kept_moving"),
      m(stopped = 2.0, deg = null) to Verdict(false, "kept_moving"),
      m(stopped = null, deg = 70.0) to Verdict(true, "gps_lost_rollover"),
      m(stopped = null, peak = 6.0) to Verdict(true, "gps_lost_large_impact"),
      m(stopped = null) to Verdict(false, "gps_lost_small_impact"),
      m(gps = false, deg = 60.0) to Verdict(true, "no_gps_rollover"),
      m(before = null, peak = 7.0) to Verdict(true, "no_gps_large_impact"),
      m(gps = false) to Verdict(false, "no_gps_small_impact"),
    )
    // The input's toString is the failure message, so a failing case names its measurements.
    for ((input, verdict) in cases) assertEquals(input.toString(), verdict, Judge.judge(input, Settings()))
  }
}

package ca.syrivel.collision

/**
 * The collision decision in one pure function, free of Android.
 * Returns a verdict with an alarm flag and a reason code.
 */
object Judge {
    fun judge(m: Measurements, s: Settings): Verdict {
        // A missing peak counts as 0.0, so it stops at the alarm check unless alarmG is 0 or
        // below.
        val peak = m.peakG ?: 0.0
        if (peak < s.alarmG) return Verdict(false, "impact_below_alarm")
        // A null orientation never counts as a roll; the threshold is inclusive.
        val rolled = m.orientationDeg != null && m.orientationDeg >= s.rollDeg

        val usableGps = m.gpsOk && m.speedBeforeKmh != null
        if (usableGps) {
            // A speed exactly at minSpeedKmh passes.
            if (m.speedBeforeKmh!! < s.minSpeedKmh) {
                return Verdict(false, "too_slow_before")
            }
            if (m.stoppedSecs != null) {
                // A missing after-speed counts as 0 km/h, so duration alone decides: stopSecs 10,
                // stoppedSecs 12, no speedAfter gives stopped.
                val stopped = m.stoppedSecs >= s.stopSecs &&
                    (m.speedAfterKmh ?: 0.0) <= s.stopKmh
                if (stopped && rolled) return Verdict(true, "stopped_and_rolled")
                if (stopped) return Verdict(true, "stopped_after_impact")
                if (rolled) return Verdict(false, "orientation_changed_kept_moving")
                return Verdict(false, "kept_moving")
            }
            // GPS lost after the impact: a rollover or a large enough hit
            // trips the alarm; a small jolt does not.
            if (rolled) return Verdict(true, "gps_lost_rollover")
            if (peak >= s.noGpsAlarmG) return Verdict(true, "gps_lost_large_impact")
            return Verdict(false, "gps_lost_small_impact")
        }

        // No usable GPS -> decide on g + orientation alone.
        if (rolled) return Verdict(true, "no_gps_rollover")
        if (peak >= s.noGpsAlarmG) return Verdict(true, "no_gps_large_impact")
        return Verdict(false, "no_gps_small_impact")
    }
}

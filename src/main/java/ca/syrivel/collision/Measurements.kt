package ca.syrivel.collision

/** Measurements gathered over one monitoring window. */
data class Measurements(
    val peakG: Double?,
    val speedBeforeKmh: Double?,
    val speedAfterKmh: Double?,
    val stoppedSecs: Double?,
    val orientationDeg: Double?,
    val gpsOk: Boolean,
)

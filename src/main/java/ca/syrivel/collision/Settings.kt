package ca.syrivel.collision

// Alarm thresholds and timings.
data class Settings(
    val logG: Double = 2.0,          // g — logging threshold
    val alarmG: Double = 4.0,        // g — alarm threshold
    val minSpeedKmh: Double = 10.0,  // km/h — minimum speed
    val stopKmh: Double = 5.0,       // km/h — stop speed
    val stopSecs: Double = 8.0,      // s — stop duration
    val rollDeg: Double = 60.0,      // deg — roll angle
    val noGpsAlarmG: Double = 6.0,   // g — alarm threshold without GPS
    val observeSecs: Double = 15.0,  // s — observation window
    val cooldownSecs: Double = 30.0, // s — cooldown
    val alarmSeconds: Double = 30.0, // s — alarm duration
)

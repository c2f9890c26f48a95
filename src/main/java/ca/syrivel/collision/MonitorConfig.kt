package ca.syrivel.collision

/** Server-delivered configuration. */
data class MonitorConfig(
    val apiBase: String,
    val token: String,
    val alarm: Boolean,
    val settings: Settings,
    val shipmentId: String,
    val unit: String,
    val appVersion: String,
    val text: Map<String, String>,
)

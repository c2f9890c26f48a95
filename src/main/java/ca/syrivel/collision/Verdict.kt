package ca.syrivel.collision

// Outcome of judging an incident: whether it would raise the alarm, and why.
data class Verdict(
    val wouldAlarm: Boolean,
    val reason: String,
)

package ca.syrivel.intake

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import org.json.JSONObject

/**
 * Delivery intake over a `ContentProvider.call()` bundle API.
 *
 * Authority: <applicationId> + ".deliveries"
 *
 * `ping` is open to any caller; `submitDelivery` and `getStatus` are served only to
 * callers that the caller verifier accepts.
 */
class DeliveryProvider : ContentProvider() {
    /**
     * Nothing is opened here; the database is obtained per call through DeliveryDatabase.obtain.
     */
    override fun onCreate(): Boolean = true

    // Intentionally unsupported. There is no ad-hoc query surface on this API.
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    /**
     * Writes through the table API do nothing; deliveries enter only through call().
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    /** The only entry point: dispatches ping, submitDelivery and getStatus. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Without a context nothing can be checked, so the caller is told to retry.
        val ctx = context ?: return reply("retry", "not_ready", "DG Vault is not ready. Try again.")
        // Caller identity from the binder; the package name may be unavailable.
        val uid = Binder.getCallingUid()
        // If reading callingPackage throws, the verifier is given null and must decide from the
        // uid alone.
        val pkg = try {
            callingPackage
        } catch (e: Exception) {
            null
        }

        // Tells the producer who it is and whether that caller is allowed, so it can
        // be registered when it is not.
        if (method == M_PING) {
            val caller = CallerVerifier.INSTANCE.describeCaller(ctx, uid, pkg)
            return reply("ok", "ok", "DG Vault delivery intake is available.") {
                it.putBoolean("available", true)
                it.putString("appPackage", ctx.packageName)
                it.putString("appVersion", appVersion(ctx))
                it.putString("authority", ctx.packageName + ".deliveries")
                it.putBoolean("signedIn", SessionStore.INSTANCE.hasSession(ctx))
                // The part that matters for onboarding.
                it.putBoolean("callerAllowed", caller.optBoolean("allowed", false))
                val registered = caller.optJSONArray("sha256")
                // With no array the range is empty, so the `!!` is never reached and the result is
                // "".
                val regList = (0 until (registered?.length() ?: 0))
                    .joinToString(",") { i -> registered!!.getString(i) }
                it.putString("callerPackage", caller.optString("package", ""))
                it.putString("callerSha256", regList)
                it.putInt("queued", DeliveryDatabase.obtain(ctx).countQueued())
                it.putLong("callersRefreshedAt", CallerVerifier.INSTANCE.getRefreshedTs(ctx))
            }
        }

        // Only verified callers get past this point.
        val deliveryCaller = CallerVerifier.INSTANCE.findVerifiedCaller(ctx, uid, pkg)
            ?: return reply(
                "rejected",
                "caller_not_allowed",
                "This program is not registered with DG Vault for this company. " +
                    "Send Acme Systems the package name and signing certificate SHA-256 (see ping).",
            ) { it.putString("callerPackage", pkg ?: "") }

        // Ping has already returned, so it never reaches this `when`. Unverified callers get
        // caller_not_allowed even for unknown method names.
        return when (method) {
            M_SUBMIT -> submit(ctx, deliveryCaller, arg)
            M_STATUS -> status(ctx, deliveryCaller, arg)
            else -> reply("rejected", "unknown_method", "Methods: ping, submitDelivery, getStatus.")
        }
    }

    /** Stores a delivery from a verified caller and schedules the upload. */
    private fun submit(ctx: Context, caller: CallerVerifier.VerifiedCaller, arg: String?): Bundle {
        val delivery = try {
            DeliveryParser.INSTANCE.parse(arg)
        } catch (e: DeliveryParser.DeliveryException) {
            // An empty field gives the code "invalid_message"; a field "volume" gives
            // "invalid_volume".
            return reply("rejected", "invalid_${e.field.ifEmpty { "message" }}", e.reason) {
                it.putString("field", e.field)
            }
        }

        // One timestamp is used for the stored receivedTs, the pruning cutoff and receivedAt, so
        // they agree.
        val now = System.currentTimeMillis()
        val db = DeliveryDatabase.obtain(ctx)
        val storedId = try {
            db.insertDelivery(caller, delivery, now)
        } catch (e: Exception) {
            // Refusing loudly, not pretending a failed write was received.
            return reply(
                "retry", "storage_error",
                "DG Vault could not store the delivery (${e.message ?: "unknown"}). Keep it and try again.",
            )
        }

        // A null id means the insert stored nothing; the code treats this as a duplicate, keyed by
        // caller source plus transactionId.
        if (storedId == null) {
            // Same transactionId from the same source is not stored twice.
            val existing = db.findByTransaction(caller.source, delivery.transactionId)
            // If the lookup finds no row, the message omits the time and only transactionId and
            // signedIn are added.
            val when_ = existing?.let { " at " + formatTimestamp(it.receivedTs) } ?: ""
            return reply(
                DUPLICATE, "duplicate",
                "Transaction ${delivery.transactionId} was already received$when_. " +
                    "It will not be deducted again.",
            ) {
                it.putString("transactionId", delivery.transactionId)
                // The same per-transaction status fields getStatus emits.
                existing?.let { prev ->
                    it.putString("firstReceivedAt", formatTimestamp(prev.receivedTs))
                    it.putString("state", prev.state)
                    it.putString("serverStatus", prev.serverStatus)
                    it.putString("serverCode", prev.serverCode)
                    it.putString("serverMessage", prev.serverMessage)
                    it.putString("docNumber", prev.docNumber)
                    it.putString("remaining", prev.remaining)
                }
                it.putBoolean("signedIn", SessionStore.INSTANCE.hasSession(ctx))
            }
        }

        // Prune old uploaded rows; a failure here does not affect the accepted delivery.
        try {
            // Pruning runs only after a new delivery is stored, never on duplicates or rejects.
            db.deleteOldUploaded(now)
        } catch (e: Exception) {
        }

        // Scheduled only for newly stored rows; a duplicate does not trigger another upload.
        UploadWorker.enqueueUpload(ctx)

        // Announce the received delivery with its routing and quantity identifiers.
        val p = JSONObject()
            .put("transactionId", delivery.transactionId)
            .put("unitId", delivery.unitId)
            .put("productId", delivery.productId)
            .put("volume", delivery.volumeDelivered)
            .put("volumeUnit", delivery.volumeUnit)
        EventBridge.INSTANCE.dispatch("received", p)

        return reply(
            ACCEPTED, "accepted",
            "Delivery ${delivery.transactionId} received by DG Vault" +
                if (SessionStore.INSTANCE.hasSession(ctx)) "."
                else ". No driver is signed in on this tablet; it uploads after sign-in.",
        ) {
            it.putString("transactionId", delivery.transactionId)
            it.putString("receivedAt", formatTimestamp(now))
            // storedId is non-null here because the null case returned above.
            it.putLong("receiptId", storedId)
            it.putBoolean("signedIn", SessionStore.INSTANCE.hasSession(ctx))
        }
    }

    /** Reports the stored state of a transaction. */
    private fun status(ctx: Context, caller: CallerVerifier.VerifiedCaller, arg: String?): Bundle {
        val txId = arg?.trim() ?: ""
        // A null, empty or whitespace-only argument is rejected before any lookup.
        if (txId.isEmpty()) return reply("rejected", "invalid_transactionId", "Pass the transactionId as the argument.")
        // The lookup is scoped to the caller's source, so a caller never sees another source's
        // transaction with the same id.
        val record = DeliveryDatabase.obtain(ctx).findByTransaction(caller.source, txId)
            ?: return reply(
                "unknown", "unknown",
                "Transaction $txId has not been received by this tablet.",
            ) { it.putString("transactionId", txId) }
        // Every state other than "queued" is reported as uploaded.
        val msg = when (record.state) {
            "queued" -> "Received, waiting to upload."
            else -> "Uploaded: " + record.serverStatus +
                if (record.serverMessage.isNotEmpty()) ", " + record.serverMessage else ""
        }
        return reply("ok", "ok", msg) {
            it.putString("transactionId", txId)
            it.putString("receivedAt", formatTimestamp(record.receivedTs))
            it.putString("state", record.state)
            it.putInt("attempts", record.attempts)
            it.putString("lastError", record.lastError)
            it.putString("serverStatus", record.serverStatus)
            it.putString("serverCode", record.serverCode)
            it.putString("serverMessage", record.serverMessage)
            it.putString("docNumber", record.docNumber)
            it.putString("remaining", record.remaining)
            record.uploadedTs?.let { ts -> it.putString("uploadedAt", formatTimestamp(ts)) }
            it.putBoolean("signedIn", SessionStore.INSTANCE.hasSession(ctx))
        }
    }

    /**
     * Any failure reading package info yields an empty version rather than failing ping.
     */
    private fun appVersion(ctx: Context): String = try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        "${pi.versionName} (${pi.versionCode})"
    } catch (e: Exception) {
        ""
    }

    /** Build the result bundle: status, code, message, schema and any extra fields. */
    private fun reply(status: String, code: String, message: String, extra: ((Bundle) -> Unit)? = null): Bundle =
        Bundle().apply {
            putString("status", status)
            putString("code", code)
            putString("message", message)
            putInt("schema", 1)
            // Extras run last and could overwrite the keys above; none of the callers here reuse
            // those keys.
            extra?.invoke(this)
        }

    companion object {
        // Methods.
        const val M_PING = "ping"
        const val M_SUBMIT = "submitDelivery"
        const val M_STATUS = "getStatus"

        // Outcome statuses.
        const val ACCEPTED = "accepted"
        const val DUPLICATE = "duplicate"
        const val REJECTED = "rejected"
        const val RETRY = "retry"

        private val ISO = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.US)

        /**
         * One timestamp format for every producer-facing time field: local wall-clock
         * time with its offset, ISO-8601.
         */
        fun formatTimestamp(epochMs: Long): String = synchronized(ISO) {
            // SimpleDateFormat is not thread-safe, hence the lock; the zone is reset on every call
            // so a change of the device time zone shows up in later timestamps. XXX renders the
            // offset as "+02:00", or "Z" at UTC.
            ISO.timeZone = java.util.TimeZone.getDefault()
            ISO.format(java.util.Date(epochMs))
        }
    }
}

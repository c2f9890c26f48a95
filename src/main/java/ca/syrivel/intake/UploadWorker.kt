package ca.syrivel.intake

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Drains the delivery queue to the server.
 *
 * Enqueued one-shot with a CONNECTED network constraint and exponential
 * backoff. A failed POST only records the attempt on its row, which stays
 * queued; the run stops and, while rows remain, asks for [Result.retry].
 */
class UploadWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        val outcome = uploadPending(applicationContext)
        // Retry only when the run asked for it and rows are still queued;
        // otherwise report success so the scheduler does not spin.
        return if (outcome.retry && outcome.remaining > 0) Result.retry() else Result.success()
    }

    companion object {
        private const val WORK_NAME = "dgv-intake-upload"

        /** Returns the HTTP status (0 on transport failure) and the parsed
         *  reply (null when it is missing, blank or not JSON). */
        private fun sendDelivery(
            url: String,
            token: String,
            body: JSONObject,
        ): Pair<Int, JSONObject?> = try {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.doOutput = true
                conn.setRequestProperty("content-type", "application/json")
                conn.setRequestProperty("authorization", "Bearer $token")
                conn.setRequestProperty("x-dgv-app", "driver")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

                // Reading responseCode sends the request and waits for the reply. errorStream may be
                // null, which leaves the reply text null.
                val code = conn.responseCode
                val text = try {
                    (if (code < 400) conn.inputStream else conn.errorStream)
                        ?.bufferedReader(Charsets.UTF_8)
                        ?.use { it.readText() }
                } catch (e: Exception) {
                    null
                }

                code to text?.let {
                    if (it.isBlank()) null else try {
                        JSONObject(it)
                    } catch (e: Exception) {
                        null
                    }
                }
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Any failure, including a malformed URL, reports status 0, which the caller records
            // as "no network" and retries.
            0 to null
        }

        /** Enqueues a unique upload run that waits for a network connection. */
        fun enqueueUpload(ctx: Context) {
            // With exponential backoff from 30 seconds, retries wait about 30 s, 60 s, 120 s and
            // so on, up to WorkManager's limit.
            val request = OneTimeWorkRequest.Builder(UploadWorker::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag(WORK_NAME)
                .build()
            try {
                // APPEND_OR_REPLACE queues this run after an unfinished one. If the existing chain
                // failed or was cancelled, it is replaced instead.
                WorkManager.getInstance(ctx.applicationContext).enqueueUniqueWork(
                    WORK_NAME,
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    request,
                )
            } catch (e: Exception) {
                // Best effort: enqueue failures never reach the caller.
            }
        }

        /**
         * Locks the companion object, so overlapping callers never walk the same queued rows at
         * once.
         */
        @Synchronized
        fun uploadPending(ctx: Context): Outcome {
            val db = DeliveryDatabase.obtain(ctx)
            // Without a session, nothing is sent and retry is false, so doWork reports success and
            // the rows wait for a later enqueue.
            val session = SessionStore.INSTANCE.loadSession(ctx)
                ?: return Outcome(db.countQueued(), stop = true, retry = false)
            var stop = false
            var retry = false

            for (row in db.getQueuedRows()) {
                val attemptTs = System.currentTimeMillis()
                val body = JSONObject()
                    .put("source", row.source)
                    .put("transactionId", row.transactionId)
                    .put("callerPackage", row.callerPackage)
                    .put("receivedTs", row.receivedTs)
                    .put("appVersion", session.appVersion)
                    .put(
                        "payload",
                        try {
                            // A payload that is not valid JSON is still sent, as a JSON null, so
                            // the server decides whether to reject it.
                            JSONObject(row.payload)
                        } catch (e: Exception) {
                            JSONObject.NULL
                        },
                    )

                val (code, resp) = sendDelivery(
                    "${session.apiBase}/api/integrations/intake/deliveries",
                    session.token,
                    body,
                )

                when {
                    // A 2xx without a JSON body holding "ok": true is not counted as delivered. It
                    // falls to the generic branch and the row stays queued.
                    code in 200..299 && resp != null && resp.optBoolean("ok") -> {
                        // optLong yields 0 when "receipt" is missing or not numeric, so a zero or
                        // negative receipt is stored as null.
                        val receipt = resp.optLong("receipt").takeIf { it > 0 }
                        db.markUploaded(
                            row.id,
                            attemptTs,
                            receipt,
                            resp.optString("status"),
                            resp.optString("code"),
                            resp.optString("message"),
                            resp.optString("shipmentId"),
                            resp.optString("docNumber"),
                            resp.optString("remaining"),
                        )
                        // Report the server's verdict.
                        EventBridge.INSTANCE.dispatch(
                            "uploaded",
                            JSONObject()
                                .put("transactionId", row.transactionId)
                                .put("status", resp.optString("status"))
                                .put("code", resp.optString("code"))
                                .put("shipmentId", resp.optString("shipmentId"))
                                .put("docNumber", resp.optString("docNumber"))
                                .put("remaining", resp.optString("remaining")),
                        )
                    }

                    // A 400 neither sets stop nor retry, so the loop moves on to the next row.
                    code == 400 -> {
                        // Malformed — it can never succeed and must not
                        // block rows behind it. Mark it rejected.
                        val errCode = resp?.optString("code") ?: "bad_request"
                        // The fallbacks apply only when the reply is null. A JSON reply lacking
                        // "code" or "error" gives "" from optString instead.
                        val errMsg = resp?.optString("error")
                            ?: "The server refused the upload as malformed."
                        db.markUploaded(
                            row.id, attemptTs, null,
                            "rejected", errCode, errMsg, "", "", "",
                        )
                        EventBridge.INSTANCE.dispatch(
                            "uploaded",
                            JSONObject()
                                .put("transactionId", row.transactionId)
                                .put("status", "rejected")
                                .put("code", errCode),
                        )
                    }

                    // Only a 409 whose body carries code "in_progress" lands here; any other 409
                    // falls through to the generic branch, which also retries.
                    code == 409 && resp?.optString("code") == "in_progress" -> {
                        // The server is still deciding this id — retry later.
                        db.recordAttempt(row.id, "server still deciding", attemptTs)
                        retry = true
                        stop = true
                    }

                    code == 401 || code == 403 -> {
                        // Authorization refused — stop without a retry and
                        // without marking rows succeeded.
                        db.recordAttempt(row.id, "http $code: ${resp?.optString("code") ?: ""}", attemptTs)
                        // retry stays false here, so doWork returns success even though rows
                        // remain queued.
                        stop = true
                    }

                    else -> {
                        // Network error or server failure — keep the row
                        // queued and stop the batch this run.
                        db.recordAttempt(
                            row.id,
                            if (code == 0) "no network" else "http $code",
                            attemptTs,
                        )
                        retry = true
                        stop = true
                    }
                }
                if (stop) break
            }
            return Outcome(db.countQueued(), stop, retry)
        }

        /** Counts the queued rows without uploading any. */
        fun pendingStatus(ctx: Context): Outcome =
            Outcome(DeliveryDatabase.obtain(ctx).countQueued(), stop = false, retry = false)

        data class Outcome(val remaining: Int, val stop: Boolean, val retry: Boolean)
    }
}

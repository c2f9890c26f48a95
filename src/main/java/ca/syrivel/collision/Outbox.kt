/*
 * Holds pending accident events and reports as a JSON array in one app-private file and posts them
 * to the server when flushed. Every file read and write in add, flush and size runs under one
 * lock, but flush drops the lock while posting, so adds can interleave with it. Events are wrapped
 * in an events array; any other kind is posted as-is to the reports path.
 */
package ca.syrivel.collision

import android.content.Context

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable local outbox in the app-private files directory, plus its flush.
 * Items are removed after a 2xx or a permanent 400/403/404 response.
 */
object Outbox {
    private const val FILE = "dgv-accident-outbox.json"
    private val lock = Any()

    private fun file(ctx: Context) = File(ctx.filesDir, FILE)

    /**
     * A missing or unparsable file reads as an empty queue, so the next write replaces corrupt
     * content.
     */
    private fun read(ctx: Context): JSONArray = try {
        val f = file(ctx)
        if (f.exists()) JSONArray(f.readText()) else JSONArray()
    } catch (_: Exception) {
        JSONArray()
    }

    private fun write(ctx: Context, a: JSONArray) {
        val f = file(ctx)
        // Writing a temp file and renaming it over the target means a reader should see whole old
        // or whole new contents, not a half-written file.
        val tmp = File(f.parentFile, "$FILE.tmp")
        tmp.writeText(a.toString())
        tmp.renameTo(f)
    }

    /** Enqueue one item, deduped by key. */
    fun add(ctx: Context, kind: String, key: String, body: JSONObject) = synchronized(lock) {
        val a = read(ctx)
        val kept = JSONArray()
        for (i in 0 until a.length()) {
            val it = a.getJSONObject(i)
            if (it.optString("key") != key) kept.put(it) // drop same-key dupes
        }
        kept.put(JSONObject().put("kind", kind).put("key", key).put("body", body))
        // hard cap on queued items; the oldest go first
        while (kept.length() > 500) kept.remove(0)
        write(ctx, kept)
    }

    private fun post(url: String, token: String, body: JSONObject): Int {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("content-type", "application/json")
                setRequestProperty("authorization", "Bearer $token")
                setRequestProperty("x-dgv-app", "driver")
            }
            try {
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = conn.responseCode
                // close the response stream
                try { (if (code < 400) conn.inputStream else conn.errorStream)?.close() } catch (_: Exception) {}
                code
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            // Zero matches none of the removal codes in flush, so the item stays queued.
            0 // network error -> keep queued
        }
    }

    /**
     * Flush everything; remove confirmed (2xx) or permanent-invalid (400/403/404).
     * Items queued while the flush ran are kept. Returns the number left queued.
     */
    fun flush(ctx: Context, apiBase: String, token: String, appVersion: String): Int {
        // Only the snapshot is taken under the lock, so network timeouts never block add.
        val a = synchronized(lock) { read(ctx) }
        val done = LinkedHashSet<String>()
        for (i in 0 until a.length()) {
            val item = a.getJSONObject(i)
            val kind = item.optString("kind")
            val body = item.getJSONObject("body")
            val (path, payload) = if (kind == "event") {
                "/api/accident/events" to JSONObject().put("events", JSONArray().put(body))
            } else {
                "/api/accident/reports" to body
            }
            val code = post("$apiBase$path", token, payload)
            // Other codes, such as 401 or any 5xx, leave the item for a later flush.
            if (code in 200..299 || code == 400 || code == 403 || code == 404) {
                done.add(item.optString("key"))
            }
        }
        return synchronized(lock) {
            val current = read(ctx)
            val kept = JSONArray()
            for (i in 0 until current.length()) {
                val item = current.getJSONObject(i)
                // The full JSON text is compared, so an item re-added during the flush with the
                // same key but a new body differs from the snapshot and survives.
                val sent = (0 until a.length()).any { a.getJSONObject(it).toString() == item.toString() }
                if (sent && item.optString("key") in done) continue
                kept.put(item)
            }
            write(ctx, kept)
            kept.length()
        }
    }

    fun size(ctx: Context): Int = synchronized(lock) { read(ctx).length() }
}

/*
 * Keeps a local SQLite queue of parsed deliveries that moves rows from "queued" to "uploaded".
 * insertDelivery adds a row from a verified caller and parsed details. recordAttempt counts each
 * failed try, and markUploaded stores the server's reply and changes the state. The read methods
 * turn cursor rows into DeliveryRow objects through readRow. deleteOldUploaded prunes only
 * uploaded rows, so queued work is never removed by it. One shared helper instance serves every
 * caller through obtain.
 */
package ca.syrivel.intake

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The application context is passed to the helper, so a short-lived Activity context is not held
 * by the shared instance. Schema version 1 is the only version that onCreate builds.
 */
class DeliveryDatabase(ctx: Context) : SQLiteOpenHelper(ctx.applicationContext, "dgv_intake.db", null, 1) {

    companion object {
        @Volatile private var instance: DeliveryDatabase? = null
        fun obtain(ctx: Context): DeliveryDatabase =
            instance ?: synchronized(this) { instance ?: DeliveryDatabase(ctx).also { instance = it } }

        // Missing or NULL columns read as an empty string
        private fun getStringColumn(cursor: Cursor, name: String): String {
            val index = cursor.getColumnIndex(name)
            return if (index >= 0 && !cursor.isNull(index)) cursor.getString(index) else ""
        }

        /**
         * Returns null, not 0, when the column is absent or NULL, so readRow can tell "never set"
         * apart from a real zero.
         */
        private fun getLongColumn(cursor: Cursor, name: String): Long? {
            val index = cursor.getColumnIndex(name)
            return if (index >= 0 && !cursor.isNull(index)) cursor.getLong(index) else null
        }
    }

    /**
     * Mirrors one deliveries row. Text columns are never null here, because NULL reads as "",
     * while the optional timestamps and receipt stay nullable.
     */
    data class DeliveryRow(
        val id: Long,
        val source: String,
        val transactionId: String,
        val callerPackage: String,
        val payload: String,
        val unitId: String,
        val productId: String,
        val volume: String,
        val volumeUnit: String,
        val volumeBasis: String,
        val ticketNumber: String,
        val completedAt: String,
        val receivedTs: Long,
        val state: String,
        val attempts: Int,
        val lastAttemptTs: Long?,
        val lastError: String,
        val uploadedTs: Long?,
        val receipt: Long?,
        val serverStatus: String,
        val serverCode: String,
        val serverMessage: String,
        val shipmentId: String,
        val docNumber: String,
        val remaining: String
    ) {
        override fun toString(): String =
            "Row(id=$id, source=$source, transactionId=$transactionId, callerPackage=$callerPackage, payload=$payload, " +
                "unitId=$unitId, productId=$productId, volume=$volume, volumeUnit=$volumeUnit, volumeBasis=$volumeBasis, " +
                "ticketNumber=$ticketNumber, completedAt=$completedAt, receivedTs=$receivedTs, state=$state, " +
                "attempts=$attempts, lastAttemptTs=$lastAttemptTs, lastError=$lastError, uploadedTs=$uploadedTs, " +
                "receipt=$receipt, serverStatus=$serverStatus, serverCode=$serverCode, serverMessage=$serverMessage, " +
                "shipmentId=$shipmentId, docNumber=$docNumber, remaining=$remaining)"
    }

    /**
     * The unique index on (source, transaction_id) is what makes a repeated delivery from the same
     * source a no-op in insertDelivery. The (state, id) index serves the state filter plus id
     * ordering used by getQueuedRows and the pruning in deleteOldUploaded.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE deliveries (
                 id INTEGER PRIMARY KEY AUTOINCREMENT,
                 source TEXT NOT NULL,
                 transaction_id TEXT NOT NULL,
                 caller_package TEXT,
                 payload TEXT NOT NULL,
                 unit_id TEXT, product_id TEXT, volume TEXT, volume_unit TEXT, volume_basis TEXT, ticket_number TEXT, completed_at TEXT,
                 received_ts INTEGER NOT NULL,
                 state TEXT NOT NULL,
                 attempts INTEGER NOT NULL DEFAULT 0,
                 last_attempt_ts INTEGER,
                 last_error TEXT,
                 uploaded_ts INTEGER,
                 receipt INTEGER,
                 server_status TEXT, server_code TEXT, server_message TEXT, shipment_id TEXT, doc_number TEXT, remaining TEXT
               )""")
        db.execSQL("CREATE UNIQUE INDEX idx_deliveries_txn ON deliveries(source, transaction_id)")
        db.execSQL("CREATE INDEX idx_deliveries_state ON deliveries(state, id)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    // --- DAO Methods ---

    fun insertDelivery(origin: CallerVerifier.VerifiedCaller, details: DeliveryParser.Delivery, receivedTs: Long): Long? {
        // Every new row starts as "queued" with zero attempts. The server_* columns stay NULL
        // until markUploaded fills them.
        val cv = ContentValues().apply {
            put("source", origin.source)
            put("transaction_id", details.transactionId)
            put("caller_package", origin.pkg)
            put("payload", details.raw.toString())
            put("unit_id", details.unitId)
            put("product_id", details.productId)
            put("volume", details.volumeDelivered)
            put("volume_unit", details.volumeUnit)
            put("volume_basis", details.volumeBasis)
            put("ticket_number", details.ticketNumber)
            put("completed_at", details.completedAt)
            put("received_ts", receivedTs)
            put("state", "queued")
            put("attempts", 0)
        }
        // With CONFLICT_IGNORE, a duplicate (source, transaction_id) makes the insert return -1
        // instead of throwing. The caller then receives null and can load the existing row with
        // findByTransaction.
        val id = writableDatabase.insertWithOnConflict("deliveries", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
        return if (id < 0) null else id
    }

    /**
     * Sets the row to "uploaded" and clears last_error to "". The attempts and last_attempt_ts
     * values stay as recordAttempt left them.
     */
    fun markUploaded(id: Long, ts: Long, receipt: Long?, status: String, code: String, message: String, shipmentId: String, docNumber: String, remaining: String) {
        val cv = ContentValues().apply {
            put("state", "uploaded")
            put("uploaded_ts", ts)
            put("last_error", "")
            // When receipt is null it is left out of the update, so any receipt already stored on
            // the row is kept.
            if (receipt != null) put("receipt", receipt)
            put("server_status", status)
            put("server_code", code)
            put("server_message", message)
            put("shipment_id", shipmentId)
            put("doc_number", docNumber)
            put("remaining", remaining)
        }
        writableDatabase.update("deliveries", cv, "id = ?", arrayOf(id.toString()))
    }

    /**
     * The counter is raised inside SQL, so no read is needed first. The row's state is not
     * changed, so it stays queued for the next pass. A null error is stored as "".
     */
    fun recordAttempt(id: Long, error: String?, ts: Long) {
        writableDatabase.execSQL(
            "UPDATE deliveries SET attempts = attempts + 1, last_attempt_ts = ?, last_error = ? WHERE id = ?",
            arrayOf(ts, error ?: "", id)
        )
    }

    fun countQueued(): Int {
        // COUNT(*) always yields one row; the 0 fallback only covers an empty cursor.
        readableDatabase.rawQuery("SELECT COUNT(*) FROM deliveries WHERE state = ?", arrayOf("queued")).use {
            return if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    fun getRecentRows(limit: Int): List<DeliveryRow> {
        val list = mutableListOf<DeliveryRow>()
        // Newest first by id, across every state, capped at limit rows.
        readableDatabase.query("deliveries", null, null, null, null, null, "id DESC", limit.toString()).use { c ->
            while (c.moveToNext()) {
                list.add(readRow(c))
            }
        }
        return list
    }

    fun getQueuedRows(limit: Int = 200): List<DeliveryRow> {
        val list = mutableListOf<DeliveryRow>()
        // Oldest first, so uploads follow arrival order. The default cap is 200 rows per call.
        readableDatabase.query("deliveries", null, "state = ?", arrayOf("queued"), null, null, "id ASC", limit.toString()).use { c ->
            while (c.moveToNext()) {
                list.add(readRow(c))
            }
        }
        return list
    }

    fun findByTransaction(source: String, transactionId: String): DeliveryRow? {
        // The unique index allows at most one matching row, so only the first row is read.
        readableDatabase.query("deliveries", null, "source = ? AND transaction_id = ?", arrayOf(source, transactionId), null, null, null).use { c ->
            if (c.moveToFirst()) return readRow(c)
            return null
        }
    }

    // Drops uploaded rows older than 60 days, then keeps only the newest 2000 uploaded rows
    fun deleteOldUploaded(olderThan: Long) {
        // The cutoff is olderThan minus 5,184,000,000 ms (60 days). For example, passing the
        // current time removes uploaded rows stamped more than 60 days ago. Rows whose uploaded_ts
        // is NULL never satisfy the < comparison and are kept.
        writableDatabase.execSQL(
            "DELETE FROM deliveries WHERE state = ? AND uploaded_ts < ?",
            arrayOf("uploaded", olderThan - 1000L * 60 * 60 * 24 * 60)
        )
        // Runs after the age purge. Among the uploaded rows still left, only the 2000 with the
        // highest ids survive; queued rows are outside both deletes.
        writableDatabase.execSQL(
            "DELETE FROM deliveries WHERE state = ? AND id NOT IN (SELECT id FROM deliveries WHERE state = ? ORDER BY id DESC LIMIT ?)",
            arrayOf("uploaded", "uploaded", 2000)
        )
    }

    /**
     * Looks up columns by name, so the column order of the query does not matter. NULL id,
     * received_ts or attempts become 0.
     */
    private fun readRow(c: Cursor): DeliveryRow = DeliveryRow(
        id = getLongColumn(c, "id") ?: 0L,
        source = getStringColumn(c, "source"),
        transactionId = getStringColumn(c, "transaction_id"),
        callerPackage = getStringColumn(c, "caller_package"),
        payload = getStringColumn(c, "payload"),
        unitId = getStringColumn(c, "unit_id"),
        productId = getStringColumn(c, "product_id"),
        volume = getStringColumn(c, "volume"),
        volumeUnit = getStringColumn(c, "volume_unit"),
        volumeBasis = getStringColumn(c, "volume_basis"),
        ticketNumber = getStringColumn(c, "ticket_number"),
        completedAt = getStringColumn(c, "completed_at"),
        receivedTs = getLongColumn(c, "received_ts") ?: 0L,
        state = getStringColumn(c, "state"),
        attempts = getLongColumn(c, "attempts")?.toInt() ?: 0,
        lastAttemptTs = getLongColumn(c, "last_attempt_ts"),
        lastError = getStringColumn(c, "last_error"),
        uploadedTs = getLongColumn(c, "uploaded_ts"),
        receipt = getLongColumn(c, "receipt"),
        serverStatus = getStringColumn(c, "server_status"),
        serverCode = getStringColumn(c, "server_code"),
        serverMessage = getStringColumn(c, "server_message"),
        shipmentId = getStringColumn(c, "shipment_id"),
        docNumber = getStringColumn(c, "doc_number"),
        remaining = getStringColumn(c, "remaining")
    )
}

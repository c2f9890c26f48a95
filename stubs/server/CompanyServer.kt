// Stand-in for the company server, which can't be had here: it serves on 127.0.0.1 the calls the app
// makes (UploadWorker's delivery upload, Outbox's accident events and reports), accepts one bearer
// token, records what it receives and answers from that. Start it with
//   mvn -q compile exec:java -Dexec.mainClass=server.CompanyServerKt -Dexec.classpathScope=compile -Dexec.args="PORT TOKEN"
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class CompanyServer(port: Int, private val token: String) : AutoCloseable {
  private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  /** Recorded deliveries by source + transactionId, in arrival order; a delivery's receipt is its position from 1. */
  val deliveries = LinkedHashMap<String, JSONObject>()
  val events: MutableList<JSONObject> = CopyOnWriteArrayList()
  val reports: MutableList<JSONObject> = CopyOnWriteArrayList()
  val port: Int get() = http.address.port

  init {
    http.createContext("/api/integrations/intake/deliveries") { serve(it, ::delivery) }
    http.createContext("/api/accident/events") { exchange ->
      serve(exchange) { body ->
        val list = body.getJSONArray("events")
        for (i in 0 until list.length()) events.add(list.getJSONObject(i))
        200 to JSONObject().put("ok", true).put("received", list.length())
      }
    }
    http.createContext("/api/accident/reports") { exchange ->
      serve(exchange) { body ->
        reports.add(body)
        200 to JSONObject().put("ok", true).put("received", 1)
      }
    }
    http.start()
  }

  private fun delivery(body: JSONObject): Pair<Int, JSONObject> {
    val payload = body.opt("payload") as? JSONObject
      ?: return 400 to error("invalid_payload", "payload must be a JSON object.")
    val transactionId = body.optString("transactionId")
    val key = body.optString("source") + "/" + transactionId
    return synchronized(deliveries) {
      val seen = deliveries.containsKey(key)
      if (!seen) deliveries[key] = body
      val receipt = deliveries.keys.indexOf(key) + 1
      val first = deliveries.getValue(key).getJSONObject("payload")
      val volume = first.optString("volumeDelivered") + " " + first.optString("volumeUnit")
      (if (seen) 200 else 201) to JSONObject()
        .put("ok", true)
        .put("receipt", receipt)
        .put("status", if (seen) "duplicate" else "recorded")
        .put("code", if (seen) "already_recorded" else "recorded")
        .put("message", if (seen) "Transaction $transactionId was recorded before as receipt $receipt."
          else "Recorded $volume for unit ${first.optString("unitId")}.")
        .put("docNumber", "DG-%06d".format(receipt))
    }
  }

  private fun error(code: String, message: String) = JSONObject().put("ok", false).put("code", code).put("error", message)

  private fun serve(exchange: HttpExchange, handle: (JSONObject) -> Pair<Int, JSONObject>) {
    val (status, reply) = if (exchange.requestHeaders.getFirst("authorization") != "Bearer $token") {
      401 to error("unauthorized", "A valid bearer token is required.")
    } else try {
      handle(JSONObject(exchange.requestBody.bufferedReader().readText()))
    } catch (e: Exception) {
      400 to error("invalid_body", "The body is not JSON of the expected shape.")
    }
    val bytes = reply.toString().toByteArray()
    exchange.responseHeaders.add("content-type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  override fun close() = http.stop(0)
}

fun main(args: Array<String>) {
  val server = CompanyServer(args[0].toInt(), args[1])
  println("Company server stand-in on http://127.0.0.1:${server.port}")
}

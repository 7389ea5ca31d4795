// Stand-in for the poll server that Api.kt talks to, on 127.0.0.1 and a free port: keeps devices, polls (seeded
// from stubs/polls.json) and votes in memory, and computes counts, total and my_answer from the votes.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

class PollServer(seed: File = File("stubs/polls.json")) {
    val tokens = mutableMapOf<String, String>() // device -> FCM token
    val votes = mutableMapOf<String, MutableMap<String, Int>>() // poll -> device -> option
    private val polls = JSONArray(seed.readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        .associateBy { it.getString("id") }

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val (code, reply) = runCatching { synchronized(this@PollServer) { route(ex) } }.getOrDefault(400 to "{}")
            val bytes = reply.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url get() = "http://127.0.0.1:${http.address.port}"

    fun stop() = http.stop(0)

    private fun route(ex: HttpExchange): Pair<Int, String> {
        val request = "${ex.requestMethod} ${ex.requestURI.path}"
        if (request == "GET /polls") {
            val device = ex.requestURI.query.orEmpty().substringAfter("device_id=").substringBefore('&')
            return 200 to JSONObject().put("polls", JSONArray(polls.values.map { view(it, device) })).toString()
        }
        val body = JSONObject(ex.requestBody.bufferedReader().readText())
        val device = body.getString("device_id")
        if (request == "POST /register") tokens[device] = body.getString("fcm_token")
        else if (request == "POST /vote") {
            val poll = polls[body.getString("poll_id")] ?: return 404 to "{}"
            val index = body.getInt("option_index")
            require(index in 0 until poll.getJSONArray("options").length())
            val byDevice = votes.getOrPut(poll.getString("id")) { mutableMapOf() }
            if (poll.optBoolean("closed")) return 403 to "{}"
            if (byDevice.putIfAbsent(device, index) != null) return 409 to "{}"
        } else return 404 to "{}"
        return 200 to "{}"
    }

    private fun view(poll: JSONObject, device: String): JSONObject {
        val byDevice = votes[poll.getString("id")].orEmpty()
        val counts = IntArray(poll.getJSONArray("options").length())
        byDevice.values.forEach { counts[it]++ }
        return JSONObject(poll.toString()).put("counts", JSONArray(counts.toList()))
            .put("total", counts.sum()).put("my_answer", byDevice[device] ?: JSONObject.NULL)
    }
}

// Stand-in for the LeanCloud server: answers the SDK's class queries on this machine from <Class>.json files of rows.
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class LeanCloudServer(port: Int, dataDir: File = File("stubs/server")) {

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    /**
     * The app id and key headers are never checked, unlike LeanCloud, which rejects requests
     * without them.
     */
    init {
        // GET /1.1/classes/<Class>?where=<JSON>&limit=<n>: the rows whose fields meet every condition, in file order.
        server.createContext("/1.1/classes/") { exchange ->
            val uri = exchange.requestURI
            val params = uri.rawQuery.orEmpty().split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val where = JsonParser.parseString(params["where"] ?: "{}").asJsonObject
            val file = File(dataDir, uri.path.substringAfterLast('/') + ".json")
            val rows = if (file.exists()) JsonParser.parseString(file.readText()).asJsonArray.map { it.asJsonObject } else listOf()
            val results = JsonArray()
            rows.filter { row -> where.entrySet().all { (key, condition) -> meets(row.get(key), condition) } }
                    .take(params["limit"]?.toInt() ?: 100).forEach(results::add)
            val body = JsonObject().apply { add("results", results) }.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    /**
     * Only $gte is understood; any other operator fails the row, unlike LeanCloud.
     */
    private fun meets(value: JsonElement?, condition: JsonElement): Boolean =
            if (!condition.isJsonObject) value == condition
            else condition.asJsonObject.entrySet().all { (op, bound) ->
                op == "\$gte" && value != null && value.asDouble >= bound.asDouble
            }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}

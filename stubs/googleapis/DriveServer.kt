// Stand-in for the Google Drive v3 server (googleapis; cannot be reached here): an HTTP server on this
// machine that keeps files in memory for the calls the Drive client makes: files.create with a resumable
// upload, files.list in a space (appDataFolder), files.get with alt=media and files.delete; an upload past
// the storage quota is refused. DriveViewModel talks to it when the system property calendar.drive.rootUrl
// holds its url.
package googleapis

import com.google.api.client.util.DateTime
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.zip.GZIPInputStream

class DriveServer : AutoCloseable {

    class StoredFile(val id: String, val name: String, val parents: List<String>, val mimeType: String, var content: ByteArray) {
        val createdTime = System.currentTimeMillis()
    }

    /** The stored files by id, in the order they were created; guarded by itself. */
    val files = LinkedHashMap<String, StoredFile>()
    /** Bytes the account may store; an upload past it is refused, as Drive does once the storage quota is full. */
    var quotaBytes = Long.MAX_VALUE
    /** Metadata of resumable uploads that have been started and not finished, by upload id. */
    private val uploads = HashMap<String, Map<String, Any?>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://${server.address.hostString}:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                synchronized(files) { handle(exchange) }
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
            return reply(exchange, 401, error(401, "Login Required"))
        }
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val fileId = path.removePrefix("/drive/v3/files/").takeIf { it != path }
        val mediaId = path.removePrefix("/download/drive/v3/files/").takeIf { it != path }
        when {
            method == "POST" && path == "/upload/drive/v3/files" && query["uploadType"] == "resumable" -> {
                val uploadId = UUID.randomUUID().toString()
                @Suppress("UNCHECKED_CAST")
                uploads[uploadId] = Gson().fromJson(body(exchange).toString(Charsets.UTF_8), Map::class.java) as Map<String, Any?>
                exchange.responseHeaders.add("Location", "${url}upload/drive/v3/files?uploadType=resumable&upload_id=$uploadId")
                reply(exchange, 200, "")
            }
            method == "PUT" && path == "/upload/drive/v3/files" -> {
                val metadata = uploads.remove(query["upload_id"])
                    ?: return reply(exchange, 404, error(404, "Upload not found"))
                val content = body(exchange)
                if (files.values.sumOf { it.content.size.toLong() } + content.size > quotaBytes) {
                    return reply(exchange, 403, error(403, "The user's Drive storage quota has been exceeded."))
                }
                val file = StoredFile(
                    UUID.randomUUID().toString().replace("-", ""),
                    metadata["name"] as? String ?: "Untitled",
                    (metadata["parents"] as? List<*>)?.map { it.toString() } ?: listOf("root"),
                    exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream",
                    content
                )
                files[file.id] = file
                reply(exchange, 200, Gson().toJson(resource(file)))
            }
            method == "GET" && path == "/drive/v3/files" -> {
                val space = query["spaces"] ?: "drive"
                val listed = files.values.filter { (space == "appDataFolder") == ("appDataFolder" in it.parents) }
                reply(exchange, 200, Gson().toJson(mapOf("kind" to "drive#fileList", "files" to listed.map { resource(it) })))
            }
            method == "GET" && mediaId != null && query["alt"] == "media" -> {
                val file = files[mediaId] ?: return reply(exchange, 404, error(404, "File not found: $mediaId"))
                exchange.responseHeaders.add("Content-Type", file.mimeType)
                exchange.sendResponseHeaders(200, file.content.size.toLong())
                exchange.responseBody.write(file.content)
            }
            method == "DELETE" && fileId != null -> {
                if (files.remove(fileId) == null) return reply(exchange, 404, error(404, "File not found: $fileId"))
                exchange.sendResponseHeaders(204, -1)
            }
            else -> reply(exchange, 404, error(404, "Not found: $method $path"))
        }
    }

    private fun resource(file: StoredFile) = mapOf(
        "kind" to "drive#file",
        "id" to file.id,
        "name" to file.name,
        "mimeType" to file.mimeType,
        "parents" to file.parents,
        // int64 values travel as JSON strings
        "size" to file.content.size.toString(),
        "createdTime" to DateTime(file.createdTime).toStringRfc3339()
    )

    private fun error(code: Int, message: String) =
        Gson().toJson(mapOf("error" to mapOf("code" to code, "message" to message)))

    /** The request body; the client gzips the bodies it sends. */
    private fun body(exchange: HttpExchange): ByteArray {
        val stream: InputStream = if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip")
            GZIPInputStream(exchange.requestBody) else exchange.requestBody
        return stream.readBytes()
    }

    private fun reply(exchange: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

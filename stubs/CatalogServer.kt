/*
 * Stand-in for the catalog API server, which these machines can't reach: a small HTTP server on
 * 127.0.0.1 that serves the device models and firmware releases of the JSON files in stubs/catalog in pages
 * (data, pagination.hasMore, pagination.nextCursor), and a file view (?key=) that builds each
 * firmware as a DFU ZIP and each model image as a PNG. start() points the app at it through the
 * system properties that TellaniaApplication reads.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

object CatalogServer {
    /** Items per page, whatever limit the client asks for, so every list spans pages. */
    private const val PAGE_SIZE = 2
    private var server: HttpServer? = null
    val requests = mutableListOf<String>()

    val port: Int get() = server!!.address.port
    val fileViewUrl: String get() = "http://127.0.0.1:$port/api/files/view"

    @Synchronized
    fun start(): CatalogServer {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/api/v1/products/device-models") { page(it, "device-models.json") }
                createContext("/api/v1/products/firmware") { page(it, "firmware.json") }
                createContext("/api/files/view") { file(it) }
                start()
            }
        }
        System.setProperty("tellania.api.url", "http://127.0.0.1:$port/api/v1/")
        System.setProperty("tellania.api.key", "stand-in")
        System.setProperty("tellania.file.url", fileViewUrl)
        return this
    }

    private fun items(name: String): List<JSONObject> {
        val text = CatalogServer::class.java.getResource("/catalog/$name")!!.readText()
        val array = JSONArray(text)
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun page(exchange: HttpExchange, name: String) {
        synchronized(requests) { requests += exchange.requestURI.toString() }
        val all = items(name)
        val params = query(exchange)
        val start = params["cursor"]?.toIntOrNull() ?: 0
        val size = minOf(PAGE_SIZE, params["limit"]?.toIntOrNull() ?: PAGE_SIZE)
        val end = minOf(all.size, start + size)
        val body = JSONObject()
            .put("data", JSONArray(all.subList(start, end)))
            .put("pagination", JSONObject().put("hasMore", end < all.size).put("nextCursor", if (end < all.size) end.toString() else JSONObject.NULL))
        reply(exchange, 200, "application/json", body.toString().toByteArray())
    }

    private fun file(exchange: HttpExchange) {
        synchronized(requests) { requests += exchange.requestURI.toString() }
        val key = query(exchange)["key"].orEmpty()
        val firmware = items("firmware.json").firstOrNull { key.endsWith("/" + it.getString("storagePath")) }
        val model = items("device-models.json").firstOrNull { it.optString("imageFileName") == key }
        when {
            firmware != null -> reply(exchange, 200, "application/zip", firmwareZip(firmware.getInt("version")))
            model != null -> reply(exchange, 200, "image/png", modelImage(model.getInt("value")))
            else -> reply(exchange, 404, "application/json", """{"error":{"message":"No file $key"}}""".toByteArray())
        }
    }

    /**
     * A DFU package as the Nordic library reads it: a manifest, an init packet and the image. The
     * init packet carries the version and the image's size (little-endian u32 each), which the
     * meter stand-in's bootloader reads.
     */
    private fun firmwareZip(version: Int): ByteArray = ByteArrayOutputStream().also { bytes ->
        val image = ByteArray(4_096) { (it * 31 + version).toByte() }
        ZipOutputStream(bytes).use { zip ->
            fun entry(name: String, data: ByteArray) { zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() }
            entry("manifest.json", """{"manifest":{"application":{"bin_file":"app.bin","dat_file":"app.dat"}}}""".toByteArray())
            entry("app.dat", ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(version).putInt(image.size).array())
            entry("app.bin", image)
        }
    }.toByteArray()

    private fun modelImage(value: Int): ByteArray = ByteArrayOutputStream().also { bytes ->
        val image = BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 96) for (y in 0 until 64) image.setRGB(x, y, if (y in 24..40) 0x2F72FF else 0x20242C + value)
        ImageIO.write(image, "png", bytes)
    }.toByteArray()

    private fun reply(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}

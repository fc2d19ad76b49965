/*
 * Fetches device models and firmware releases from a paginated JSON HTTP API and maps them into
 * domain objects. The public suspend functions move to the IO dispatcher and call getAll, which
 * walks cursor pages through get. get opens a bearer-authenticated connection built by
 * openAuthenticatedConnection and url. firmwares filters each raw item, derives a storage key and
 * download URL, and drops entries missing required fields. Non-2xx responses raise
 * IllegalStateException carrying the API's error message when one can be parsed.
 */
package cc.tellania.utility.network

import cc.tellania.utility.domain.DeviceModel
import cc.tellania.utility.domain.FileUrl
import cc.tellania.utility.domain.FirmwareRelease
import cc.tellania.utility.domain.FirmwareRules
import cc.tellania.utility.domain.FirmwareVersion
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Read-only catalog API client. */
class CatalogClient(
    private val baseUrl: String = TellaniaApiConfig.API_URL,
    private val apiKey: String = TellaniaApiConfig.API_KEY,
    private val fileViewUrl: String = TellaniaApiConfig.FILE_VIEW_URL,
) {
    /**
     * Loads every model page and returns the first item whose numeric "value" equals the argument,
     * or null. Items lacking "value" read as Long.MIN_VALUE, which no Int can equal.
     */
    suspend fun model(value: Int): DeviceModel? = withContext(Dispatchers.IO) {
        getAll(
            path = "/products/device-models",
            query = linkedMapOf("limit" to "100"),
        )
            .firstOrNull { it.optLong("value", Long.MIN_VALUE) == value.toLong() }
            ?.toDeviceModel(value)
    }

    suspend fun firmwares(
        currentVersion: Int,
        product: String?,
        older: Boolean = false,
        all: Boolean = false,
    ): List<FirmwareRelease> = withContext(Dispatchers.IO) {
        // A blank or whitespace-only product becomes null before it reaches
        // FirmwareRules.matchesProduct.
        val selectedProduct = product?.trim()?.takeIf { it.isNotEmpty() }

        // All pages are collected before filtering, and the final list is ordered by versionCode,
        // highest first.
        getAll(
            path = "/products/firmware",
            query = linkedMapOf("limit" to "100"),
        ).mapNotNull { item ->
            val version = item.optLong("version", Long.MIN_VALUE)
            // Drops missing, negative or above-Int versions so the later toInt cannot overflow;
            // 3000000000, for example, is skipped.
            if (version !in 0L..Int.MAX_VALUE.toLong()) return@mapNotNull null

            val firmwareProduct = item.stringOrNull("product")
            if (!FirmwareRules.matchesProduct(firmwareProduct, selectedProduct)) return@mapNotNull null
            // Unless all is set, keeps only strictly newer versions, or strictly older ones when
            // older is true; with currentVersion 5, version 5 is dropped in both modes.
            if (!all && if (older) version >= currentVersion else version <= currentVersion) {
                return@mapNotNull null
            }

            // Entries with no usable storage path are left out.
            val storageKey = storageKey(
                bucket = item.stringOrNull("storageBucket"),
                path = item.stringOrNull("storagePath"),
            ) ?: return@mapNotNull null

            FirmwareRelease(
                versionCode = version.toInt(),
                displayVersion = FirmwareVersion.format(version) ?: "Unknown",
                product = firmwareProduct,
                changelog = item.stringOrNull("changelog"),
                releasedAt = item.stringOrNull("date"),
                downloadUrl = FileUrl.apiFile(fileViewUrl, storageKey) ?: return@mapNotNull null,
            )
        }.sortedByDescending { it.versionCode }
    }

    /**
     * Creating the connection sends nothing; the request goes out when a response field or stream
     * is first read, as get does.
     */
    fun openAuthenticatedConnection(url: String, accept: String = "*/*"): HttpURLConnection =
        (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MILLIS
            readTimeout = READ_TIMEOUT_MILLIS
            instanceFollowRedirects = true
            setRequestProperty("Authorization", "Bearer $apiKey")
            setRequestProperty("Accept", accept)
        }

    /**
     * The loop ends when the pagination block is absent, hasMore is false, nextCursor is null, or
     * a cursor repeats, which stops a server that returns the same cursor from looping forever.
     */
    private fun getAll(path: String, query: Map<String, String>): List<JSONObject> {
        val result = mutableListOf<JSONObject>()
        var cursor: String? = null
        val seenCursors = mutableSetOf<String>()

        do {
            // A fresh copy is made per page so the cursor never lands in the caller's map; the
            // first request carries no cursor.
            val requestQuery = query.toMutableMap()
            cursor?.let { requestQuery["cursor"] = it }

            val root = JSONObject(get(path, requestQuery))
            val data = root.optJSONArray("data")
                ?: throw IllegalStateException("Acme API response is missing data")
            for (index in 0 until data.length()) {
                // Non-object entries in data are skipped.
                data.optJSONObject(index)?.let(result::add)
            }

            val pagination = root.optJSONObject("pagination") ?: break
            cursor = pagination.stringOrNull("nextCursor")
        } while (pagination.optBoolean("hasMore", false) && cursor != null && seenCursors.add(cursor))

        return result
    }

    private fun get(path: String, query: Map<String, String>): String {
        val connection = openAuthenticatedConnection(url(path, query), accept = "application/json")

        try {
            // Reading responseCode performs the request.
            val status = connection.responseCode
            if (status !in 200..299) {
                // errorStream may be null, and then the exception has no message suffix.
                val message = connection.errorStream
                    ?.bufferedReader()
                    ?.use { it.readText() }
                    ?.let(::apiErrorMessage)
                throw IllegalStateException(
                    buildString {
                        append("Acme API request failed ($status)")
                        if (!message.isNullOrBlank()) {
                            append(": ")
                            append(message)
                        }
                    },
                )
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on both success and failure, after the body has been fully read.
            connection.disconnect()
        }
    }

    /**
     * Trimming joins the parts with exactly one slash, so a base ending in "v1/" and path
     * "/products/firmware" give "v1/products/firmware".
     */
    private fun url(path: String, query: Map<String, String>): String {
        val url = buildString {
            append(baseUrl.trimEnd('/'))
            append('/')
            append(path.trimStart('/'))
            if (query.isNotEmpty()) {
                append('?')
                append(query.entries.joinToString("&") { (key, value) -> "${encode(key)}=${encode(value)}" })
            }
        }
        return url
    }

    /**
     * A non-JSON body yields null instead of throwing, so the status error is still reported.
     */
    private fun apiErrorMessage(body: String): String? = runCatching {
        JSONObject(body).optJSONObject("error")?.stringOrNull("message")
    }.getOrNull()

    /**
     * Bucket "Firmware" with path "fw.bin" gives "products/firmware/fw.bin"; a path already under
     * "products/" or an unknown bucket is returned unchanged.
     */
    private fun storageKey(bucket: String?, path: String?): String? {
        val value = path?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (value.startsWith("products/")) return value

        return when (bucket?.trim()?.lowercase()) {
            "images" -> "products/device-models/$value"
            "firmware" -> "products/firmware/$value"
            else -> value
        }
    }

    /**
     * value falls back to the requested number only when the field is absent.
     */
    private fun JSONObject.toDeviceModel(fallbackValue: Int): DeviceModel {
        val imageFileName = stringOrNull("imageFileName")
        return DeviceModel(
            value = optLong("value", fallbackValue.toLong()).toInt(),
            name = stringOrNull("name"),
            nickname = stringOrNull("nickName"),
            product = stringOrNull("product"),
            imageFileName = imageFileName,
            imageUrl = FileUrl.apiFile(fileViewUrl, imageFileName),
        )
    }

    /**
     * URLEncoder writes spaces as "+", so "a b" becomes "a%20b"; a literal plus is already "%2B"
     * and stays intact.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")

    /**
     * Missing keys, JSON null and blank text all become null; non-strings go through toString, so
     * 7 becomes "7".
     */
    private fun JSONObject.stringOrNull(key: String): String? =
        opt(key)?.takeIf { it != JSONObject.NULL }?.toString()?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Timeouts in milliseconds: 10 seconds to connect, 30 seconds per read.
     */
    private companion object {
        const val CONNECT_TIMEOUT_MILLIS = 10_000
        const val READ_TIMEOUT_MILLIS = 30_000
    }
}

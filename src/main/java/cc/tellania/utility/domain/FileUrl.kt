/*
 * Builds a URL that carries an object path as an encoded key query parameter.
 */
package cc.tellania.utility.domain

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object FileUrl {

    fun apiFile(baseUrl: String, objectPath: String?): String? {
        val base = baseUrl.trim().trimEnd('/')
        val path = objectPath?.trim().orEmpty()
        if (base.isEmpty() || path.isEmpty()) return null
        // Spaces become %20 rather than +, so "a b/c" gives a%20b%2Fc.
        val encoded = URLEncoder.encode(path, StandardCharsets.UTF_8.name())
            .replace("+", "%20")
        return "$base?key=$encoded"
    }
}

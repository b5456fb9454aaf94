/*
 * Rewrites image and stream URLs so the app loads them through the api base, read from the
 * api.base.url system property with trailing slashes removed. Both functions first drop blank or
 * placeholder values through clean. They then keep URLs that are already proxied, prefix relative
 * paths with the base, and wrap remote addresses in a proxy query with the URL form-encoded.
 */
package br.com.oblarel.tv.data

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object RedmaxUrls {
    private val apiBase = System.getProperty("api.base.url", "https://api.streamapp.example/").trimEnd('/')

    fun image(rawUrl: String?): String? {
        val url = clean(rawUrl) ?: return null
        return when {
            url.contains("/api/public/image?url=") -> url
            url.startsWith("/api/public/image") -> absolute(url)
            url.startsWith("/") -> absolute(url)
            url.startsWith("http://") || url.startsWith("https://") -> absolute("/api/public/image?url=${encode(url)}")
            else -> url
        }
    }

    fun stream(rawUrl: String): String {
        // Unlike image, a value that clean rejects returns the raw input unchanged instead of
        // null.
        val url = clean(rawUrl) ?: return rawUrl
        return when {
            url.contains("/api/public/stream?url=") -> url
            url.startsWith("/api/public/stream") -> absolute(url)
            url.startsWith("/") -> absolute(url)
            // These host rewrites must come before the generic https branch, or such URLs would be
            // returned unchanged.
            url.startsWith("https://play.streamapp.example/xtream/source") ->
                url.replaceFirst("https://play.streamapp.example/xtream/source", "https://tv.source.example")
            url.startsWith("http://play.streamapp.example/xtream/source") ->
                url.replaceFirst("http://play.streamapp.example/xtream/source", "https://tv.source.example")
            url.startsWith("https://") -> url
            url.startsWith("http://tv.source.example") -> url.replaceFirst("http://", "https://")
            url.startsWith("http://") -> absolute("/api/public/stream?url=${encode(url)}")
            else -> url
        }
    }

    /**
     * Joins with exactly one slash, because the base loses its trailing slashes and the path its
     * leading ones.
     */
    private fun absolute(path: String): String = "$apiBase/${path.trimStart('/')}"

    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())

    // Treats blank values and placeholder strings ("none", "null", "undefined") as missing.
    private fun clean(rawUrl: String?): String? {
        val value = rawUrl?.trim().orEmpty()
        if (value.isBlank()) return null
        if (value.equals("none", true)) return null
        if (value.equals("null", true)) return null
        if (value.equals("undefined", true)) return null
        if (value.endsWith("none", true)) return null
        if (value.endsWith("null", true)) return null
        if (value.endsWith("undefined", true)) return null
        return value
    }
}

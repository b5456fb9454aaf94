package br.com.oblarel.tv.data

import kotlinx.serialization.Serializable

/**
 * An IPTV server that the backend fronts; stream URLs are built on its url.
 */
@Serializable
data class DnsServer(
    val id: Int,
    val url: String
)

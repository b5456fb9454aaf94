/*
 * Serializable request body that pairs login credentials with a stream id; dnsId and streamId are
 * read and written under snake_case JSON keys.
 */
package br.com.oblarel.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EpgRequest(
    @SerialName("dns_id")    val dnsId: Int,
    val username: String,
    val password: String,
    @SerialName("stream_id") val streamId: Int,
    val limit: Int = 2
)

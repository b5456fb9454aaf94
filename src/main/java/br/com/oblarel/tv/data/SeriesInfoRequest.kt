/*
 * Serializable holder of username, password and two integer ids, written to JSON as dns_id and
 * series_id.
 */
package br.com.oblarel.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeriesInfoRequest(
    @SerialName("dns_id") val dnsId: Int,
    val username: String,
    val password: String,
    @SerialName("series_id") val seriesId: Int
)

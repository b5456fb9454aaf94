package br.com.oblarel.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A null category_id asks for every item of the section.
 */
@Serializable
data class XtreamRequest(
    @SerialName("dns_id") val dnsId: Int,
    val username: String,
    val password: String,
    @SerialName("category_id") val categoryId: String? = null
)

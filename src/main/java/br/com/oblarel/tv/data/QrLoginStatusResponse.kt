/*
 * Decoded reply to a QR login status poll; any field missing from the payload defaults to
 * unsuccessful, pending or null.
 */
package br.com.oblarel.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QrLoginStatusResponse(
    val success: Boolean = false,
    val pending: Boolean = true,
    val username: String? = null,
    val password: String? = null,
    val dns: DnsServer? = null,
    @SerialName("user_info") val userInfo: XtreamUserInfo? = null,
    val message: String? = null,
)

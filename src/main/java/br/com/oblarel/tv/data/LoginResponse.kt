/*
 * Decoded login reply with a success flag, optional server, message and login payload.
 */
package br.com.oblarel.tv.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when any key is absent.
 */
@Serializable
data class LoginResponse(
    val success: Boolean = false,
    val dns: DnsServer? = null,
    val message: String? = null,
    val xtream: XtreamLoginPayload? = null
)

/*
 * Holds one login's username, password and DnsServer, plus account fields that stay null unless
 * supplied.
 */
package br.com.oblarel.tv.data

import kotlinx.serialization.Serializable

/**
 * The nullable fields have defaults, so decoding still succeeds when they are missing from the
 * input.
 */
@Serializable
data class Session(
    val username: String,
    val password: String,
    val dns: DnsServer,
    val status: String? = null,
    val expDate: String? = null,
    val activeConnections: String? = null,
    val maxConnections: String? = null,
)

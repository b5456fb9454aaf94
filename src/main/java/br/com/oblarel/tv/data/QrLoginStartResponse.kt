package br.com.oblarel.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class QrLoginStartResponse(
    val success: Boolean = false,
    val code: String? = null
)

package br.com.oblarel.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class QrLoginStatusRequest(
    val code: String
)

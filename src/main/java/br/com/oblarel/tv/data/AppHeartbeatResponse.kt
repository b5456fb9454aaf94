package br.com.oblarel.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class AppHeartbeatResponse(
    val success: Boolean = false
)

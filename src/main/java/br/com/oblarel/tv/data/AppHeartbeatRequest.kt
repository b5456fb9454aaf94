package br.com.oblarel.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * username is null while nobody is logged in.
 */
@Serializable
data class AppHeartbeatRequest(
    val platform: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("app_version") val appVersion: String,
    val username: String?
)

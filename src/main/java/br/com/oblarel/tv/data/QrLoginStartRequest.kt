/*
 * Request body for starting a QR login; deviceName is serialized as device_name, and both fields
 * have defaults.
 */
package br.com.oblarel.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QrLoginStartRequest(
    @SerialName("device_name")
    val deviceName: String = "Android TV",

    val platform: String = "android_tv",
)

/*
 * Holds the app's branding and support settings, decoded with kotlinx.serialization from the
 * snake_case keys named in each @SerialName.
 */
package br.com.oblarel.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A key missing from the input takes its declared default, so the URLs and support contact become
 * null and the colors keep their built-in hex values.
 */
@Serializable
data class AppConfig(
    val name: String = "Redmax Play",
    @SerialName("logo_url")
    val logoUrl: String? = null,
    @SerialName("splash_url")
    val splashUrl: String? = null,
    @SerialName("background_url")
    val backgroundUrl: String? = null,
    @SerialName("primary_color")
    val primaryColor: String = "#ff3045",
    @SerialName("secondary_color")
    val secondaryColor: String = "#111827",
    @SerialName("support_whatsapp")
    val supportWhatsapp: String? = null
)

/*
 * Describes platform settings read from serialized data, mapping snake_case keys to properties and
 * falling back to defaults for any missing field.
 */
package br.com.oblarel.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlatformConfig(
    val active: Boolean = true,
    @SerialName("minimum_version") val minimumVersion: String = "1.0.0",
    @SerialName("current_version") val currentVersion: String = "1.0.0",
    @SerialName("update_url") val updateUrl: String? = null
)

/*
 * Holds the public configuration for kotlinx.serialization; every field has a default, so absent
 * sections decode as empty or default values.
 */
package br.com.oblarel.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class PublicConfig(
    val app: AppConfig = AppConfig(),
    val content: ContentConfig = ContentConfig(),
    val dns: List<DnsServer> = emptyList(),
    val platforms: Map<String, PlatformConfig> = emptyMap(),
)

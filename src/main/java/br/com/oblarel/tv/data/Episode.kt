/*
 * Holds one serializable episode record whose id is required and decoded by FlexibleIntSerializer,
 * while other fields may be absent.
 */
package br.com.oblarel.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The keys episode_num and container_extension map to episodeNum and containerExtension; missing
 * optional keys decode as null.
 */
@Serializable
data class Episode(
    @Serializable(with = FlexibleIntSerializer::class)
    val id: Int,
    val title: String? = null,
    @SerialName("episode_num") val episodeNum: Int? = null,
    @SerialName("container_extension") val containerExtension: String? = null
)

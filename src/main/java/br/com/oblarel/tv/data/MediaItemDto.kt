/*
 * Describes one media entry decoded from JSON with kotlinx.serialization; each property is
 * nullable and defaults to null, so any key missing from the input decodes as null.
 */
package br.com.oblarel.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Name and title, and the seven image fields, sit side by side; this class chooses none of them.
 */
@Serializable
data class MediaItemDto(
    val name: String? = null,
    val title: String? = null,
    @SerialName("stream_id") @Serializable(with = NullableIntSerializer::class) val streamId: Int? = null,
    @SerialName("series_id") @Serializable(with = NullableIntSerializer::class) val seriesId: Int? = null,
    @SerialName("stream_icon") val streamIcon: String? = null,
    val cover: String? = null,
    @SerialName("cover_big") val coverBig: String? = null,
    @SerialName("movie_image") val movieImage: String? = null,
    @SerialName("poster") val posterImage: String? = null,
    @SerialName("image") val imageUrl: String? = null,
    @SerialName("thumbnail") val thumbnailUrl: String? = null,
    @SerialName("container_extension") val containerExtension: String? = null
)

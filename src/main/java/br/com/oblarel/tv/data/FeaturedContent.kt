package br.com.oblarel.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A Home highlight. stream_id arrives as text; an entry without a numeric one opens its category.
 */
@Serializable
data class FeaturedContent(
    val title: String = "",
    @SerialName("content_type") val contentType: String? = null,
    @SerialName("stream_id") val streamId: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("image_url") val imageUrl: String? = null
)

/*
 * Describes a media entry of a section by title, encodable with kotlinx.serialization.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.Section
import kotlinx.serialization.Serializable

/**
 * Only section and title are required; the other fields default to null when absent.
 */
@Serializable
data class LocalMediaItem(
    val section: Section,
    val title: String,
    val image: String? = null,
    val streamId: Int? = null,
    val seriesId: Int? = null,
    val extension: String? = null,
    val url: String? = null
)

package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.RedmaxUrls

val MediaItemDto.displayTitle: String
    get() {
        // Prefers name over title; "Sem nome" when both are null.
        return name ?: title ?: "Sem nome"
    }

val MediaItemDto.poster: String?
    get() {
        // First non-blank image candidate, in order of preference
        val raw = listOf(
            streamIcon,
            cover,
            coverBig,
            movieImage,
            posterImage,
            imageUrl,
            thumbnailUrl
        ).firstOrNull { !it.isNullOrBlank() }

        // Blank candidates are skipped; null reaches RedmaxUrls.image when none remain.
        return RedmaxUrls.image(raw)
    }

/**
 * Key falls back from streamId to seriesId to title, prefixed by section name.
 */
private val LocalMediaItem.localKey: String
    get() = "${section.name}:${streamId ?: seriesId ?: title}"

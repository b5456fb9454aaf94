/*
 * Immutable state for a details view, holding a section's item plus optional TmdbInfo (null by
 * default) and episode lists keyed by string.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.Episode
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.TmdbInfo

data class DetailsState(
    val section: Section,
    val item: MediaItemDto,
    val tmdb: TmdbInfo? = null,
    val episodes: Map<String, List<Episode>> = emptyMap()
)

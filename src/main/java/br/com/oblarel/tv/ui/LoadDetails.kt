package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.Section
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update

/**
 * Fills the open details panel for the chosen section. The results are applied only while the same
 * item is still open, so a panel closed before the lookups finish stays closed, and a slow reply
 * never fills the panel of an item opened after it.
 */
internal suspend fun CoroutineScope.loadDetails(
        item: MediaItemDto,
        section: Section,
        model: RedmaxViewModel,
    ) {
        val title = item.displayTitle
        when (section) {
            Section.Live -> {
                // Items with no streamId are not played, but the panel is still cleared.
                item.streamId?.let { model.playLive(it, title, item) }
                model._state.update { it.copy(details = null) }
            }
            Section.Movies -> {
                // A failed movie lookup stores null rather than aborting.
                val tmdb = runCatching { model.repository.movieInfo(title) }.getOrNull()
                model._state.update { st ->
                    if (st.details?.item != item) st else st.copy(
                        details = st.details.copy(tmdb = tmdb),
                    )
                }
            }
            Section.Series -> {
                // The episode list falls back to streamId when the item has no seriesId.
                val seriesId = item.seriesId ?: item.streamId
                // Both lookups are started before either is awaited, so they run concurrently.
                val tmdbDeferred = async { runCatching { model.repository.seriesTmdbInfo(title) }.getOrNull() }
                val episodesDeferred = async {
                    // Without an id or a session the series shows no seasons instead of failing.
                    if (seriesId == null) return@async emptyMap()
                    val session = model.state.value.session ?: return@async emptyMap()
                    runCatching { model.repository.seriesEpisodes(session, seriesId).episodes }.getOrElse { emptyMap() }
                }
                // Both results are only awaited when this item's details panel is still open.
                model._state.update { st ->
                    if (st.details?.item != item) st else st.copy(
                        details = st.details.copy(tmdb = tmdbDeferred.await(), episodes = episodesDeferred.await()),
                    )
                }
            }
            else -> Unit
        }
    }

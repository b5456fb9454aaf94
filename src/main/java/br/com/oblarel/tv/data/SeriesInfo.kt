package br.com.oblarel.tv.data

import kotlinx.serialization.Serializable

/**
 * Informações da série: listas de episódios agrupadas por chave.
 */
@Serializable
data class SeriesInfo(
    val episodes: Map<String, List<Episode>> = emptyMap()
)

/*
 * Set of on/off flags for content sections, decoded from snake_case JSON keys through
 * kotlinx.serialization.
 */
package br.com.oblarel.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every flag defaults to true except showAdult, which defaults to false; the default is used when
 * the key is absent from the decoded input.
 */
@Serializable
data class ContentConfig(
    @SerialName("show_home") val showHome: Boolean = true,
    @SerialName("show_live") val showLive: Boolean = true,
    @SerialName("show_movies") val showMovies: Boolean = true,
    @SerialName("show_series") val showSeries: Boolean = true,
    @SerialName("show_search") val showSearch: Boolean = true,
    
    @SerialName("show_continue") val showContinue: Boolean = true,
    @SerialName("show_history") val showHistory: Boolean = true,
    @SerialName("show_favorites") val showFavorites: Boolean = true,
    
    @SerialName("show_adult") val showAdult: Boolean = false
)

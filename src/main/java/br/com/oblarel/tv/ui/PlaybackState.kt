/*
 * Describes one playback request. playbackKey defaults to System.nanoTime(), so two states with
 * the same fields usually still compare unequal.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.Section

data class PlaybackState(
    val title: String,
    val url: String,
    val fallbackUrl: String? = null,
    val section: Section? = null,
    val streamId: Int? = null,
    val focusKey: String? = null,
    val returnSection: Section? = null,
    val returnCategoryId: String? = null,
    val playbackKey: Long = System.nanoTime()
)

/*
 * Tags a media item with its section, as the search results do.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.Section

data class TypedItem(val section: Section, val item: MediaItemDto)

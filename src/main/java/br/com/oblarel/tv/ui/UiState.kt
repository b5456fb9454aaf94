/*
 * Gathers into one immutable value everything the TV interface shows: config and session, catalog
 * sections, search, details, playback, EPG, QR text, local lists and settings flags. As a data
 * class it gets copy(), so one field can change while all others are kept.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.Category
import br.com.oblarel.tv.data.EpgProgram
import br.com.oblarel.tv.data.FeaturedContent
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.PublicConfig
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.Session

/**
 * Defaults form the starting snapshot: loading is true, session is null and section is Home. Every
 * list starts empty rather than null, so code reading it can iterate without null checks.
 */
data class UiState(
  val loading: Boolean = true,
  val error: String? = null,
  val config: PublicConfig = PublicConfig(),
  val session: Session? = null,
  val activeSection: Section = Section.Home,
  val featured: List<FeaturedContent> = emptyList(),
  val categories: List<Category> = emptyList(),
  val selectedCategoryId: String? = null,
  val items: List<MediaItemDto> = emptyList(),
  val searchQuery: String = "",
  val searchResults: List<TypedItem> = emptyList(),
  val details: DetailsState? = null,
  val playback: PlaybackState? = null,
  val epgOverlay: List<EpgProgram> = emptyList(),
  val qrCode: String? = null,
  val qrUrl: String? = null,
  val qrMessage: String? = null,
  val continueItems: List<LocalMediaItem> = emptyList(),
  val historyItems: List<LocalMediaItem> = emptyList(),
  val favoriteItems: List<LocalMediaItem> = emptyList(),
  val parentalPinEnabled: Boolean = false,
  val connectionTest: String? = null,
  val restoreFocusKey: String? = null
)

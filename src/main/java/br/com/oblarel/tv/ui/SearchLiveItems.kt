/*
 * Runs the view model's item search for the live section under the given session, returning its
 * item list.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.Session

private suspend fun searchLiveItems(model: RedmaxViewModel, session: Session): List<MediaItemDto> =
    model.searchItems(Section.Live, session)

package br.com.oblarel.tv

import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalListsTest {
    @Before
    fun setUp() {
        TestApi.reset()
        TestApi.catalog()
    }

    @Test
    fun listsAreCappedNewestFirstWithoutDuplicatesAndKeptPerUser() {
        val app = startApp("ana")
        val model = app.viewModel
        for (id in 1..101) {
            model.playEpisode(id, "Episodio $id", "mp4")
            model.openDetails(Section.Movies, MediaItemDto(name = "Filme $id", streamId = id))
            model.toggleFavoriteFromDetails()
        }
        model.closeDetails()
        model.playLive(101, "Canal 1")
        model.playEpisode(101, "Episodio 101", "mp4")
        model.closePlayer()
        assertEquals(listOf("Episodio 101", "Canal 1", "Episodio 100"), app.state.historyItems.take(3).map { it.title })
        assertEquals(100, app.state.historyItems.size)
        assertEquals(60, app.state.continueItems.size)
        assertEquals(listOf("Episodio 101", "Episodio 100"), app.state.continueItems.take(2).map { it.title })
        assertEquals(100, app.state.favoriteItems.size)
        assertEquals("Filme 101", app.state.favoriteItems[0].title)

        val restarted = startApp()
        assertEquals(app.state.historyItems, restarted.state.historyItems)
        assertEquals(app.state.continueItems, restarted.state.continueItems)
        assertEquals(app.state.favoriteItems, restarted.state.favoriteItems)
        restarted.viewModel.logout()
        TestApi.json("login", """{"success":true,"dns":{"id":1,"url":"${TestApi.url}"}}""")
        restarted.viewModel.login("bruno", "senha")
        pumpUntil { restarted.state.session != null }
        assertTrue(restarted.state.historyItems.isEmpty() && restarted.state.favoriteItems.isEmpty())
    }

    @Test
    fun localItemsReplayTheirUrlOrReopenByIdAndClear() {
        val app = startApp("ana")
        val model = app.viewModel
        model.playEpisode(3011, "Piloto", "mkv")
        val url = app.state.playback!!.url
        model.closePlayer()
        model.openDetails(Section.Series, MediaItemDto(name = "Família em Ação", seriesId = 301))
        model.toggleFavoriteFromDetails()
        model.closeDetails()

        model.openLocal(app.state.historyItems[0])
        assertEquals(url, app.state.playback!!.url)
        model.closePlayer()
        model.openLocal(app.state.favoriteItems[0])
        assertEquals(301, app.state.details!!.item.seriesId)
        model.closeDetails()

        model.clearHistoryAndContinue()
        assertTrue(app.state.historyItems.isEmpty() && app.state.continueItems.isEmpty())
        assertEquals(1, app.state.favoriteItems.size)
        assertTrue(startApp().state.historyItems.isEmpty())
    }

    @Test
    fun parentalPinIsSavedAcrossARestartAndRemoved() {
        val app = startApp("ana")
        app.viewModel.saveParentalPin("1234")
        assertTrue(app.state.parentalPinEnabled)
        val restarted = startApp()
        assertTrue(restarted.state.parentalPinEnabled)
        restarted.viewModel.clearParentalPin()
        assertFalse(restarted.state.parentalPinEnabled)
        assertFalse(startApp().state.parentalPinEnabled)
    }
}

package br.com.oblarel.tv

import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.ui.displayTitle
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @Before
    fun setUp() {
        TestApi.reset()
        TestApi.catalog()
    }

    @Test
    fun browseShowsCategoriesAndTheirItemsAndKeepsThemOnAnError() {
        val app = startApp("ana")
        app.viewModel.selectSection(Section.Live)
        pumpUntil { app.state.items.isNotEmpty() }
        assertEquals(listOf("Noticias", "Esportes"), app.state.categories.map { it.name })
        assertEquals("1", app.state.selectedCategoryId)
        assertEquals(listOf(101, 102, 103), app.state.items.map { it.streamId })
        app.viewModel.selectCategory(Section.Live, "2")
        pumpUntil { app.state.items.isNotEmpty() }
        assertEquals(listOf(104), app.state.items.map { it.streamId })

        TestApi.handlers.remove("/api/public/xtream/live-streams")
        app.viewModel.selectCategory(Section.Live, "1")
        pumpUntil { app.state.error != null }
        assertEquals(2, app.state.categories.size)
    }

    @Test
    fun featuredOpensDetailsPlaysOrOpensItsCategory() {
        val app = startApp("ana")
        val (movie, live, series, category) = app.state.featured
        app.viewModel.openFeatured(movie)
        pumpUntil { app.state.details?.tmdb != null }
        assertEquals(Section.Movies to 201, app.state.details!!.section to app.state.details!!.item.streamId)
        app.viewModel.closeDetails()

        app.viewModel.openFeatured(live)
        assertEquals(Section.Live to 101, app.state.playback!!.section to app.state.playback!!.streamId)
        app.viewModel.closePlayer()
        pumpUntil { app.state.items.isNotEmpty() }

        app.viewModel.openFeatured(series)
        pumpUntil { app.state.details?.episodes?.isNotEmpty() == true }
        assertEquals(301, app.state.details!!.item.seriesId)
        app.viewModel.closeDetails()

        app.viewModel.openFeatured(category)
        pumpUntil { app.state.items.isNotEmpty() }
        assertEquals(Section.Live, app.state.activeSection)
        assertEquals("2", app.state.selectedCategoryId)
        assertEquals(listOf(104), app.state.items.map { it.streamId })
    }

    @Test
    fun detailsLoadTmdbAndEpisodesPlayAndToggleTheFavorite() {
        val app = startApp("ana")
        app.viewModel.openDetails(Section.Movies, MediaItemDto(name = "Ação Final", streamId = 201))
        pumpUntil { app.state.details?.tmdb != null }
        assertEquals("Ação Final", app.state.details!!.tmdb!!.title)
        app.viewModel.toggleFavoriteFromDetails()
        assertEquals(listOf("Movies:201"), app.state.favoriteItems.map { "${it.section}:${it.streamId}" })
        app.viewModel.toggleFavoriteFromDetails()
        assertTrue(app.state.favoriteItems.isEmpty())
        app.viewModel.playFromDetails()
        assertNull(app.state.details)
        assertEquals(Section.Movies, app.state.playback!!.section)
        app.viewModel.closePlayer()

        app.viewModel.openDetails(Section.Series, MediaItemDto(name = "Família em Ação", seriesId = 301))
        pumpUntil { app.state.details?.episodes?.isNotEmpty() == true }
        assertEquals("Serie", app.state.details!!.tmdb!!.overview)
        assertEquals(listOf("1", "2"), app.state.details!!.episodes.keys.toList())
        assertEquals(3011, app.state.details!!.episodes.getValue("1")[0].id)
        app.viewModel.closeDetails()

        app.viewModel.openDetails(Section.Live, MediaItemDto(name = "Canal 2", streamId = 102))
        pumpUntil { app.state.playback != null }
        assertNull(app.state.details)
        assertEquals(102, app.state.playback!!.streamId)
    }

    @Test
    fun slowLookupsFillNoPanelButTheirOwn() {
        TestApi.handlers["/api/public/tmdb/movie"] = { MockResponse().setBody("""{"title":"Tarde"}""").setBodyDelay(300, TimeUnit.MILLISECONDS) }
        val app = startApp("ana")
        app.viewModel.openDetails(Section.Movies, MediaItemDto(name = "Ação Final", streamId = 201))
        app.viewModel.closeDetails()
        pumpUntil { TestApi.requests.any { it.path!!.startsWith("/api/public/tmdb/movie") } }
        Thread.sleep(600)
        advance(1)
        assertNull(app.state.details)

        app.viewModel.openDetails(Section.Movies, MediaItemDto(name = "Ação Final", streamId = 201))
        app.viewModel.openDetails(Section.Series, MediaItemDto(name = "Família em Ação", seriesId = 301))
        pumpUntil { app.state.details?.tmdb != null }
        Thread.sleep(600)
        advance(1)
        assertEquals("Família em Ação", app.state.details!!.tmdb!!.title)
    }

    @Test
    fun searchIgnoresAccentsOverEverySection() {
        val app = startApp("ana")
        app.viewModel.selectSection(Section.Search)
        app.viewModel.search("acao")
        pumpUntil { app.state.searchResults.size == 3 }
        assertEquals(
            listOf(Section.Live to "Futebol em Ação", Section.Movies to "Ação Final", Section.Series to "Família em Ação"),
            app.state.searchResults.map { it.section to it.item.displayTitle }
        )
        app.viewModel.search("?!")
        pumpUntil { app.state.searchResults.isEmpty() }
        assertEquals("?!", app.state.searchQuery)
    }
}

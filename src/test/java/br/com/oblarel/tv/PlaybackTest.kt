/*
 * Checks playback against the canned API. It covers how stream and fallback addresses are built
 * for live, movie and episode items, and how live channels step with wrap-around. It also covers
 * where closing the player returns the screen, and how the real player falls back from a failing
 * address. Each test resets the API, loads the catalog and starts the app logged in. It then
 * drives the view model and waits on its state with pumpUntil or settle.
 */
package br.com.oblarel.tv

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.Section
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /** Drives the screen's composition; Compose's own frame clock stops after a sandbox's first test. */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Each poll first waits for the compose rule to go idle, so the condition sees the recomposed
     * views; the 30-second limit is three times pumpUntil's default.
     */
    private fun settle(condition: () -> Boolean) = pumpUntil(30_000) { compose.waitForIdle(); condition() }

    @Before
    fun setUp() {
        TestApi.reset()
        TestApi.catalog()
    }

    /** The address that RedmaxUrls.stream gives a stream of the test's DNS. */
    private fun proxied(path: String) = "${TestApi.url}/api/public/stream?url=" + URLEncoder.encode("${TestApi.url}/$path", "UTF-8")

    @Test
    fun playbackBuildsStreamAddressesStepsChannelsAndReturnsWhereItStarted() {
        val app = startApp("ana")
        val model = app.viewModel
        model.selectSection(Section.Live)
        pumpUntil { app.state.items.isNotEmpty() }
        model.openDetails(Section.Live, app.state.items[0])
        // Opening a live item starts playback at once, and the EPG overlay arrives with its own
        // request. The catalog serves three EPG entries, and only the first two are expected in
        // the overlay.
        pumpUntil { app.state.epgOverlay.isNotEmpty() }
        assertEquals(proxied("live/ana/1234/101.ts"), app.state.playback!!.url)
        assertEquals(proxied("live/ana/1234/101.m3u8"), app.state.playback!!.fallbackUrl)
        assertEquals(listOf("Jornal", "Tempo"), app.state.epgOverlay.map { it.title })

        // Category 1 holds channels 101, 102 and 103, so stepping back from 101 wraps to 103. Two
        // steps forward then go from 103 to 101 to 102.
        model.previousLiveChannel()
        assertEquals(103, app.state.playback!!.streamId)
        model.nextLiveChannel()
        model.nextLiveChannel()
        assertEquals(102, app.state.playback!!.streamId)
        // Closing returns to the Live section and the last channel's category, and the focus key
        // names that channel; settle waits until the screen clears it.
        model.closePlayer()
        assertEquals(Section.Live to "1", app.state.activeSection to app.state.selectedCategoryId)
        assertEquals("Live:102", app.state.restoreFocusKey)
        settle { app.state.restoreFocusKey == null }

        model.openDetails(Section.Movies, MediaItemDto(name = "Ação Final", streamId = 201, containerExtension = "avi"))
        model.playFromDetails()
        assertEquals(proxied("movie/ana/1234/201.avi") to proxied("movie/ana/1234/201.mp4"), app.state.playback!!.url to app.state.playback!!.fallbackUrl)
        // The episode's extension is expected to be trimmed, lower-cased and cut at the query, so
        // " MKV?x=1" becomes mkv, again with mp4 as fallback.
        model.playEpisode(3011, "Piloto", " MKV?x=1")
        assertEquals(proxied("series/ana/1234/3011.mkv") to proxied("series/ana/1234/3011.mp4"), app.state.playback!!.url to app.state.playback!!.fallbackUrl)
        // Opening movie details and an episode did not switch the active section, so closing lands
        // back on Live.
        model.closePlayer()
        assertEquals(Section.Live, app.state.activeSection)
    }

    @Test
    fun playerFallsBackFromA404ReachesReadyAndClosesVodOnly() {
        val media = File("stubs/media/sample.mp4").readBytes()
        val served = mutableListOf<String>()
        // Only .mp4 addresses get media and everything else answers 404. The first address, built
        // from the mkv extension, therefore fails, and the player must move on to the fallback.
        // Each requested inner address is recorded.
        TestApi.handlers["/api/public/stream"] = { request ->
            val url = request.requestUrl!!.queryParameter("url")!!
            served += url
            if (url.endsWith(".mp4")) MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(media))
            else MockResponse().setResponseCode(404)
        }
        val app = startApp("ana")
        app.viewModel.openDetails(Section.Movies, MediaItemDto(name = "Drama", streamId = 202, containerExtension = "mkv"))
        app.viewModel.playFromDetails()
        settle { app.findView<PlayerView>()?.player?.playbackState == Player.STATE_READY }
        // distinct collapses repeat fetches of one address, leaving the order of first attempts:
        // mkv, then mp4.
        assertEquals(listOf("${TestApi.url}/movie/ana/1234/202.mkv", "${TestApi.url}/movie/ana/1234/202.mp4"), served.distinct())

        // For a movie the VOLTAR button becomes visible, and clicking it clears playback.
        settle { app.findView<TextView> { it.text == "VOLTAR" }?.visibility == View.VISIBLE }
        app.findView<TextView> { it.text == "VOLTAR" }!!.performClick()
        assertNull(app.state.playback)

        app.viewModel.playLive(101, "Canal 1")
        // For a live channel the controller is off and VOLTAR stays gone.
        settle { app.findView<PlayerView>()?.useController == false }
        assertEquals(View.GONE, app.findView<TextView> { it.text == "VOLTAR" }!!.visibility)
    }

    /**
     * Searches the activity's whole view tree in pre-order and returns the first view of type T
     * that matches, or null.
     */
    private inline fun <reified T : View> MainActivity.findView(crossinline matches: (T) -> Boolean = { true }): T? =
        descendants(window.decorView).filterIsInstance<T>().firstOrNull { matches(it) }

    /**
     * Lazily yields the view, then each child's subtree in child order; a view that is not a group
     * yields only itself.
     */
    private fun descendants(view: View): Sequence<View> =
        sequenceOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { descendants(group.getChildAt(it)) } } ?: emptySequence())
}

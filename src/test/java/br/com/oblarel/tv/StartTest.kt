/*
 * Checks that a restart with the API unreachable reports an error yet still restores the saved
 * session and watch history.
 */
package br.com.oblarel.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = TestApi.reset()

    @Test
    fun startWithApiDownShowsErrorAndStillLoadsLocalLists() {
        TestApi.catalog()
        // Logging in and playing channel 101 leaves a session and a history entry for the next
        // start.
        startApp("ana").viewModel.playLive(101, "Canal 1")
        // With no handlers, every request is dropped as if the server were down.
        TestApi.handlers.clear()

        val restarted = startApp()
        assertNotNull(restarted.state.error)
        assertEquals("ana", restarted.state.session?.username)
        assertEquals(listOf("Canal 1"), restarted.state.historyItems.map { it.title })
    }
}

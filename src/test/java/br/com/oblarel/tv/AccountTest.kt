package br.com.oblarel.tv

import br.com.oblarel.tv.data.Section
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Before
    fun setUp() {
        TestApi.reset()
        TestApi.catalog()
    }

    @Test
    fun startLoadsConfigAndFeaturedAndRestoresTheSavedSession() {
        val first = startApp()
        assertEquals("Teste", first.state.config.app.name)
        assertEquals(4, first.state.featured.size)
        assertNull(first.state.session)
        first.viewModel.login("ana", "1234")
        pumpUntil { first.state.session != null }
        assertEquals(Section.Home, first.state.activeSection)
        assertEquals("1830297600", first.state.session!!.expDate)

        val restarted = startApp()
        assertEquals("ana", restarted.state.session?.username)
        assertEquals(Section.Home, restarted.state.activeSection)
    }

    @Test
    fun wrongPasswordOrNoDnsIsAnInvalidLogin() {
        val app = startApp()
        app.viewModel.login("ana", "errada")
        pumpUntil { !app.state.loading && app.state.error != null }
        assertEquals("Usuario e senha invalidos.", app.state.error)

        TestApi.json("login", """{"success":true}""")
        app.viewModel.login("ana", "1234")
        pumpUntil { !app.state.loading && app.state.error != null }
        assertEquals("Usuario e senha invalidos.", app.state.error)
        assertNull(app.state.session)
    }

    @Test
    fun qrLoginWaitsForPairingAndStops() {
        var paired = false
        TestApi.handlers["/api/public/qr-login/status"] = {
            if (!paired) MockResponse().setBody("""{"success":true,"pending":true}""")
            else MockResponse().setBody("""{"success":true,"pending":false,"username":"ana","password":"1234","dns":{"id":1,"url":"${TestApi.url}"}}""")
        }
        val app = startApp()
        app.viewModel.startQrLogin()
        val code = app.state.qrCode!!
        assertTrue(app.state.qrUrl!!.endsWith("/tv-login?code=$code"))
        assertEquals("Aguardando pareamento", app.state.qrMessage)
        advance(3)
        pumpUntil { TestApi.bodiesOf("qr-login/status").isNotEmpty() }
        assertTrue(TestApi.bodiesOf("qr-login/status")[0].contains(code))
        assertNull(app.state.session)

        paired = true
        advance(3)
        pumpUntil { app.state.session != null }
        assertEquals("ana", app.state.session!!.username)
        assertNull(app.state.qrCode)

        app.viewModel.logout()
        app.viewModel.startQrLogin()
        app.viewModel.stopQrLogin()
        val asked = TestApi.bodiesOf("qr-login/status").size
        advance(9)
        assertNull(app.state.qrMessage)
        assertEquals(asked, TestApi.bodiesOf("qr-login/status").size)
        assertNull(app.state.session)
    }

    @Test
    fun logoutClearsTheSessionAndKeepsConfigAndFeatured() {
        val app = startApp("ana")
        app.viewModel.selectSection(Section.Live)
        pumpUntil { app.state.items.isNotEmpty() }
        app.viewModel.logout()
        assertNull(app.state.session)
        assertTrue(app.state.items.isEmpty())
        assertEquals("Teste", app.state.config.app.name)
        assertEquals(4, app.state.featured.size)
        assertNull(startApp().state.session)
    }

    @Test
    fun heartbeatReportsTheCurrentUserEveryMinute() {
        fun last() = TestApi.bodiesOf("app/heartbeat").lastOrNull().orEmpty()
        val app = startApp()
        pumpUntil { last().contains("\"platform\":\"android_mobile\"") && last().contains("\"username\":null") }
        app.viewModel.login("ana", "1234")
        pumpUntil { advance(5); last().contains("\"username\":\"ana\"") }
        app.viewModel.logout()
        pumpUntil { advance(5); last().contains("\"username\":null") }
    }

    @Test
    fun connectionTestTimesTheHostOrTellsTheFailure() {
        TestApi.handlers["/"] = { MockResponse() }
        System.setProperty("ping.host", TestApi.url.removePrefix("http://"))
        val app = startApp("ana")
        app.viewModel.testConnection()
        pumpUntil(15_000) { app.state.connectionTest?.startsWith("Testando") == false }
        assertTrue(app.state.connectionTest!!, app.state.connectionTest!!.matches(Regex("Streaming: \\d+ms")))

        System.setProperty("ping.host", "127.0.0.1:1")
        val down = startApp("ana")
        down.viewModel.testConnection()
        pumpUntil(15_000) { down.state.connectionTest?.startsWith("Testando") == false }
        assertEquals("Falha: sem conexao", down.state.connectionTest)
        System.clearProperty("ping.host")
    }
}

/*
 * Drives the Compose screens as a user would. One test logs in with the catalog's credentials,
 * then opens and closes a movie's details. The other submits a too-short PIN on the profile. The
 * API rule runs first, so the activity that the compose rule launches loads against the canned
 * catalog.
 */
package br.com.oblarel.tv

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    /** Outside the compose rule, so that the API answers before the rule starts the activity. */
    @get:Rule(order = 0)
    val api = object : ExternalResource() {
        override fun before() {
            TestApi.reset()
            TestApi.catalog()
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Pumps the main looper until some node shows the text, then returns a finder for it; acting
     * on that finder still expects exactly one match.
     */
    private fun find(text: String): SemanticsNodeInteraction {
        pumpUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNodeWithText(text)
    }

    private fun logIn() {
        find("Usuario").performTextInput("ana")
        find("Senha").performTextInput("1234")
        find("Entrar").performClick()
    }

    @Test
    fun loginThenASectionItemOpensItsDetails() {
        logIn()
        find("Filmes").performClick()
        find("Ação Final").performClick()
        find("Assistir").assertIsDisplayed()
        // "Filme" is the overview that the tmdb movie handler returns.
        find("Filme").assertIsDisplayed()
        find("Fechar").performClick()
        find("Drama").assertIsDisplayed()
    }

    @Test
    fun aShortPinIsRefusedOnTheProfile() {
        logIn()
        // Scrolled into view first so that the click reaches the entry.
        find("Perfil").performScrollTo().performClick()
        find("PIN").performTextInput("12")
        find("Salvar PIN").performClick()
        // Two digits fail the minimum length, so the error is shown and the PIN stays off.
        find("PIN precisa ter pelo menos 4 digitos").assertIsDisplayed()
        find("PIN desativado").assertIsDisplayed()
    }
}

package br.com.oblarel.tv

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
    fun startWithApiDownShowsError() {
        val model = startApp().viewModel
        pumpUntil { !model.state.value.loading }
        assertNotNull(model.state.value.error)
    }
}

/*
 * Checks where MainActivity routes at startup, based on the stored session: no token shows login,
 * and a valid token reaches home through the server. A 401 clears both the token and the cached
 * user, while an unreachable server keeps them and shows the cached name. The last test logs in by
 * email, first with a wrong password and then with the right one.
 */
package com.pelvivio.trackzero

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1 (arranque por MainActivity contra el stand-in) y J2 (entrar por correo desde la UI). */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = TestBackend.closeAll()

    @Before fun setUp() {
        TestBackend.prepare()
        // Each test starts logged out, then sets the token or cached user itself before launch.
        App.account.logout()
    }

    private fun launch() = TestBackend.launchMain()

    @Test fun withoutTokenShowsLogin() {
        launch()
        rule.waitForText("Iniciar sesión")
        rule.onNodeWithText("Entrar").assertIsDisplayed()
    }

    @Test fun storedTokenAndMeShowHome() {
        App.account.token = TestBackend.login("piloto@trackzero.test", "piloto12")
        launch()
        rule.waitForText("Hola, Piloto Uno")
    }

    @Test fun meAnswering401LogsOutAndClearsToken() {
        App.account.token = "caducado"
        // A cached user is stored too, so the test can check that the 401 clears it along with the
        // token.
        App.account.userJson = """{"id":99,"email":"viejo@x.com","nombre":"Viejo"}"""
        launch()
        rule.waitForText("Iniciar sesión")
        assertNull(App.account.token)
        assertNull(App.account.userJson)
    }

    @Test fun unreachableServerKeepsCachedUser() {
        App.account.token = "sin-red"
        // The cached JSON carries an extra field, yet the home screen still greets by its name.
        App.account.userJson = """{"id":7,"email":"cache@x.com","nombre":"En Caché","extra":1}"""
        // Offline, the server never answers, so startup must fall back to the cached user without
        // logging out.
        TestBackend.backend.offline = true
        launch()
        rule.waitForText("Hola, En Caché")
        assertEquals("sin-red", App.account.token)
    }

    @Test fun emailLoginReachesHomeAndWrongPasswordStays() {
        launch()
        rule.waitForText("Iniciar sesión")
        rule.onNodeWithText("Correo").performTextReplacement("piloto@trackzero.test")
        rule.onNodeWithText("Contraseña").performTextReplacement("equivocada")
        rule.onNodeWithText("Entrar").performClick()
        rule.waitForText("Correo o contraseña incorrectos")
        rule.onNodeWithText("Contraseña").performTextReplacement("piloto12")
        // "Recordarme" is ticked before the successful login, which is why lastEmail holds the
        // address afterwards.
        rule.onNodeWithText("Recordarme").performClick()
        rule.onNodeWithText("Entrar").performClick()
        rule.waitForText("Hola, Piloto Uno")
        assertNotNull(App.account.token)
        assertEquals("piloto@trackzero.test", App.account.lastEmail)
    }
}

/*
 * Drives the real app under Robolectric and the Compose test rule against TestBackend. It covers
 * sign-up with code verification, password reset, Google sign-in, role-dependent home cards with
 * logout, and profile saving with a language switch. Each test starts from a prepared backend with
 * the stored session logged out, and the backend is closed afterwards. Tests either type and tap
 * through the login screens or put a token straight into App.account before launching. Nodes are
 * found by their visible text, so changing a label on screen breaks these tests.
 */
package com.pelvivio.trackzero

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.pelvivio.trackzero.i18n.LocaleManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J2–J5 por las pantallas reales: registro y recuperación, Google, portada y salir, perfil. */
@RunWith(RobolectricTestRunner::class)
class AccessTest {
    /**
     * An empty rule is used because TestBackend.launchMain starts the activity, not the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var app: android.app.Application
    private val backend get() = TestBackend.backend

    @After fun tearDown() = TestBackend.closeAll()

    @Before fun setUp() {
        app = TestBackend.prepare()
        // Clearing the session here makes every test open at the login screen unless it stores a
        // token itself.
        App.account.logout()
    }

    private fun launch() = TestBackend.launchMain()
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    /**
     * When a label matches several nodes, the last one in semantics order is scrolled to and
     * clicked; with a single match that node is used.
     */
    private fun tap(text: String) =
        rule.onAllNodesWithText(text)[rule.onAllNodesWithText(text).fetchSemanticsNodes().size - 1].performScrollTo().performClick()
    /**
     * Gets a token from the backend and stores it directly, so launch() opens on the home screen
     * for that account.
     */
    private fun loginAs(email: String, pw: String) {
        App.account.token = TestBackend.login(email, pw)
    }

    @Test fun registerVerifyThenForgotAndReset() {
        // El usuario concede la ubicación que pide el registro.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        launch()
        rule.waitForText("Crear cuenta")
        tap("Crear cuenta")
        type("Correo", "nueva@example.com"); type("Contraseña", "secreto1"); type("Nombre", "Nueva")
        tap("Crear cuenta")
        rule.waitForText("Te enviamos un código")
        // A wrong code must first produce the error message before the real code is accepted.
        type("Código", "000000"); tap("Verificar")
        rule.waitForText("Código incorrecto o vencido")
        // lastCode reads the code the backend issued for that address, so the test never has to
        // guess it.
        type("Código", backend.lastCode("nueva@example.com")!!); tap("Verificar")
        rule.waitForText("Hola, Nueva")
        // Salir y recuperar la contraseña con el código del correo.
        rule.onNodeWithText("Salir", substring = true).performScrollTo().performClick()
        rule.waitForText("Olvidé mi contraseña")
        tap("Olvidé mi contraseña")
        type("Correo", "nueva@example.com"); tap("Enviar código")
        rule.waitForText("Nueva contraseña")
        type("Código", backend.lastCode("nueva@example.com")!!); type("Nueva contraseña", "otraClave9")
        tap("Cambiar contraseña")
        // A successful reset signs the user straight back in, so the flow ends on the home
        // greeting.
        rule.waitForText("Hola, Nueva")
    }

    @Test fun googleCancelsWithoutAccountAndEntersWithOne() {
        launch()
        rule.waitForText("Continuar con Google")
        tap("Continuar con Google")
        // With no account on the device the Google flow ends cancelled. After a com.google account
        // is added to the shadow AccountManager, the same button is expected to sign in.
        rule.waitForText("Inicio con Google cancelado")
        shadowOf(AccountManager.get(app)).addAccount(Account("gabi@gmail.com", "com.google"))
        tap("Continuar con Google")
        rule.waitForText("Hola, gabi")
    }

    @Test fun homeShowsAdminCardsOnlyToAdminsAndLogoutClearsSession() {
        loginAs("piloto@trackzero.test", "piloto12")
        // The returned handle is closed before the second login, so the next launch starts a fresh
        // screen for the other account.
        val s = launch()
        rule.waitForText("Hola, Piloto Uno")
        // A plain pilot's home must contain no Panel del Dios node at all, matching the rol check
        // in UserScreen.
        assertTrue(rule.onAllNodesWithText("Panel del Dios", substring = true).fetchSemanticsNodes().isEmpty())
        s.close()
        loginAs("dios@trackzero.test", "dios1234")
        launch()
        rule.waitForText("Hola, Admin Dios")
        rule.onNodeWithText("Panel del Dios", substring = true).performScrollTo().performClick()
        rule.waitForText("Panel del Dios · usuarios")
        rule.onNodeWithText("← Volver").performClick()
        rule.onNodeWithText("Salir", substring = true).performScrollTo().performClick()
        rule.waitForText("Iniciar sesión")
        // Logout must clear both the token and the cached user JSON, not only return to the login
        // screen.
        assertNull(App.account.token)
        assertNull(App.account.userJson)
    }

    @Test fun profileSavesAndSwitchesLanguage() {
        loginAs("org@trackzero.test", "org12345")
        launch()
        rule.waitForText("Hola, Organizador")
        rule.onNodeWithText("Perfil", substring = true).performScrollTo().performClick()
        rule.waitForText("Organizador")
        type("Apodo", "Orga")
        rule.onNodeWithText("Guardar").performScrollTo().performClick()
        rule.waitForText("Guardado.")
        // The saved nickname is checked on the server through App.api.me, not only on screen.
        assertEquals("Orga", runBlocking { App.api.me().user.apodo })
        rule.onNodeWithText("English").performScrollTo().performClick()
        rule.waitForText("Profile")
        // After choosing English the screen reloads with English labels, and LocaleManager reports
        // "en".
        assertEquals("en", LocaleManager.lang(app))
        rule.onNodeWithText("Check for updates").performScrollTo().performClick()
        // The update button must start an activity whose data is a fixed download address.
        assertEquals("https://downloads.example/descargar", shadowOf(app).nextStartedActivity.dataString)
    }
}

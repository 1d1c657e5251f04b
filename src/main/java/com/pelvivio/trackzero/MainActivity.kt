/*
 * Runs the whole app in one Compose activity. The auth state from MainViewModel picks one of three
 * views: a spinner, the login screen, or the navigated app. Navigation is a stack of Screen values
 * in NavModel. AppNav renders only the top entry and gives each screen callbacks that either push
 * a new entry or pop with back. Both view models are scoped to the activity, so they outlive
 * recreation, and bootstrap runs only on a fresh start. Logout resets the stack before calling
 * vm.logout, so the next login opens at Home.
 */
package com.pelvivio.trackzero

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import com.pelvivio.trackzero.data.api.User
import com.pelvivio.trackzero.i18n.LocaleManager
import com.pelvivio.trackzero.ui.AdminEventosScreen
import com.pelvivio.trackzero.ui.AdminVueltasScreen
import com.pelvivio.trackzero.ui.AntesalaScreen
import com.pelvivio.trackzero.ui.AuthUiState
import com.pelvivio.trackzero.ui.ControlCarreraScreen
import com.pelvivio.trackzero.ui.DiosPanelScreen
import com.pelvivio.trackzero.ui.EditorScreen
import com.pelvivio.trackzero.ui.GarageScreen
import com.pelvivio.trackzero.ui.JoinScreen
import com.pelvivio.trackzero.ui.LiveSesionesScreen
import com.pelvivio.trackzero.ui.LiveTimingScreen
import com.pelvivio.trackzero.ui.LoginScreen
import com.pelvivio.trackzero.ui.MainViewModel
import com.pelvivio.trackzero.ui.MisEventosScreen
import com.pelvivio.trackzero.ui.PasesActivosScreen
import com.pelvivio.trackzero.ui.PasesScreen
import com.pelvivio.trackzero.ui.PerfilScreen
import com.pelvivio.trackzero.ui.RaceScreen
import com.pelvivio.trackzero.ui.RankingScreen
import com.pelvivio.trackzero.ui.Screen
import com.pelvivio.trackzero.ui.TrackerLibreScreen
import com.pelvivio.trackzero.ui.TrainingPickerScreen
import com.pelvivio.trackzero.ui.TzTopBar
import com.pelvivio.trackzero.ui.UserScreen
import com.pelvivio.trackzero.ui.sesionLabel
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzPanel
import com.pelvivio.trackzero.ui.theme.TzRed
import com.pelvivio.trackzero.ui.theme.TzTextDim
import stub.signin.GoogleSignInStandIn

/** Pila de pantallas; vive en un ViewModel para sobrevivir a recreate() (cambio de idioma). */
class NavModel : ViewModel() {
    /**
     * The stack starts with Home, and back() never removes that last entry, so stack.last() in
     * AppNav always has something to return; reset() clears and then re-adds Home to keep that
     * rule. Because this is a snapshot state list, each push or pop recomposes AppNav.
     */
    val stack = mutableStateListOf<Screen>(Screen.Home)
    /**
     * Duplicates are allowed: going to the same screen twice pushes two entries, and each one
     * needs its own back.
     */
    fun go(s: Screen) { stack += s }
    /**
     * With only Home left this does nothing; BackHandler is disabled in that case, so system back
     * goes to the activity instead.
     */
    fun back() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    fun reset() { stack.clear(); stack += Screen.Home }
}

/**
 * Owns the view models and the Compose content; every screen is a composable chosen from
 * NavModel's stack, not a separate activity.
 */
class MainActivity : ComponentActivity() {
    /**
     * Created lazily by viewModels() and scoped to this activity, so the same instance survives a
     * recreate().
     */
    private val vm: MainViewModel by viewModels()
    private val nav: NavModel by viewModels()

    /**
     * The wrapped context becomes the base context before super runs, so the activity reads its
     * resources and configuration through LocaleManager.wrap's result from the very start.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every onCreate, including after a recreate, and always before setContent builds
        // any screen.
        App.init(this)
        // Tras un recreate() el ViewModel conserva la sesión: no se vuelve a validar.
        if (savedInstanceState == null) vm.bootstrap()
        // The theme uses a dark scheme with TzRed as primary, TzBg as background and TzPanel as
        // surface; each screen below draws inside it.
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = TzRed, background = TzBg, surface = TzPanel)) {
                // Collecting vm.state recomposes this when block on every auth change, e.g.
                // LoggedOut to LoggedIn swaps the login screen for AppNav.
                val state by vm.state.collectAsState()
                when (val s = state) {
                    AuthUiState.Loading -> Box(Modifier.fillMaxSize().background(TzBg), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = TzRed)
                    }
                    is AuthUiState.LoggedOut -> LoginScreen(vm::onEmailAuth, s.error) {
                        // The sign-in callback sends a non-null token to onGoogleIdToken; any
                        // other result, including a null token, goes to onGoogleError with err.
                        GoogleSignInStandIn.signIn(this) { token, err ->
                            if (token != null) vm.onGoogleIdToken(token) else vm.onGoogleError(err)
                        }
                    }
                    is AuthUiState.LoggedIn -> AppNav(s.user, nav) { nav.reset(); vm.logout() }
                }
            }
        }
    }
}

@Composable
private fun AppNav(user: User, nav: NavModel, onLogout: () -> Unit) {
    // Only the top entry is rendered; screens lower in the stack leave composition, so any state
    // they remember is rebuilt when they come back on top.
    val top = nav.stack.last()
    // Enabled only with more than one entry, so system back pops a screen but never pops Home.
    BackHandler(nav.stack.size > 1) { nav.back() }
    val back: () -> Unit = { nav.back() }
    // True for the roles "dios" and "medio_admin" only; it is used only by LiveTimingScreen.
    val staff = user.rol == "dios" || user.rol == "medio_admin"
    // Falls back from apodo to nombre to email, e.g. apodo null and nombre "X" gives "X".
    val myName = user.apodo ?: user.nombre ?: user.email
    // A Screen not matched below falls through to PendingScreen, so a new Screen value shows the
    // placeholder until it gets a branch.
    when (top) {
        // UserScreen takes its callbacks by position, so their order must match its parameters;
        // swapping two sends a button to the wrong screen. onLogout sits in the sixteenth slot.
        Screen.Home -> UserScreen(user,
            { nav.go(Screen.Perfil) }, { nav.go(Screen.Garage) }, { nav.go(Screen.Join) }, { nav.go(Screen.Pases) },
            { nav.go(Screen.PasesActivos) }, { nav.go(Screen.TrainingPicker) }, { nav.go(Screen.LiveSesiones) },
            { nav.go(Screen.Ranking) }, { nav.go(Screen.TrackerLibre) }, { nav.go(Screen.EditorPicker) },
            { nav.go(Screen.MisEventos) }, { nav.go(Screen.AdminEventos()) }, { nav.go(Screen.ControlCarrera) },
            { nav.go(Screen.DiosPanel) }, { nav.go(Screen.AdminVueltas) }, onLogout,
            { nav.go(Screen.Historial) }, { nav.go(Screen.Eventos) }, { nav.go(Screen.RetoHome) },
            { nav.go(Screen.Notificaciones) }, { nav.go(Screen.Ingresos) }, { nav.go(Screen.Reportes) })
        Screen.Perfil -> PerfilScreen(user, back, onLogout)
        Screen.Garage -> GarageScreen(back)
        // Navigates only when autodromoId is non-null; sesion?.toString() keeps a null session as
        // null.
        Screen.Join -> JoinScreen(back) { autodromoId, sesion ->
            autodromoId?.let { nav.go(Screen.Race(it, sesion?.toString())) }
        }
        Screen.Pases -> PasesScreen(back)
        Screen.PasesActivos -> PasesActivosScreen(back)
        is Screen.Race -> RaceScreen(top.autodromoId, top.liveRoom, top.fromServer, myName, back)
        Screen.MisEventos -> MisEventosScreen(back) { id -> nav.go(Screen.AdminEventos(id)) }
        Screen.DiosPanel -> DiosPanelScreen(back)
        is Screen.AdminEventos -> AdminEventosScreen(top.editId, back)
        Screen.AdminVueltas -> AdminVueltasScreen(back)
        // The fromServer flag is true for every fuente except "local".
        Screen.TrainingPicker -> TrainingPickerScreen({ nav.go(Screen.Antesala(it.id, it.fuente != "local")) }, back)
        is Screen.Antesala -> AntesalaScreen(top.autodromoId, { nav.go(Screen.Race(top.autodromoId, fromServer = top.fromServer)) },
            back, top.fromServer)
        Screen.Ranking -> RankingScreen(back)
        Screen.TrackerLibre -> TrackerLibreScreen({ a, trace -> nav.go(Screen.Editor(a, fromTracker = true, seed = trace)) }, back)
        // Reuses the training picker, but picking a track opens the editor instead of Antesala.
        Screen.EditorPicker -> TrainingPickerScreen({ nav.go(Screen.Editor(it)) }, back)
        is Screen.Editor -> EditorScreen(top.auto, top.seed, back, back)
        // A null autodromoId becomes 0; ControlCarrera below pushes the same LiveTiming entry.
        Screen.LiveSesiones -> LiveSesionesScreen({ nav.go(Screen.LiveTiming(it.sesionId, it.autodromoId ?: 0, sesionLabel(it))) }, back)
        Screen.ControlCarrera -> ControlCarreraScreen({ nav.go(Screen.LiveTiming(it.sesionId, it.autodromoId ?: 0, sesionLabel(it))) }, back)
        is Screen.LiveTiming -> LiveTimingScreen(top.sesionId.toString(), top.autodromoId, top.label, staff, myName, back)
        else -> PendingScreen(back)
    }
}

/** Pantalla que esta versión todavía no incluye. */
@Composable
private fun PendingScreen(onBack: () -> Unit) {
    // Shows only the top bar and a fixed message; back is its only action.
    Column(Modifier.fillMaxSize().background(TzBg)) {
        TzTopBar("TrackZero", onBack)
        Text("Esta sección aún no está disponible.", color = TzTextDim, modifier = Modifier.padding(20.dp))
    }
}

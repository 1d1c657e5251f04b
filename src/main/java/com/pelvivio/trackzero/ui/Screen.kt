/*
 * Defines the closed set of screens the UI can show: objects are screens without arguments, and
 * data classes carry the values a screen needs. Because the interface is sealed, an exhaustive
 * `when` over Screen must handle every case.
 */
package com.pelvivio.trackzero.ui

import com.pelvivio.trackzero.data.api.Autodromo

sealed interface Screen {
    data object Home : Screen
    data object Historial : Screen
    data object TrackerLibre : Screen
    data class SavedTele(val vueltaId: Long) : Screen
    data object TrainingPicker : Screen
    data object EditorPicker : Screen
    data object RetoHome : Screen
    data object RetoEnter : Screen
    data class RetoCreatePick(val code: String) : Screen
    /**
     * Carries the same single code as RetoCreatePick, so a `when` must test for each type to tell
     * them apart.
     */
    data class RetoCreate(val code: String) : Screen
    data object Ranking : Screen
    data class LapsList(val configId: Long, val titulo: String) : Screen
    data class Antesala(val autodromoId: Long, val fromServer: Boolean = false) : Screen
    /**
     * Data class equality means two Race values with the same id, room and flag compare equal, and
     * the optional fields default to null and false.
     */
    data class Race(
        val autodromoId: Long,
        val liveRoom: String? = null,
        val fromServer: Boolean = false,
    ) : Screen
    /**
     * Holds the whole Autodromo object rather than an id, and seed stays null unless a caller
     * passes one.
     */
    data class Editor(
        val auto: Autodromo,
        val fromTracker: Boolean = false,
        val seed: List<List<Double>>? = null,
    ) : Screen

    data object Eventos : Screen
    data class EventoDetalle(val id: Long) : Screen
    data object Join : Screen
    data object PasesActivos : Screen

    /**
     * With editId left null, this compares equal to every other AdminEventos built without an id.
     */
    data class AdminEventos(val editId: Long? = null) : Screen
    data object AdminVueltas : Screen

    data object MisEventos : Screen
    data object Perfil : Screen
    data object Pases : Screen
    data object ControlCarrera : Screen
    data object Garage : Screen
    data object LiveSesiones : Screen
    data object Notificaciones : Screen
    data object Ingresos : Screen
    data object Reportes : Screen
    data class LiveTiming(val sesionId: Long, val autodromoId: Long, val label: String) : Screen

    data object DiosPanel : Screen

}
